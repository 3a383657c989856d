package com.pelvador.framework.connect;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.logmanager.L;
import com.pelvador.message.ConnectServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message service, bound by PelvadorSDK in this process. It holds the user's connection to the
 * message server and the services joined on its channels, and hands each of them, on the main
 * thread, the messages of its channel and every change of the connection's state.
 */
public class PelvadorConnectService extends Service {

    private static final String TAG = "PelvadorConnectService";

    private final ConnectBinder mBinder = new ConnectBinder();
    private final CopyOnWriteArrayList<IVHService> mServices = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ConnectServer mServer;
    private String mUserId = "";
    private String mUserInfo = "";

    public interface OnConnectStateChangedListener {
        void onStateChanged(ConnectServer.State state, int code);
    }

    public class ConnectBinder extends Binder {
        public PelvadorConnectService getService() {
            return PelvadorConnectService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        mUserId = intent.getStringExtra("third_party_user_id");
        mUserInfo = intent.getStringExtra("userInfo");
        mServer = new ConnectServer(this);
        mServer.connect(mUserId, mUserInfo);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mServer != null) {
            mServer.close();
            mServer = null;
        }
        super.onDestroy();
    }

    public boolean isInited() {
        return mServer != null && !TextUtils.isEmpty(mUserId);
    }

    public void join(IVHService service) {
        mServices.addIfAbsent(service);
        mServer.join(service.getChannelId());
    }

    /**
     * The channel is left once no joined service is on it.
     */
    public void leave(IVHService service) {
        if (mServices.remove(service)) {
            for (IVHService other : mServices) {
                if (other.getChannelId().equals(service.getChannelId())) {
                    return;
                }
            }
            mServer.leave(service.getChannelId());
        }
    }

    public void setUserId(String userId) {
        mUserId = userId;
        mServer.setUser(mUserId, mUserInfo);
    }

    public void setUserInfo(String userInfo) {
        mUserInfo = userInfo;
        try {
            mUserId = new JSONObject(userInfo).optString("third_party_user_id", mUserId);
        } catch (JSONException e) {
            L.e(TAG, e.getMessage());
        }
        mServer.setUser(mUserId, mUserInfo);
    }

    /**
     * Sends the text to the other members of the joined channels.
     */
    public void disPatchMsg(String msg) {
        mServer.sendMsg(msg);
    }

    public void onStateChanged(final ConnectServer.State state, final int code) {
        L.i(TAG, "state " + state + " " + code);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IVHService service : mServices) {
                    service.onConnectStateChanged(state, code);
                }
            }
        });
    }

    public void onChannelMessage(final String channel, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IVHService service : mServices) {
                    if (channel.equals(service.getChannelId())) {
                        service.onMessage(msg);
                    }
                }
            }
        });
    }
}
