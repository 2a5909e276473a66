/*
 * Holds the process-wide HTTP stack: one OkHttp client with signing, logging, 60 second timeouts
 * and a 10 MB disk cache, and one Retrofit builder from which every service proxy is made.
 * getInstance returns null until initialize runs, and each initialize replaces the instance. A
 * ServerConfig picks the host per service; enableDebugMode swaps it and rebuilds all proxies, so
 * references fetched earlier keep the old hosts. serverUrl can reroute every address to one server
 * named by a system property, and gameCodeSegment tells SignatureInterceptor where the gameCode
 * placeholder then sits.
 */
package com.obmevio.android.api.services;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.call.ApiCallAdapterFactory;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceManager {
    private static ServiceManager instance;

    private ApiService apiService;
    private PaymentService paymentService;
    private TaskService taskService;
    private PollService pollService;
    private CdnService cdnService;
    private GuestService guestService;

    /**
     * Shared by every build method, each of which sets its own base URL right before building.
     */
    private Retrofit.Builder retrofitBuilder;
    private OkHttpClient httpClient;
    private ServerConfig serverConfig;


    public static void initialize(Context context) {
        instance = new ServiceManager(context);
    }

    public static ServiceManager getInstance() {
        return instance;
    }

    private ServiceManager(Context context) {
        //okhttp
        File httpCacheDir = new File(context.getCacheDir(), "cdn");
        // SignatureInterceptor is added first, so LoggingInterceptor sees the already signed
        // request; the cache lives in a cdn folder under the app cache directory, capped at 10 *
        // 1024 * 1024 bytes.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new SignatureInterceptor())
                .addInterceptor(new LoggingInterceptor())
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .cache(new Cache(httpCacheDir, 10 * 1024 * 1024))
                .build();

        // Scalars is registered before Gson, so String results such as the CDN text are read as
        // plain text and other types fall through to Gson.
        retrofitBuilder = new Retrofit.Builder()
                .addCallAdapterFactory(new ApiCallAdapterFactory())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient);

        // Production hosts are the default; only enableDebugMode replaces them.
        serverConfig = new ProductionConfig();
        initServices();
    }

    /**
     * Must run after serverConfig is set, since the API build methods read it; each run replaces
     * all six proxies.
     */
    private void initServices() {
        apiService = buildApiRetrofit().create(ApiService.class);
        guestService = buildGuestRetrofit().create(GuestService.class);
        taskService = buildTaskRetrofit().create(TaskService.class);
        paymentService = buildPaymentRetrofit().create(PaymentService.class);
        cdnService = buildSdkRetrofit().create(CdnService.class);
        pollService = buildResourceRetrofit().create(PollService.class);
    }

    public void enableDebugMode() {
        Log.d(WGSDK.TAG, "use debug mode");
        serverConfig = new TestConfig();
        initServices();
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @VisibleForTesting
    Retrofit buildApiRetrofit() {
        // With production config and no override the base ends in /v2/gameCode/, so request paths
        // start with the segments v2, gameCode and the placeholder sits at index 1, matching
        // gameCodeSegment.
        return retrofitBuilder.baseUrl(serverUrl(serverConfig.memberApiUrl()) + "gameCode/").build();
    }

    @VisibleForTesting
    Retrofit buildGuestRetrofit() {
        return retrofitBuilder.baseUrl(serverUrl(serverConfig.guestApiUrl()) + "gameCode/").build();
    }

    @VisibleForTesting
    Retrofit buildTaskRetrofit() {
        return retrofitBuilder.baseUrl(serverUrl(serverConfig.taskApiUrl()) + "gameCode/").build();
    }

    @VisibleForTesting
    Retrofit buildPaymentRetrofit() {
        return retrofitBuilder.baseUrl(serverUrl(serverConfig.payApiUrl()) + "gameCode/").build();
    }

    @VisibleForTesting
    Retrofit buildSdkRetrofit() {
        // Has no gameCode segment; the CdnService paths built on it carry the skip header, so the
        // interceptor never rewrites them.
        return retrofitBuilder.baseUrl(serverUrl("https://sdk.gameplatform.example/")).build();
    }

    @VisibleForTesting
    Retrofit buildResourceRetrofit() {
        return retrofitBuilder.baseUrl(serverUrl("https://resource.gameplatform.example/")).build();
    }

    public ApiService getApiService() {
        return apiService;
    }

    public GuestService getGuestService() { return guestService; }

    public TaskService getTaskService() {
        return taskService;
    }

    public PaymentService getPaymentService() {
        return paymentService;
    }

    public CdnService getCdnService() {
        return cdnService;
    }

    public PollService getPollService() {
        return pollService;
    }

    /**
     * A plain address string that follows the same serverUrl override as the API hosts.
     */
    public String getPayLogUrl() {
        return serverUrl(serverConfig.payLogUrl());
    }

    public String getForgotPasswordUrl() {
        return serverUrl(serverConfig.forgotPasswordUrl());
    }

    /**
     * With the system property obmevio.server set (e.g. http://127.0.0.1:8765), an address
     * http(s)://HOST/PATH becomes &lt;obmevio.server&gt;/HOST/PATH; unset, the address stays.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("obmevio.server");
        return server == null || server.isEmpty() ? url : server + "/" + url.replaceFirst("^https?://", "");
    }

    /**
     * Index of the "gameCode" path segment of the API addresses; the host segment moves it by one.
     */
    static int gameCodeSegment() {
        return serverUrl("https://host/").startsWith("https://") ? 1 : 2;
    }

    /**
     * API addresses must end in / because the build methods append gameCode/ directly to them.
     */
    interface ServerConfig {
        String memberApiUrl();

        String guestApiUrl();

        String taskApiUrl();

        String payApiUrl();

        String payLogUrl();

        String forgotPasswordUrl();
    }

    class ProductionConfig implements ServerConfig {

        @Override
        public String memberApiUrl() {
            return "https://api-member.gameplatform.example/v2/";
        }

        @Override
        public String guestApiUrl() {
            return "https://api-guest.gameplatform.example/v2/";
        }

        @Override
        public String taskApiUrl() {
            return "https://api-task.gameplatform.example/v2/";
        }

        @Override
        public String payApiUrl() {
            return "https://api-pay.gameplatform.example/v2/";
        }

        @Override
        public String payLogUrl() {
            return "https://pay.gameplatform.example/pay/log";
        }

        @Override
        public String forgotPasswordUrl() {
            return "https://member.gameplatform.example/site/forgot-password";
        }
    }

    /**
     * Points all four API services at one test host while keeping a separate pay log address.
     */
    class TestConfig implements ServerConfig {

        @Override
        public String memberApiUrl() {
            return "https://api-test.gameplatform.example/v2/";
        }

        @Override
        public String guestApiUrl() {
            return "https://api-test.gameplatform.example/v2/";
        }

        @Override
        public String taskApiUrl() {
            return "https://api-test.gameplatform.example/v2/";
        }

        @Override
        public String payApiUrl() {
            return "https://api-test.gameplatform.example/v2/";
        }

        @Override
        public String payLogUrl() {
            return "https://pay-test.gameplatform.example/pay/log";
        }

        @Override
        public String forgotPasswordUrl() {
            return "https://member.gameplatform.example/site/forgot-password";
        }
    }
}
