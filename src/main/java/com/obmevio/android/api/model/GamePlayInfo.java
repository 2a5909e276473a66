package com.obmevio.android.api.model;

import java.util.concurrent.TimeUnit;

/**
 * A Google Play Games player's guest account on this device, kept by AccountStore per player id.
 */
public class GamePlayInfo {
    /**
     * Kept per player id, so one device may hold several guest ids.
     */
    private String guestId;
    /**
     * Epoch milliseconds until which the guest login is answered from this cache.
     */
    private long cacheExpiry;
    private boolean played;

    /**
     * Stores the guest id and keeps it as a login cache for 8 hours.
     */
    public void setValue(String guestId) {
        this.guestId = guestId;
        // Every call restarts the window: now plus 8 h, i.e. 28,800,000 ms, whatever was stored
        // before.
        this.cacheExpiry = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(8);
    }

    public String getGuestId() {
        return guestId;
    }

    public long getCacheExpiry() {
        return cacheExpiry;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    /**
     * The server reported the guest deleted (error 1159), marked through setPlayed(true).
     */
    public boolean isDeleted() {
        return played;
    }

    @Override
    public String toString() {
        return "GamePlayInfo{guestId=" + guestId + ", cacheExpiry=" + cacheExpiry + ", played=" + played + "}";
    }
}
