package com.obmevio.android.api.a;

import com.obmevio.android.event.EventError;

public interface ApiCallback<T> {
  void onSuccess(T data);

  void onFailed(EventError error);
}
