package com.obmevio.android.api.services;

/**
 * Receives the request and response logs while the server settings enable logging.
 */
public interface OnRequestListener {
    /**
     * Gets the text of a request log; onResponse gets that of a response log.
     */
    void onRequest(String message);

    void onResponse(String message);
}
