// Stand-in for Fabric's Crashlytics, which no registry serves: log(String) writes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
