package com.obmevio.android.api.callback;

import com.obmevio.android.event.EventError;

/**
 * Outcome of an {@link com.obmevio.android.api.call.ApiCall}, delivered on the main thread.
 */
public interface ApiCallback<T> {
    /**
     * An ApiResponse body arrives here only when isSuccess is true.
     */
    void onSuccess(T response);

    void onFailed(EventError error);
}
