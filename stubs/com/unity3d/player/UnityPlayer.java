/*
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer). The Unity engine itself is not
 * here: this view draws nothing, keeps the activity that Unity would call from, and prints and keeps
 * every message that the Java side sends to a Unity object, so a run or a test can read them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every message sent so far, each as {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * This only records the message. Unity delivers it to the named object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, message});
        }
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }

    public void configurationChanged(Configuration newConfig) {
        // The engine would re-layout for the new configuration; the stand-in has nothing to lay out.
    }

    /** The engine takes every input event and hands it to the game's scripts; with no engine here it goes no further. */
    public boolean injectEvent(KeyEvent event) {
        return true;
    }
}
