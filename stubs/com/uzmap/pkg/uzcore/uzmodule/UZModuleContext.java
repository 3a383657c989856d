// Stand-in for the APICloud engine's call context: the JSON argument of one script call and its
// callback. A reply reaches the callback on the main thread; success(ret, true) spends the
// callback, so later replies are dropped.
package com.uzmap.pkg.uzcore.uzmodule;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class UZModuleContext {

    public interface Callback {
        void onReply(JSONObject ret);
    }

    private final JSONObject mParam;
    private final Callback mCallback;
    private boolean mSpent;

    public UZModuleContext(JSONObject param, Callback callback) {
        mParam = param;
        mCallback = callback;
    }

    public String optString(String name) {
        return mParam.optString(name);
    }

    public String optString(String name, String fallback) {
        return mParam.optString(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return mParam.optBoolean(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return mParam.optInt(name, fallback);
    }

    public UZModuleContext optJSONContext(String name) {
        JSONObject value = mParam.optJSONObject(name);
        return new UZModuleContext(value == null ? new JSONObject() : value, mCallback);
    }

    public void success(final JSONObject ret, final boolean delete) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mSpent) {
                    mSpent = delete;
                    mCallback.onReply(ret);
                }
            }
        });
    }
}
