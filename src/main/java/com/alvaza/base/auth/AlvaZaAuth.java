/*
 * Stores the license parameters an app supplies and passes them, with a signed token, to native
 * code that decides which feature groups are enabled. init must run first. It keeps the context
 * and keys in static fields, reads any previously saved secret from the "data" preferences, and
 * calls native_ca. The enable methods ask native_ei for a type number and call init again with the
 * stored parameters whenever the answer is not AUTH_OK. A separate path keeps the last live ID in
 * the same preferences and ends a stored one before a new request.
 */
package com.alvaza.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.net.SHA1;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * <pre>
 *  AlvaZa AuthClient class
 * </pre>
 */
public final class AlvaZaAuth {
    /**
     * 未授权
     */
    public static final int AUTH_NONACTIVATED = -1;
    /**
     * 授权成功
     */
    public static final int AUTH_OK = 0;
    /**
     * 授权过期
     */
    public static final int AUTH_EXPIRED = 1;

    public static final String AUTH_NONACTIVATED_STR = "This feature is not yet available!";
    public static final String AUTH_EXPIRED_STR = "This feature has expired, please contact us!";

    /**
     * Set to true only when both a context and a non-empty key reached init; while it is false,
     * checkEnabled returns AUTH_EXPIRED without asking native code.
     */
    private static boolean initialized = false;
    private static Context appContext;
    private static String appKey;
    private static String appSecret;
    private static String extraKey;

    public native static boolean inited();

    // Runs init again with the last parameters
    private static void reinit() {
        // If no context was ever stored, init logs and returns at its first check.
        init(appContext, appKey, appSecret, extraKey);
    }

    /**
     * <p>
     * init authentication
     *
     * @param context application.context
     * @param appKey  app key
     */
    public static void init(Context context, String appKey, String appSecret) {
        init(context, appKey, appSecret, null);
    }

    /**
     * <p>
     * init authentication,is need for all functions' use
     *
     * @param context  application.context
     * @param appKey   app key
     * @param extraKey extra key
     */
    public static void init(Context context, String appKey, String appSecret, String extraKey) {
        if (context == null) {
            Log.e("AlvaZaAuth", "Context invalid.");
            initialized = false;
            return;
        }
        // Stored before the key check, so preference access still works after an empty key is
        // rejected.
        appContext = context.getApplicationContext();

        if (TextUtils.isEmpty(appKey)) {
            Log.e("AlvaZaAuth", "App key invalid.");
            // native_ca is still called on this path, with nulls for everything except the debug
            // flag.
            native_ca(null, null, null, null, null, null, null, LogUtil.isDebug());
            initialized = false;
            return;
        }
        initialized = true;
        AlvaZaAuth.appKey = appKey;
        AlvaZaAuth.appSecret = appSecret;
        AlvaZaAuth.extraKey = extraKey;

        String localSecret = appSecret;
        String sign = null;
        String savedSecret = null;

        // Without a secret, sign and savedSecret stay null, and native_ca receives the secret as
        // given.
        if (!TextUtils.isEmpty(appSecret)) {
            savedSecret = getSavedAppSecret();
            if (TextUtils.isEmpty(savedSecret)) {
                savedSecret = appSecret;
                AlvaZaAuth.appSecret = appSecret;
            }
            // Secrets longer than 32 characters are cut to their first 32 for signing and for
            // native_ca, while the static field keeps the full value.
            if (appSecret.length() > 32) {
                localSecret = appSecret.substring(0, 32);
            }
            sign = buildSign(appKey, localSecret);
        }

        String alvazaDir = getAlvazaDir();
        native_ca(appContext, alvazaDir, appKey, localSecret, sign, savedSecret, extraKey, LogUtil.isDebug());
    }

    /**
     * The timestamp is in whole Unix seconds, and the signature is the SHA-1 of secret, nonce and
     * timestamp concatenated, so the token changes each second.
     */
    private static String buildSign(String appKey, String appSecret) {
        String nonce = "1234566";
        String timeStamp = Long.toString(System.currentTimeMillis() / 1000);
        String signature = SHA1.toSHA1(appSecret + nonce + timeStamp);

        return "Appkey:" + appKey + "_Nonce:" + nonce + "_Timestamp:"
                + timeStamp + "_Signature:" + signature;
    }

    private static void saveData(String appSecret) {

        // Updates the in-memory secret as well as the stored copy; apply writes the preference
        // asynchronously.
        AlvaZaAuth.appSecret = appSecret;

        SharedPreferences preferences = appContext.getSharedPreferences("data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("appSecret", appSecret);
        editor.apply();
    }

    private static String getSavedAppSecret() {
        SharedPreferences preferences = appContext.getSharedPreferences("data", 0);
        // Returns an empty string when nothing is stored, which init's emptiness check treats as
        // absent.
        return preferences.getString("appSecret", "");
    }

    /**
     * 上次直播的ID
     */
    private static String getSavedLiveId() {
        SharedPreferences preferences = appContext.getSharedPreferences("data", 0);
        return preferences.getString("lastLiveId", "");
    }

    private static void saveLiveId(String liveId) {
        // Does nothing when init never stored a context.
        if (appContext != null) {
            SharedPreferences preferences = appContext.getSharedPreferences("data", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("lastLiveId", liveId);
            editor.apply();
        }
    }


    /**
     * 协助VECore check keys
     */
    public static void checkExport() {
        // Returns silently until init has stored a context, key and secret; keys containing '-'
        // are also skipped.
        if (appContext == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            return;
        }
        if (appKey.contains("-")) return;

        String localSecret = appSecret;
        if (appSecret.length() > 32) {
            localSecret = appSecret.substring(0, 32);
        }
        String sign = buildSign(appKey, localSecret);
        native_ce(appContext, sign);
    }

    /**
     * 返回导出是否可用
     */
    public static boolean exportEnable() {
        return native_ee();
    }

    /**
     * 导出失败的原因
     */
    public static String exportFailedMsg() {
        return native_eem();
    }

    /**
     * 检测提交的key的类型是否允许执行
     */
    private static int checkEnabled(int type) {
        // Type numbers used by the public methods are: 0 live base, 1 live yun, 2 yun yun, 3
        // editor base, 4 editor adv, 5 screen base, 6 screen adv and 7 editor lite.
        if (initialized) {
            int ret = native_ei(type);
            return ret;
        } else {
            Log.e("AlvaZaAuth", "Initialize failed, context or appkey invalid");
            return AUTH_EXPIRED;
        }
    }


    /**
     * A non-OK result triggers reinit, but the value returned is the one from before reinit, so
     * the caller must check again to see any change.
     */
    public static int enableLiveBase() {
        int ret = checkEnabled(0);
        if (ret != AUTH_OK) {
            reinit();
        }
        return ret;
    }

    public static int enableLiveYun() {
        int ret = checkEnabled(1);
        if (ret != AUTH_OK) {
            reinit();
        }
        return ret;
    }

    public static int enableYunYun() {
        int ret = checkEnabled(2);
        if (ret != AUTH_OK) {
            reinit();
        }
        return ret;
    }

    public static int enableEditorBase() {
        int ret = checkEnabled(3);
        if (ret != AUTH_OK) {
            reinit();
        }
        return ret;
    }

    public static int enableEditorAdv() {
        int ret = checkEnabled(4);
        if (ret != AUTH_OK) {
            reinit();
        }
        return ret;
    }

    public static int enableEditorLite() {
        int ret = checkEnabled(7);
        if (ret != AUTH_OK) {
            reinit();
        }
        return ret;
    }

    /**
     * 录屏--Base
     */
    public static int enableScreenBase() {
        int ret = checkEnabled(5);
        if (ret != AUTH_OK) {
            reinit();
        }
        return ret;
    }

    /**
     * 录屏--Adv
     */
    public static int enableScreenAdv() {
        int ret = checkEnabled(6);
        if (ret != AUTH_OK) {
            reinit();
        }
        return ret;
    }


    /**
     * When a live ID is stored, it is ended first and native_cr runs 500 ms later through a
     * Handler bound to the calling thread's Looper; otherwise native_cr runs at once.
     */
    public static void getUidRtmp(final String rtmpUid) {
        String liveId = getSavedLiveId();
        if (!TextUtils.isEmpty(liveId)) {//结束上次直播后延迟请求
            LiveUtils.setLiveEnd(liveId);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    native_cr(rtmpUid);
                }
            }, 500);
        } else native_cr(rtmpUid);


    }


    /**
     * An empty string is ignored. Code 200 saves data.liveid, or an empty string if it is missing.
     * Any other code ends and forgets a stored ID. Malformed JSON is printed and ignored.
     */
    private static void getJniRtmp(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject object = new JSONObject(str);
                int code = object.getInt("code");
                if (code == 200) {
                    JSONObject objData = object.getJSONObject("data");
                    String liveId = objData.optString("liveid", "");
                    saveLiveId(liveId);
                } else {
                    String lastLiveId = getSavedLiveId();
                    if (!TextUtils.isEmpty(lastLiveId)) {
                        LiveUtils.setLiveEnd(lastLiveId);
                        saveLiveId("");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public static void clear() {
        // Forgets the stored live ID without ending it through LiveUtils.
        saveLiveId("");
    }

    private static String getAlvazaDir() {
        // getDir creates the private "alvaza" directory if it does not exist yet.
        File alvazaDir = appContext.getDir("alvaza", Context.MODE_PRIVATE);
        return alvazaDir.toString();
    }

    private native static void native_ce(Context context, String sign);

    private native static boolean native_ee();

    private native static int native_ei(int type);

    private native static void native_ca(Context context, String alvaza, String appKey, String appSecret, String ext, String lastSecret, String extraKey, boolean isDebug);

    private native static void native_cr(String raw);

    private native static String native_eem();
}
