/*
 * Stand-in for com.facebook.CallbackManager: the stand-in login and share screens are started for
 * a result under their own request codes; the host hands each result here and the handler kept for
 * that request code turns it into a FacebookCallback call.
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public interface CallbackManager {

    /** Turns one screen's result into a callback call. */
    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    /** Returns true when the request code belongs to a registered login or share screen. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void registerHandler(int requestCode, ResultHandler handler);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final SparseArray<ResultHandler> handlers = new SparseArray<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    if (handler == null) {
                        return false;
                    }
                    handler.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public void registerHandler(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
