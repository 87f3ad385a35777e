/*
 * Declares the account endpoints as a Retrofit interface, each path relative to the account base
 * ending in gameCode/. Arguments are sent as given; AuthInterceptor later renames every field and
 * query with a wg_ prefix, replaces the gameCode segment, forces platform values, may swap
 * access_token, and appends wg_game_code, wg_time and wg_sig. Each call returns an ApiCall
 * wrapper.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.a.ApiCall;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.BaseResponse;
import com.obmevio.android.api.response.config.MailConfig;
import com.obmevio.android.api.response.login.EmailResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AccountApi {
    /**
     * Example: login goes to .../v2/gameCode/platform/login before interception. AuthInterceptor
     * overwrites any device_platform field with 1 before signing, so the argument passed here does
     * not reach the server.
     */
    @FormUrlEncoded
    @POST("platform/login")
    ApiCall<ApiResponse> login(
            @Field("email") String email,
            @Field("password") String password,
            @Field("device") String device,
            @Field("device_platform") String device_platform,
            @Field("location") String location);

    @FormUrlEncoded
    @POST("third-party/register")
    ApiCall<ApiResponse> registerThirdParty(
            @Field("source") String source,
            @Field("device") String device,
            @Field("auth_data") String auth_data);

    /**
     * refresh_token travels in the form body and there is no access_token query, so running this
     * call from inside AuthInterceptor does not trigger another expiry check.
     */
    @FormUrlEncoded
    @POST("platform/refresh-token")
    ApiCall<ApiResponse> refreshToken(@Field("refresh_token") String refreshToken);

    @GET("mail/get-config")
    ApiCall<BaseResponse<MailConfig>> getMailConfig(
            @Query("type") String type);

    /**
     * access_token is a query, not a field, because AuthInterceptor refreshes and replaces
     * access_token only while walking the query parameters.
     */
    @FormUrlEncoded
    @POST("mail/send")
    ApiCall<BaseResponse<EmailResponse>> sendMail(
            @Query("access_token") String access_token,
            @Field("type") String type,
            @Field("email") String email
    );

    @FormUrlEncoded
    @POST("third-party/bind-account")
    ApiCall<BaseResponse<Void>> bindAccount(
            @Query("access_token") String access_token,
            @Field("email") String email,
            @Field("password") String password,
            @Field("code") String code);

    /**
     * All three values are queries on a GET, so there is no body and the signature covers these
     * plus game_code and time.
     */
    @GET("member/get-server-code")
    ApiCall<ApiResponse> getServerCode(
            @Query("access_token") String access_token,
            @Query("server_group") String server_group,
            @Query("role_id") String role_id);

    @FormUrlEncoded
    @POST("member/set-role")
    ApiCall<ApiResponse> setRole(
            @Query("access_token") String access_token,
            @Field("server_code") String server_code,
            @Field("role_name") String role_name,
            @Field("game_uid") String game_uid);

    @FormUrlEncoded
    @POST("member/delete-role")
    ApiCall<ApiResponse> deleteRole(
            @Query("access_token") String access_token,
            @Field("server_code") String server_code);

}
