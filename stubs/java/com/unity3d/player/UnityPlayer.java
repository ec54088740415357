package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here. Unity scripts would receive
 * each message; this keeps them in order so that a run can read them, and logs them.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "object.method(message)", oldest first. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        Log.i("UnityPlayer", line);
    }
}
