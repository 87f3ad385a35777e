package com.obmevio.android.api.services;

import com.obmevio.android.api.a.ApiCall;
import com.obmevio.android.api.response.ApiResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TaskApi {
    @FormUrlEncoded
    @POST("event/send")
    ApiCall<ApiResponse> sendEvent(
            @Query("access_token") String access_token,
            @Field("server_code") String server_code,
            @Field("event") String event,
            @Field("value") String value);
}
