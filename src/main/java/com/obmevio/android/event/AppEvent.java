package com.obmevio.android.event;

/**
 * An event reported to the server through {@link com.obmevio.android.WGSDK#logEvent}.
 */
public interface AppEvent {
    /**
     * The outcome comes back through the callback, not as a return value.
     */
    void execute(EventCallback callback);
}
