package com.pelvador.logmanager;

import android.content.Context;

import org.json.JSONObject;

/**
 * Collects the SDK's events: each one is written through L with its key, its result, the last
 * error set and LogInfo's JSON.
 */
public class LogReporter {

    private static final String TAG = "LogReporter";
    private static LogReporter mInstance = null;

    private String mHead = "";
    private String mErr = "";

    public static LogReporter getInstance() {
        if (mInstance == null) {
            mInstance = new LogReporter();
        }
        return mInstance;
    }

    public void init(Context context, String logHost, String version, int platform, String appId, String userId) {
        mHead = "v=" + version + " pf=" + platform + " app=" + appId + " uid=" + userId;
    }

    /**
     * Sets the error that the next event carries.
     */
    public void setErr(String err) {
        mErr = err;
    }

    public void onCollection(String key, JSONObject extra) {
        onCollection(key, true, extra);
    }

    public void onCollection(String key, boolean result, JSONObject extra) {
        L.i(TAG, mHead + " key=" + key + " result=" + result + " err=" + mErr
                + " info=" + LogInfo.getInstance() + (extra == null ? "" : " extra=" + extra));
        mErr = "";
    }
}
