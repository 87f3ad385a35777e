/*
 * Rewrites each outgoing request, once WGSDK reports init, into the platform's signed form. It may
 * append -test to the first path segment, puts the game code into the second, renames body and
 * query parameters with a wg_ prefix, forces platform values, fills guest and access-token values
 * from UserManager, and adds wg_game_code, wg_time and wg_sig. Requests with the skip header only
 * get a shorter connect timeout. The rebuilt request takes the URL and body but no headers, and is
 * handed to WGSDK for storage when the cache header was set.
 */
package com.obmevio.android.api.services;

import android.text.TextUtils;
import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.b.CacheItem;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.auth.account.UserManager;
import com.obmevio.android.utility.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

    /**
     * These marker headers are read only from the incoming request and are never copied onto the
     * rebuilt one.
     */
    private static final String HEADER_TEST = "test";
    private static final String HEADER_CACHE = "cache";
    private static final String HEADER_SKIP_PARAMETER = "skip";
    private static final String FIELD_GAME_CODE = "game_code";
    private static final String FIELD_PARAM_TIME = "time";
    private static final String FIELD_PARAM_SIGNATURE = "sig";
    private static final String FIELD_WG_PREFIX = "wg_";
    private static final String FIELD_PARAM_PLATFORM = "platform";
    private static final String FIELD_PARAM_DEVICE_PLATFORM = "device_platform";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        if (!WGSDK.isInit()) {
            return chain.proceed(original);
        }

        // test mode
        if (original.header(HEADER_TEST) != null && ApiClient.getInstance().isDebugMode()) {
            // Example: .../v2/gameCode/platform/login becomes .../v2-test/gameCode/platform/login.
            // The endsWith check stops a replayed request from becoming v2-test-test.
            String endpoint = original.url().pathSegments().get(0);
            if (!endpoint.endsWith("-test")) {
                HttpUrl testUrl = original.url().newBuilder().setPathSegment(0, endpoint + "-test").build();
                original = original.newBuilder().url(testUrl).build();
            }
        }

        if (original.header(HEADER_SKIP_PARAMETER) != null) {
            // Path, query and body go out exactly as built, unsigned, with a 10-second connect
            // timeout instead of 60.
            return chain.withConnectTimeout(10, TimeUnit.SECONDS).proceed(original);
        }

        // Parameters are prefixed with "wg_" and signed with game_code, time and sig
        UserManager userContext = WGSDK.get().getUserContext();
        // Epoch seconds as text, so 1700000000123 ms gives 1700000000. The same string is both
        // signed and sent as wg_time.
        final String time = String.valueOf(System.currentTimeMillis() / 1000);
        HttpUrl.Builder httpBuilder = original.url()
            .newBuilder()
            .setPathSegment(1, WGSDK.get().getGameCode());

        // The TreeMap keeps the signed pairs in key order whatever the field order. A duplicate
        // key keeps only its last value in the map, though every copy is still sent.
        Map<String, String> requestParameterMap = new TreeMap<>(); // sig 的排序計算，由本機進行
        requestParameterMap.put(FIELD_GAME_CODE, WGSDK.get().getGameCode());
        requestParameterMap.put(FIELD_PARAM_TIME, time);

        // clone request with body
        final FormRequestBody.FormBuilder newFormBody = new FormRequestBody.FormBuilder();
        // Only FormBody bodies are re-encoded. Other bodies (a replayed cache request, its fields
        // already wg_-prefixed and encoded) pass through, and their fields are signed as sent.
        if (original.body() instanceof FormBody) {
            FormBody formBody = (FormBody) original.body();
            for (int i = 0; i < formBody.size(); i++) {
                final String originKey = formBody.name(i);
                String value = formBody.value(i);
                // Stripping first, then adding wg_ back below, means a field already named
                // wg_email is not prefixed twice.
                final String key = stripWgPrefix(originKey);
                // A body guest_id is filled only when empty; a non-empty value passed by the
                // caller is kept.
                if (key.equals("guest_id") && TextUtils.isEmpty(value) && userContext.isGuest()) {
                    value = userContext.getAccount(); //覆蓋填上guest id
                }
                // These two values are forced whatever the caller passed, and the forced value is
                // the one signed.
                if (key.equals(FIELD_PARAM_PLATFORM)) {
                    value = "Android";
                } else if (key.equals(FIELD_PARAM_DEVICE_PLATFORM)) {
                    value = "1";
                }
                requestParameterMap.put(key, value);
                newFormBody.add(FIELD_WG_PREFIX + key, value);
            }
        } else if (original.body() != null) {
            // This body is parsed as name=value pairs joined by &. A piece without = is left out
            // of the signature but still sent, because the body itself is forwarded unchanged.
            for (String field : StringUtils.bodyToString(original).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    requestParameterMap.put(stripWgPrefix(URLDecoder.decode(pair[0], "UTF-8")), URLDecoder.decode(pair[1], "UTF-8"));
                }
            }
        }

        // working query string params
        for (int i = 0; i < original.url().querySize(); i++) {
            final String originKey = original.url().queryParameterName(i);
            String value = original.url().queryParameterValue(i);
            // The original name is removed and re-added with the prefix. game_code, time and sig
            // are removed here without being re-added, and fresh values are appended after
            // signing.
            httpBuilder.removeAllQueryParameters(originKey);
            final String key = stripWgPrefix(originKey);
            // Only account and third-party users get their token refreshed and replaced; for other
            // users the caller's value is signed as passed.
            if (key.equals("access_token") && (userContext.isObmeVioAccount() || userContext.isThirdParty())) {
                // One thread refreshes at a time; the others then find the new token unexpired.
                synchronized (AuthInterceptor.class) {
                    if (userContext.isAccessTokenExpired()) {
                        // refresh access_token
                        try {
                            refreshAccessToken();
                        } catch (Exception e) {
                            throw new IOException("access token invalid");
                        }
                    }
                }
                // Read after the lock is released, so it picks up a token refreshed by this thread
                // or another.
                value = userContext.getAccessToken();
            } else if (key.equals("guest_id") && userContext.isGuest()) {
                value = userContext.getAccount();
            } else if (key.equals(FIELD_GAME_CODE) || key.equals(FIELD_PARAM_TIME) || key.equals(FIELD_PARAM_SIGNATURE)) {
                continue; // 排除 game_code、time、sig，之後會加上重置參數
            } else if (key.equals(FIELD_PARAM_PLATFORM)) {
                value = "Android";
            } else if (key.equals(FIELD_PARAM_DEVICE_PLATFORM)) {
                value = "1";
            }
            requestParameterMap.put(key, value);
            httpBuilder.addQueryParameter(FIELD_WG_PREFIX + key, value);
        }

        // The signature covers sorted pairs without the wg_ prefix, including game_code and time
        // but never sig.
        String query = StringUtils.queryString(requestParameterMap);
        httpBuilder.addQueryParameter(FIELD_WG_PREFIX + FIELD_GAME_CODE, WGSDK.get().getGameCode());
        httpBuilder.addQueryParameter(FIELD_WG_PREFIX + FIELD_PARAM_TIME, time);
        httpBuilder.addQueryParameter(FIELD_WG_PREFIX + FIELD_PARAM_SIGNATURE, StringUtils.md5(query + WGSDK.get().getGameSecret()));

        // Only the URL is carried over; a method other than POST leaves the builder's default GET
        // with no body.
        Request.Builder newRequest = new Request.Builder()
                .url(httpBuilder.build());

        if (original.method().equals("POST")) {
            if (original.body() instanceof FormBody) {
                newRequest.post(newFormBody.build());
                // Each signed form request gets a fresh CacheItem with a random UUID; a non-form
                // body keeps the original request's tag.
                newRequest.tag(new CacheItem(UUID.randomUUID().toString()));
            } else {
                newRequest.post(original.body());
                newRequest.tag(original.tag());
            }
        }

        Request request = newRequest.build();

        if (original.header(HEADER_CACHE) != null) {
            // The stored request is the signed one carrying the current wg_time, and it is stored
            // before sending, so it is kept even if the call fails.
            WGSDK.get().storeCache(request);
        }

        return chain.proceed(request);
    }

    private String stripWgPrefix(String key) {
        // indexOf matches wg_ anywhere in the name, dropping everything up to and including the
        // first match: wg_email gives email, and xwg_a gives a.
        int offset = key.indexOf(FIELD_WG_PREFIX);
        if (offset != -1) {
            return key.substring(offset + FIELD_WG_PREFIX.length());
        }

        return key;
    }

    /**
     * Runs the refresh call synchronously on the current thread through the same client and
     * interceptors, then stores the new access token, refresh token and access-token expiry. A
     * null data object or a failed call surfaces as an exception to the caller.
     */
    public static void refreshAccessToken() throws IOException {
        String refreshToken = WGSDK.get().getUserContext().getRefreshToken();
        Log.w(WGSDK.TAG, "Get new accessToken...");
        ResponseData responseData = ApiClient.getInstance().getAccountApi()
                .refreshToken(refreshToken)
                .execute()
                .getData();
        WGSDK.get().getUserContext().setTokens(
                responseData.getAccessToken(),
                responseData.getRefreshToken(),
                responseData.getAccessTokenExpired());
        Log.w(WGSDK.TAG, "Get new accessToken success!");
    }
}
