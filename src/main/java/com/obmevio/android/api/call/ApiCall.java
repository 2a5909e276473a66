/*
 * Wraps a Retrofit call so it can run in two ways. enqueue turns every outcome into a single
 * onSuccess or onFailed call on the main thread, and execute blocks and returns the body. For
 * requests tagged with a RetryEntry, the WGSDK cache entry is deleted as soon as any HTTP response
 * arrives, before the result is judged.
 */
package com.obmevio.android.api.call;

import android.os.Handler;
import android.os.Looper;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.retry.RetryEntry;
import com.obmevio.android.event.EventError;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A server call; {@link #enqueue} answers on the main thread, {@link #execute} on the caller's.
 */
public class ApiCall<T> {
    private final Call<T> call;

    ApiCall(Call<T> call) {
        this.call = call;
    }

    /**
     * Runs the call in the background. An ApiResponse that is not a success, an HTTP error or an
     * IOException goes to onFailed; an answered request leaves the request cache.
     */
    public void enqueue(final ApiCallback<T> callback) {
        // Posting through this handler puts the callback on the main thread, whichever thread the
        // network answer arrives on.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, final Response<T> response) {
                Object tag = response.raw().request().tag();
                // Any HTTP answer, even a 500, counts as delivered and removes the cache entry. An
                // IOException goes to onFailure and leaves the entry for a later resend. The cache
                // is skipped while WGSDK is not initialised.
                if (tag instanceof RetryEntry && WGSDK.isInit()) {
                    WGSDK.get().deleteCache(tag);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        T body = response.body();
                        if (!response.isSuccessful()) {
                            callback.onFailed(new EventError(response.code() + " " + response.message()));
                        } else if (body instanceof ApiResponse && !((ApiResponse) body).isSuccess()) {
                            callback.onFailed(new EventError((ApiResponse) body));
                        } else {
                            callback.onSuccess(body);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<T> call, final Throwable t) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(new EventError(t));
                    }
                });
            }
        });
    }

    public T execute() throws IOException {
        // Runs on the calling thread and returns only the body, which Retrofit leaves null for a
        // non-2xx answer. The request cache is not touched here.
        return call.execute().body();
    }
}
