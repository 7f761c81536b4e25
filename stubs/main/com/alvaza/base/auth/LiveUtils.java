/*
 * Stand-in: the client of the licence server's live-stream usage service, which cannot be had
 * here. It reports nothing.
 */
package com.alvaza.base.auth;

import android.content.Context;

public class LiveUtils {

    public static void initApp(Context context, String key, String secret) {
    }

    public static void setLiveEnd(String liveId) {
    }
}
