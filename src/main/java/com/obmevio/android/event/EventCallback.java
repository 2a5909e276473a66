package com.obmevio.android.event;

/**
 * Receives the server's answer to an event sent with AppEvent.execute.
 */
public interface EventCallback {
    /**
     * @param error null when the event was accepted
     */
    void onEventResponse(EventError error);
}
