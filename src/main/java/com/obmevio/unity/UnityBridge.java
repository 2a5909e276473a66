package com.obmevio.unity;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UnityBridge {
    private static Class<?> unityPlayerClass;
    private static Method unitySendMethod;

    /**
     * 取得 currentActivity 變數，現有 Activity 物件
     */
    public static Activity getCurrentActivity() {
        Activity activity = null;
        try {
            if (unityPlayerClass == null) {
                // Loaded by name and cached so this library compiles without the Unity player
                // classes.
                unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            }

            // Read on every call because Unity's current activity can change.
            Field field = unityPlayerClass.getField("currentActivity");
            // Returns null when the class or field is absent; callers in ObmeVio pass it on
            // without a check.
            activity = (Activity) field.get(null);
            if (activity == null) {
                Log.d(ObmeVio.TAG, "get unity current activity is null");
            }
        } catch (Exception e) {
            Log.e(ObmeVio.TAG, "get unity activity failed: " + e.toString());
        }

        return activity;
    }

    /**
     * 呼叫Unity engine中的function
     *
     * @param GameObjectName call後收到訊息的GameObject名稱
     * @param FunctionName   call後收到訊息的function名稱
     * @param someMessage    傳遞的參數
     */
    public static void sendMessage(String GameObjectName, String FunctionName, String someMessage) {
        try {
            //取得unity class
            if (unityPlayerClass == null) {
                unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            }

            //取得call function
            if (unitySendMethod == null) {
                // Looked up once and cached; the static method is invoked with the class as
                // receiver, which reflection ignores for statics.
                unitySendMethod = unityPlayerClass.getMethod("UnitySendMessage"
                        , String.class, String.class, String.class);
            }

            //send message
            unitySendMethod.invoke(unityPlayerClass, GameObjectName, FunctionName, someMessage);
        } catch (Exception e) {
            // Failures are only logged; the message is lost without notifying the caller.
            Log.e(ObmeVio.TAG, "send message to unity failed: " + e.toString());
        }
    }
}
