package com.obmevio.android.auth;

/**
 * Receives the guest id that the game picked after a guest login click.
 */
public interface GuestIdCallback {
    /**
     * The game calls this once its own guest login has picked an id.
     */
    void setGuestId(String guestId);
}
