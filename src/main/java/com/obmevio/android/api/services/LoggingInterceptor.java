/*
 * Logs each request and its response through WGSDK and logcat when logging is enabled, and passes
 * traffic through untouched before the SDK is initialised. The response body is read into a string
 * and rebuilt, because an OkHttp body can be consumed only once.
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
    Request request = chain.request();

    if (!WGSDK.isInit()) {
      return chain.proceed(request);
    }

    if (WGSDK.get().isEnableLog()) {
      String requestLog = String.format("Request %s%n%s", request.url(), StringUtils.bodyToString(request));
      WGSDK.get().logRequest(requestLog);
      Log.d(WGSDK.TAG, requestLog);
    }

    Response response = chain.proceed(request);
    // Runs even with logging off, so after init every response body is buffered in memory here.
    String bodyString = response.body().string();

    if (WGSDK.get().isEnableLog()) {
      Response networkResponse = response.networkResponse();
      // The network response is null when the cache served the reply, and then the final
      // response's code is logged instead.
      String responseLog = String.format(Locale.ENGLISH, "Response %s %s responseTime=%dms%n%s",
              networkResponse != null ? networkResponse.code() : response.code(), response.request().url(),
              response.receivedResponseAtMillis() - response.sentRequestAtMillis(),
              bodyString
      );
      WGSDK.get().logResponse(responseLog);
      Log.d(WGSDK.TAG, responseLog);
    }

    return response.newBuilder()
            .body(ResponseBody.create(response.body().contentType(), bodyString))
            .build();
  }
}
