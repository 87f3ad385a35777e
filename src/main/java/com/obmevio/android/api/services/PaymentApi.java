/*
 * Declares the Google purchase report against the payment base address. Its cache header makes
 * AuthInterceptor pass the signed request to WGSDK for storage before sending. guest_id is filled
 * from UserManager when empty and the user is a guest, and access_token may be refreshed and
 * replaced.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.a.ApiCall;
import com.obmevio.android.api.response.ApiResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PaymentApi {
    @FormUrlEncoded
    @POST("payment/google")
    @Headers({"cache: 1"})
    ApiCall<ApiResponse> payGoogle(
            @Query("access_token") String access_token,
            @Field("server_code") String server_code,
            @Field("role_name") String role_name,
            @Field("guest_id") String guest_id,
            @Field("inapp_purchase_data") String inapp_purchase_data,
            @Field("inapp_product_id") String inapp_product_id,
            @Field("inapp_data_signature") String inapp_data_signature,
            @Field("game_info") String game_info);
}
