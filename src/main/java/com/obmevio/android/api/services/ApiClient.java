/*
 * Builds and holds one set of Retrofit services that share a single OkHttp client. init creates
 * the singleton, whose constructor derives each service from the current UrlConfig; setDebugMode
 * swaps that config between release and debug addresses and rebuilds the services when the
 * singleton exists. getInstance returns null until init has run.
 */
package com.obmevio.android.api.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.CallAdapterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {

    /**
     * Set only by init; a second init replaces it, and services taken from the old instance keep
     * their old base addresses.
     */
    private static ApiClient instance;
    /**
     * Static so setDebugMode can run before init and the later constructor still picks up the
     * chosen config.
     */
    private static UrlConfig urlConfig = new ReleaseUrls();

    private AccountApi accountApi;
    private TaskApi taskApi;
    private PaymentApi paymentApi;
    private CdnApi cdnApi;
    private ServiceMarker gameApi;

    /**
     * AuthInterceptor is added first, so LoggingInterceptor sees and logs the rewritten, signed
     * request rather than the one Retrofit built.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new AuthInterceptor())
            .addInterceptor(new LoggingInterceptor())
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * One builder serves every service: each create method sets a new baseUrl and builds, and
     * build takes a snapshot, so later baseUrl calls leave already built instances alone. Scalars
     * comes before Gson, and Retrofit uses the first converter that accepts a type.
     */
    private Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .addCallAdapterFactory(new CallAdapterFactory())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient);

    public static void init(Context context) {
        instance = new ApiClient(context);
    }

    public static ApiClient getInstance() {
        return instance;
    }

    private ApiClient(Context context) {
        createServices();
    }

    /**
     * Replaces all five service fields on each call; callers still holding an older service keep
     * its old base address.
     */
    private void createServices() {
        accountApi = createAccountRetrofit().create(AccountApi.class);
        taskApi = createTaskRetrofit().create(TaskApi.class);
        paymentApi = createPaymentRetrofit().create(PaymentApi.class);
        cdnApi = createCdnRetrofit().create(CdnApi.class);
        gameApi = createResourceRetrofit().create(ServiceMarker.class);
    }

    /**
     * Example: setDebugMode(true) after init rebuilds every service, so getAccountApi then targets
     * the debug account address.
     */
    public static void setDebugMode(boolean enable) {
        if (enable) {
            Log.d(WGSDK.TAG, "use debug mode");
            urlConfig = new DebugUrls();
        } else {
            Log.d(WGSDK.TAG, "use release mode");
            urlConfig = new ReleaseUrls();
        }
        if (instance != null) {
            instance.createServices();
        }
    }

    /**
     * Reads the static config, so the answer follows the last setDebugMode call.
     */
    public boolean isDebugMode() {
        return urlConfig instanceof DebugUrls;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @VisibleForTesting
    Retrofit createAccountRetrofit() {
        // Retrofit requires base URLs to end in a slash, which appending gameCode/ keeps.
        // AuthInterceptor later replaces path segment 1, the gameCode after v2, with the real game
        // code.
        return retrofitBuilder.baseUrl(redirect(urlConfig.accountUrl() + "gameCode/")).build();
    }

    @VisibleForTesting
    Retrofit createTaskRetrofit() {
        return retrofitBuilder.baseUrl(redirect(urlConfig.taskUrl() + "gameCode/")).build();
    }

    @VisibleForTesting
    Retrofit createPaymentRetrofit() {
        return retrofitBuilder.baseUrl(redirect(urlConfig.paymentUrl() + "gameCode/")).build();
    }

    @VisibleForTesting
    Retrofit createCdnRetrofit() {
        // The CDN and resource bases get no gameCode segment.
        return retrofitBuilder.baseUrl(redirect(urlConfig.sdkUrl())).build();
    }

    @VisibleForTesting
    Retrofit createResourceRetrofit() {
        return retrofitBuilder.baseUrl(redirect(urlConfig.resourceUrl())).build();
    }

    /**
     * With the system property obmevio.api.url set (e.g. http://127.0.0.1:8080/), every platform
     * request goes to that address: scheme, host and port are replaced, the path is kept.
     */
    private static String redirect(String url) {
        String target = System.getProperty("obmevio.api.url");
        if (target == null || target.isEmpty()) {
            return url;
        }
        // HttpUrl.get throws IllegalArgumentException on a malformed property, so a bad value
        // fails service creation. A target without an explicit port yields its scheme default, for
        // example 80 for http.
        HttpUrl to = HttpUrl.get(target);
        return HttpUrl.get(url).newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build().toString();
    }

    public AccountApi getAccountApi() {
        return accountApi;
    }

    public TaskApi getTaskApi() {
        return taskApi;
    }

    public PaymentApi getPaymentApi() {
        return paymentApi;
    }

    public CdnApi getCdnApi() {
        return cdnApi;
    }

    /**
     * Each implementation supplies five base addresses, and each must end in a slash for Retrofit.
     */
    interface UrlConfig {
        String accountUrl();

        String taskUrl();

        String paymentUrl();

        String resourceUrl();

        String sdkUrl();
    }

    static class ReleaseUrls implements UrlConfig {
        @Override
        public String accountUrl() {
            return "https://api-member.platform-host.example/v2/";
        }

        @Override
        public String taskUrl() {
            return "https://api-task.platform-host.example/v2/";
        }

        @Override
        public String paymentUrl() {
            return "https://api-pay.platform-host.example/v2/";
        }

        @Override
        public String resourceUrl() {
            return "https://resource.platform-host.example/";
        }

        @Override
        public String sdkUrl() {
            return "https://sdk.platform-host.example/";
        }
    }

    /**
     * In debug the account, task and payment services share one base address, told apart only by
     * each interface's relative paths.
     */
    static class DebugUrls implements UrlConfig {
        @Override
        public String accountUrl() {
            return "https://api.test.platform-host.example/v2/";
        }

        @Override
        public String taskUrl() {
            return "https://api.test.platform-host.example/v2/";
        }

        @Override
        public String paymentUrl() {
            return "https://api.test.platform-host.example/v2/";
        }

        @Override
        public String resourceUrl() {
            return "https://resource.test.platform-host.example/";
        }

        @Override
        public String sdkUrl() {
            return "https://sdk-test.platform-host.example/";
        }
    }
}
