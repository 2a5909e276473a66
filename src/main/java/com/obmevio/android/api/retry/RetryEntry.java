package com.obmevio.android.api.retry;

/**
 * Tag of a signed POST request; its id names the request in the request cache.
 */
public class RetryEntry {
    private final String id;

    /**
     * The id is stored as given; a null id is not rejected here.
     */
    public RetryEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
