/*
 * Stand-in: the licence server behind AlvaZaAuth's natives. It always refuses: no key, secret,
 * setting or date gets past it, and it calls none of AlvaZaAuth's upcalls.
 */
package com.alvaza.base.auth;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlvaZaAuth.class)
public class ShadowAlvaZaAuth {

    @Implementation
    protected static boolean inited() {
        return false;
    }

    @Implementation
    protected static void native_ca(Context context, String alvaza, String appKey, String appSecret, String ext,
                                    String lastSecret, String extraKey, boolean isDebug) {
    }

    @Implementation
    protected static int native_ei(int type) {
        return AlvaZaAuth.AUTH_NONACTIVATED;
    }

    @Implementation
    protected static void native_ce(Context context, String sign) {
    }

    @Implementation
    protected static boolean native_ee() {
        return false;
    }

    @Implementation
    protected static String native_eem() {
        return AlvaZaAuth.AUTH_NONACTIVATED_STR;
    }

    @Implementation
    protected static void native_cr(String raw) {
    }
}
