/*
 * Fetches one category's item list off the UI thread and reports it through a callback.
 * getSubtitle starts a thread that runs load, then parse, then calls onData, or calls onFailed if
 * either step throws. load sends a POST for HTTP connections and reads other URLs directly. parse
 * checks the status code before it builds StyleInfo objects. No state is shared between calls
 * other than the final fields, so each call works on its own thread.
 */
package com.rd.veuisdk.mvp.model;

import android.content.Context;
import android.util.Log;

import com.alvaza.base.lib.utils.FileUtils;
import com.rd.veuisdk.model.ISortApi;
import com.rd.veuisdk.model.StyleInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the style items of one category from a data URL.
 * <p>
 * An http(s) URL is asked with a form POST of {@code type} and {@code category}; any other URL
 * (e.g. file:) is read as it is. The answer is JSON:
 * {@code {"code":0,"data":[{"id":1,"name":"..","cover":"..","file":".."},...]}}.
 * Callbacks come on a worker thread.
 */
public class SortModel {
    private static final String TAG = "SortModel";
    private final SortAndDataCallBack mCallBack;
    private final String mDataUrl;
    private final String mType;

    /**
     * @param context not used (callers pass null)
     */
    public SortModel(SortAndDataCallBack callBack, Context context, String dataUrl, String type) {
        mCallBack = callBack;
        mDataUrl = dataUrl;
        mType = type;
    }

    /**
     * Loads the items of category sortId: {@link SortAndDataCallBack#onData} or onFailed.
     */
    public void getSubtitle(final String sortId) {
        // Each call gets its own named thread. Any exception from loading or parsing becomes
        // onFailed, and onData is only called with a fully parsed list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<StyleInfo> list;
                try {
                    list = parse(load(sortId));
                } catch (Exception e) {
                    Log.e(TAG, "getSubtitle: " + mDataUrl + " " + e);
                    mCallBack.onFailed();
                    return;
                }
                // Called outside the try, so an exception thrown by onData itself is not turned
                // into an onFailed call.
                mCallBack.onData(list, sortId);
            }
        }, TAG).start();
    }

    private String load(String sortId) throws Exception {
        URLConnection conn = new URL(mDataUrl).openConnection();
        // Connect and read timeouts of 10000 ms each; a timeout throws and ends in onFailed.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // Only HTTP(S) connections get the POST body; file: and other schemes fall through to
        // reading the stream directly.
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // A null type or category is sent as an empty value. For example, type "sub" and
            // sortId "a b" give the body type=sub&category=a+b.
            String body = "type=" + URLEncoder.encode(mType == null ? "" : mType, "UTF-8")
                    + "&category=" + URLEncoder.encode(sortId == null ? "" : sortId, "UTF-8");
            OutputStream out = http.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            // The body stream is closed before getResponseCode, which completes the request and
            // reads the status.
            out.close();
            // Any status other than 200, other 2xx codes included, is treated as a failure.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + http.getResponseCode());
            }
        }
        return FileUtils.readText(conn.getInputStream());
    }

    private static List<StyleInfo> parse(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        // A missing code counts as -1, so both a missing and a non-zero code throw and end in
        // onFailed.
        if (obj.optInt("code", -1) != 0) {
            throw new Exception("code " + obj.optInt("code", -1));
        }
        // getJSONArray throws when data is missing or not an array. An empty array gives an empty
        // list, and onData is still called.
        JSONArray data = obj.getJSONArray("data");
        List<StyleInfo> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            StyleInfo info = new StyleInfo();
            // The opt getters default missing fields: id becomes 0, and name and file become an
            // empty string. The cover field is not read here.
            info.pid = item.optInt("id");
            info.caption = item.optString("name");
            info.url = item.optString("file");
            list.add(info);
        }
        return list;
    }

    /**
     * Of these methods, this class only calls onData and onFailed.
     */
    public interface SortAndDataCallBack {
        void onSuccess(List list);

        void onSort(ArrayList<ISortApi> list);

        void onFailed();

        void onData(List list, String id);
    }
}
