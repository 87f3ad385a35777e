/*
 * Once WGSDK reports init, it logs each request and its response through WGSDK and Log when
 * logging is enabled; before init, requests pass through untouched. Placed after AuthInterceptor,
 * it logs the signed request. After init it reads the whole response body into a string and
 * returns a copy built from that string, whether or not logging is on.
 */
package com.obmevio.android.api.services;

import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.utility.StringUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        if (!WGSDK.isInit()) {
            return chain.proceed(original);
        }

        if (WGSDK.get().isEnableLog()) {
            String log = String.format("Request %s%n%s", original.url(), StringUtils.bodyToString(original));
            WGSDK.get().logRequest(log);
            Log.d(WGSDK.TAG, log);
        }

        // The body is consumed for logging, so it is rebuilt below
        Response response = chain.proceed(original);
        // string() reads the full body into memory and closes it, so the response must be rebuilt
        // before it is returned.
        final String response_body = response.body().string();

        if (WGSDK.get().isEnableLog()) {
            Response networkResponse = response.networkResponse();
            // The status comes from the network response when one exists, otherwise from the final
            // response; responseTime is the receive time minus the send time, in milliseconds.
            String log = String.format(Locale.ENGLISH, "Response %s %s responseTime=%dms%n%s",
                    networkResponse != null ? networkResponse.code() : response.code(),
                    response.request().url(),
                    response.receivedResponseAtMillis() - response.sentRequestAtMillis(),
                    response_body);
            WGSDK.get().logResponse(log);
            Log.d(WGSDK.TAG, log);
        }

        // Keeping the original content type lets Retrofit's converters read the copied body as
        // they would the original.
        return response.newBuilder().body(ResponseBody.create(response.body().contentType(), response_body)).build();
    }

}
