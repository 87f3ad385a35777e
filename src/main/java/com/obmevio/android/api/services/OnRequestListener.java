package com.obmevio.android.api.services;

public interface OnRequestListener {
    void onRequest(String request);

    void onResponse(String response);
}
