package com.evrivel.ue4;

import android.util.Log;

/**
 * The engine's logger: each call writes one line to android.util.Log under the tag it was made with.
 */
public class g_2 {
    private final String mTag;

    public g_2(String tag) {
        mTag = tag;
    }

    public void debug(String message) {
        Log.d(mTag, message);
    }

    public void d(String message) {
        Log.d(mTag, message);
    }

    public void h(String message) {
        Log.i(mTag, message);
    }

    public void c(String message) {
        Log.i(mTag, message);
    }

    public void e(String message, Throwable throwable) {
        Log.e(mTag, message, throwable);
    }
}
