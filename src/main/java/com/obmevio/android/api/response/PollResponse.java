/*
 * Gson model of the poll file; the map keys are poll ids as strings and the values are the polls.
 */
package com.obmevio.android.api.response;

import java.util.Map;

/**
 * CDN upload/poll/{gameCode}.json: {"data":{"&lt;poll id&gt;":{...PollData...}}}
 */
public class PollResponse {
    private Map<String, PollData> data;

    public Map<String, PollData> getData() {
        return data;
    }
}
