package com.obmevio.android.home.bind;

public interface BindResultCallback {
    void setBindResult(boolean isSuccess);
}
