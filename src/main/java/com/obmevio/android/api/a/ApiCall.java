package com.obmevio.android.api.a;

import java.io.IOException;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Return type of the service methods: one Retrofit call, run asynchronously through ResultCallback
 * or synchronously with execute().
 */
public class ApiCall<T> {
  private final Call<T> call;
  private final Executor executor;

  ApiCall(Call<T> call, Executor executor) {
    this.call = call;
    this.executor = executor;
  }

  public void enqueue(ApiCallback<T> callback) {
    call.enqueue(new ResultCallback<>(callback, executor));
  }

  /**
   * Runs on the calling thread; a non-2xx reply or an empty body throws IOException.
   */
  public T execute() throws IOException {
    Response<T> response = call.execute();
    if (!response.isSuccessful()) {
      String errorBody = response.errorBody() != null ? response.errorBody().string() : "";
      throw new IOException("HTTP " + response.code() + ": " + errorBody);
    }
    T body = response.body();
    if (body == null) {
      throw new IOException("body is empty");
    }
    return body;
  }
}
