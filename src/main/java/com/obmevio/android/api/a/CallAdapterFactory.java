package com.obmevio.android.api.a;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * Adapts service methods declared as ApiCall&lt;X&gt;; their callbacks run on the main thread.
 */
public class CallAdapterFactory extends CallAdapter.Factory {
  private final Executor mainThreadExecutor = new Executor() {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
      handler.post(command);
    }
  };

  @Override
  public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
    if (getRawType(returnType) != ApiCall.class) {
      return null;
    }
    if (!(returnType instanceof ParameterizedType)) {
      throw new IllegalStateException("ApiCall must be parameterized, e.g. ApiCall<ApiResponse>");
    }
    final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
    return new CallAdapter<Object, ApiCall<Object>>() {
      @Override
      public Type responseType() {
        return responseType;
      }

      @Override
      public ApiCall<Object> adapt(Call<Object> call) {
        return new ApiCall<>(call, mainThreadExecutor);
      }
    };
  }
}
