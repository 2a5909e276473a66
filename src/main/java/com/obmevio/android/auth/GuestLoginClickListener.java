package com.obmevio.android.auth;

/**
 * Lets the game run its own guest login; the game answers through the callback.
 */
public interface GuestLoginClickListener {
    /**
     * The callback lets the game answer after its own login flow has finished.
     */
    void onClick(GuestIdCallback callback);
}
