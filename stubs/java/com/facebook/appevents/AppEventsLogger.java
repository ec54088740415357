package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook's app-events logger, which would send the events to Facebook: it keeps
 * each logged event, oldest first, where a run can read it, and logs it.
 */
public class AppEventsLogger {
    public static final List<String> events = new ArrayList<String>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        synchronized (events) {
            events.add(eventName);
        }
        Log.i("AppEventsLogger", eventName);
    }
}
