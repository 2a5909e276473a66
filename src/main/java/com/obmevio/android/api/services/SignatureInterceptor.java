/*
 * Rewrites each outgoing API request into a signed form, leaving alone requests marked with a skip
 * header and all traffic before the SDK is initialised. It puts the configured game code into the
 * gameCode path segment, moves form fields and query parameters under wg_ names, substitutes the
 * stored access token or guest account, and signs the sorted parameters with an MD5 over them plus
 * the game secret. Expired tokens are refreshed synchronously before use, and requests with a
 * cache header go to WGSDK.storeCache once signed.
 */
package com.obmevio.android.api.services;

import android.text.TextUtils;
import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.retry.RetryEntry;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.utility.StringUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SignatureInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!WGSDK.isInit()) {
            return chain.proceed(request);
        }

        if (request.header("skip") != null) {
            // Unsigned requests get a 10 second connect timeout instead of the client's 60
            // seconds.
            return chain.withConnectTimeout(10, TimeUnit.SECONDS).proceed(request);
        }

        AccountStore userContext = WGSDK.get().getUserContext();
        // Unix time in seconds; the same value is signed and sent as wg_time.
        String time = String.valueOf(System.currentTimeMillis() / 1000);

        HttpUrl.Builder urlBuilder = request.url().newBuilder()
                .setPathSegment(ServiceManager.gameCodeSegment(), WGSDK.get().getGameCode());
        // A TreeMap keeps parameters sorted by name, so the signature ignores field order: form
        // fields username and password plus game_code and time are signed in the order game_code,
        // password, time, username.
        Map<String, String> params = new TreeMap<>();
        params.put("game_code", WGSDK.get().getGameCode());
        params.put("time", time);

        FormRequestBody.Builder builder = new FormRequestBody.Builder();
        if (request.body() instanceof FormBody) {
            FormBody formBody = (FormBody) request.body();
            for (int i = 0; i < formBody.size(); i++) {
                String key = formBody.name(i);
                String value = formBody.value(i);

                // Both server_code and wg_server_code map to server_code, which is the name signed
                // and, with wg_ added back, the name sent.
                String name = stripWgPrefix(key);

                //訪客身分時，空的 guest_id 以目前帳號補上
                if (name.equals("guest_id") && TextUtils.isEmpty(value) && userContext.isGuest()) {
                    value = userContext.getAccount();
                }

                params.put(name, value);
                builder.add("wg_" + name, value);
            }
        }

        for (int i = 0; i < request.url().querySize(); i++) {
            String key = request.url().queryParameterName(i);
            String value = request.url().queryParameterValue(i);
            // Drops the original name; the parameter is re-added below under its wg_ name, except
            // game_code, time and sig, which are appended once at the end.
            urlBuilder.removeAllQueryParameters(key);

            String name = stripWgPrefix(key);

            if (name.equals("access_token") && userContext.isRegistered()) {
                // The token is refreshed before it is read, and any failure of the refresh reaches
                // the caller as an IOException.
                if (userContext.isAccessTokenExpired()) {
                    try {
                        refreshAccessToken();
                    } catch (Exception e) {
                        throw new IOException("access token invalid");
                    }
                }
                value = userContext.getAccessToken();
            } else if (name.equals("guest_id") && userContext.isGuest()) {
                value = userContext.getAccount();
            } else if (name.equals("game_code") ||
                    name.equals("time") ||
                    name.equals("sig")) {
                continue;
            }

            params.put(name, value);
            urlBuilder.addQueryParameter("wg_" + name, value);
        }

        // The signature covers the unprefixed names and final values collected above; the secret
        // is joined to the string only for hashing and is not added to the URL.
        String raw = StringUtils.queryString(params);
        urlBuilder.addQueryParameter("wg_game_code", WGSDK.get().getGameCode());
        urlBuilder.addQueryParameter("wg_time", time);
        urlBuilder.addQueryParameter("wg_sig", StringUtils.md5(raw + WGSDK.get().getGameSecret()));

        // The signed request is rebuilt from the new URL, so the original's headers, including
        // skip and cache, are not carried over, and non-POST requests go out as GET.
        Request.Builder signedRequestBuilder = new Request.Builder().url(urlBuilder.build());
        if (request.method().equals("POST")) {
            if (request.body() instanceof FormBody) {
                RequestBody body = builder.build();
                signedRequestBuilder.post(body);
                // Rebuilt form posts get a fresh RetryEntry tagged with a random id, while other
                // POST bodies keep their original tag.
                signedRequestBuilder.tag(new RetryEntry(UUID.randomUUID().toString()));
            } else {
                signedRequestBuilder.post(request.body());
                signedRequestBuilder.tag(request.tag());
            }
        }

        Request validRequest = signedRequestBuilder.build();
        // Checked on the original request because the rebuilt one has no headers; the stored copy
        // is the signed request.
        if (request.header("cache") != null) {
            WGSDK.get().storeCache(validRequest);
        }
        return chain.proceed(validRequest);
    }

    /**
     * Returns the text after the first wg_, so wg_time becomes time; keys without wg_ come back
     * unchanged.
     */
    private String stripWgPrefix(String key) {
        int offset = key.indexOf("wg_");

        if (offset == -1) {
            return key;
        }

        return key.substring(offset + "wg_".length());
    }

    /**
     * Runs the refresh call synchronously on the calling thread and saves the returned access
     * token, refresh token and expiry into the account store.
     */
    public static void refreshAccessToken() throws IOException {
        AccountStore userContext = WGSDK.get().getUserContext();
        String refreshToken = userContext.getRefreshToken();
        Log.w(WGSDK.TAG, "Get new accessToken...");
        ApiResponse apiResponse = ServiceManager
                .getInstance()
                .getApiService()
                .refreshToken(refreshToken)
                .execute();

        ResponseData data = apiResponse.getData();
        WGSDK.get().getUserContext().saveTokens(data.getAccessToken(), data.getRefreshToken(),
                data.getAccessTokenExpired());
        Log.w(WGSDK.TAG, "Get new accessToken success!");
    }
}
