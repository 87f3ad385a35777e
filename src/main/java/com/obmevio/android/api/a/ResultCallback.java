/*
 * Adapts a Retrofit callback to an ApiCallback, turning HTTP errors, empty bodies, failed
 * ApiResponse envelopes and network exceptions into EventError failures. For ApiResponse bodies it
 * also asks WGSDK to delete or load its cache, keyed by the request tag. On code 1006 it refreshes
 * the token and resends a clone of the call with itself as callback.
 */
package com.obmevio.android.api.a;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.AuthInterceptor;
import com.obmevio.android.event.EventError;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ResultCallback<T> implements Callback<T> {
  private ApiCallback<T> callback;
  /**
   * When null, results arrive on Retrofit's callback thread; otherwise each one is posted to this
   * executor.
   */
  private Executor executor;

  ResultCallback(ApiCallback<T> callback, Executor executor) {
    this.callback = callback;
    this.executor = executor;
  }

  @Override
  public void onResponse(Call<T> call, Response<T> response) {
    if (!response.isSuccessful()) {
      try {
        // A non-2xx status uses the raw error body text as the message; if reading it throws, that
        // exception becomes the error.
        notifyFailure(new EventError(response.errorBody().string()));
      } catch (Exception e) {
        notifyFailure(new EventError(e));
      }
      return;
    }

    T result = response.body();
    if (result == null) {
      notifyFailure(new EventError("body is empty"));
      return;
    }

    if (result instanceof ApiResponse) {
      ApiResponse apiResponse = (ApiResponse) result;
      Object tag = response.raw().request().tag();
      if (!apiResponse.isSuccess()) {
        int errorCode = apiResponse.getErrorCode();
        switch (errorCode) {
          case 1006: {
            // Refresh the access token and retry the same call
            try {
              AuthInterceptor.refreshAccessToken();
              // A Retrofit call runs only once, so a clone is enqueued, and the ApiCallback hears
              // only the retry's outcome; if the refresh throws, control reaches break and the
              // original error is reported.
              call.clone().enqueue(this);
              return;
            } catch (Exception ignored) {
            }
          }
          break;

          case 1357:
          case 1363: {
            WGSDK.get().deleteCache(tag);
          }
          break;

          default: {
            WGSDK.get().loadCache();
          }
          break;
        }

        notifyFailure(new EventError(apiResponse));
        return;
      } else {
        // Any other non-success code only reloads the cache before failing; a successful envelope
        // drops the cache entry for this tag.
        WGSDK.get().deleteCache(tag);
      }
    }

    notifySuccess(result);
  }

  @Override
  public void onFailure(Call<T> call, Throwable t) {
    // An unknown host or a socket timeout gets a localized message; any other throwable is wrapped
    // as is.
    EventError error = t instanceof UnknownHostException ? new EventError(WGSDK.get().getString(R.string.wgstring_connection_offline)) : t instanceof SocketTimeoutException ? new EventError(WGSDK.get().getString(R.string.wgstring_request_timeout)) : new EventError(t);
    notifyFailure(error);
  }

  private void notifySuccess(T result) {
    if (executor == null) {
      callback.onSuccess(result);
    } else {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          callback.onSuccess(result);
        }
      });
    }
  }

  private void notifyFailure(EventError error) {
    if (executor == null) {
      callback.onFailed(error);
    } else {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          callback.onFailed(error);
        }
      });
    }
  }
}
