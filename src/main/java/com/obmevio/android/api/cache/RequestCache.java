package com.obmevio.android.api.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.retry.RetryEntry;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.utility.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signed requests marked "cache: 1" (payments), kept on disk under their {@link RetryEntry} id
 * until the server answers them, so a payment report survives a lost connection or a restart.
 */
public class RequestCache {
    private SharedPreferences prefs;

    public RequestCache(Context context) {
        prefs = context.getSharedPreferences("wg_request_cache", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the url and form body, one line each.
     */
    public void store(Request request) {
        // The request tag must be a RetryEntry; any other tag fails this cast.
        RetryEntry entry = (RetryEntry) request.tag();
        // commit rather than apply, so the entry is on disk before this returns.
        prefs.edit().putString(entry.getId(), request.url() + "\n" + StringUtils.bodyToString(request)).commit();
    }

    public void remove(Object tag) {
        prefs.edit().remove(((RetryEntry) tag).getId()).commit();
    }

    /**
     * Sends every kept request again as a plain form, so it is signed afresh; each is dropped
     * once answered.
     */
    public void schedule() {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            final String id = entry.getKey();
            // Stored as url, newline, body; the limit of 2 keeps any later newline inside the
            // body.
            String[] lines = ((String) entry.getValue()).split("\n", 2);
            FormBody.Builder body = new FormBody.Builder();
            try {
                // The body is name=value pairs joined by &, both sides URL-encoded; an empty body
                // splits into one empty string, skipped below.
                for (String pair : lines[1].split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    String[] nameValue = pair.split("=", 2);
                    body.add(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
                }
            } catch (IOException e) {
                Log.e(WGSDK.TAG, "cached request unreadable", e);
                continue;
            }
            Request request = new Request.Builder().url(lines[0]).post(body.build()).build();
            ServiceManager.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The entry stays kept and is sent again on the next schedule.
                    Log.w(WGSDK.TAG, "cached request not sent: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any answer, HTTP errors included, removes the entry; closing the response
                    // releases its connection.
                    response.close();
                    prefs.edit().remove(id).commit();
                }
            });
        }
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    public boolean hasPending() {
        return !prefs.getAll().isEmpty();
    }
}
