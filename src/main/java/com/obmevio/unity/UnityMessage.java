/*
 * Builds a named message for Unity by adding key-value pairs to a JSON object through chained put
 * calls, then sends it through UnityBridge as a JSON string.
 */
package com.obmevio.unity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event for Unity: the event name is the function called on the "ObmeVio" object and params is
 * sent as a JSON string.
 */
public class UnityMessage {
    private String messageName;
    private JSONObject params;

    private UnityMessage(String name, JSONObject jsonObject) {
        messageName = name;
        params = jsonObject;
    }

    public static UnityMessage newMessage(String messageName) {
        return new UnityMessage(messageName, new JSONObject());
    }

    /**
     * If jsonStr is not valid JSON the message starts empty instead of throwing, and later put
     * calls still apply.
     */
    public static UnityMessage newMessageFromJson(String messageName, String jsonStr) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        return new UnityMessage(messageName, jsonObject);
    }

    public UnityMessage put(String name, Object value) {
        try {
            // A key already present is overwritten, so later puts take precedence over values
            // loaded from JSON.
            params.put(name, value);
        } catch (JSONException e) {
            Log.e(ObmeVio.TAG, "put key: " + name + " value: " + value + " error: " + e.toString());
        }
        // A failed put is logged and skipped, and the chain continues.
        return this;
    }

    public void send() {
        try {
            // Each send serializes params again, so puts made after a send are included in the
            // next one.
            UnityBridge.sendMessage("ObmeVio", messageName, params.toString());
        } catch (Exception e) {
            Log.e(ObmeVio.TAG, "send message to unity failed: " + e.toString());
        }
    }
}
