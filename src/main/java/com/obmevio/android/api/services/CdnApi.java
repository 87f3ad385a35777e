/*
 * Fetches version/{gameCode}/{version}.json from the SDK base; the skip header makes
 * AuthInterceptor send it unsigned with a 10-second connect timeout.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.a.ApiCall;
import com.obmevio.android.api.response.CdnResponse;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface CdnApi {
    @Headers({"skip: 1"})
    @GET("version/{gameCode}/{version}.json")
    ApiCall<CdnResponse> getVersionConfig(@Path("gameCode") String gameCode, @Path("version") String version);
}
