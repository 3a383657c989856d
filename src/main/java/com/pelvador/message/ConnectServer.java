package com.pelvador.message;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.logmanager.L;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The client of the message server: one WebSocket per user, at PelvadorSDK's API host with http
 * turned into ws. Frames sent are JSON with a "type" (user, join, leave, msg); frames received
 * carry a channel and the message for it. Frames sent before the socket opens wait for it.
 */
public class ConnectServer extends WebSocketListener {

    private static final String TAG = "ConnectServer";

    public enum State {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    private final PelvadorConnectService mService;
    private WebSocket mSocket;

    public ConnectServer(PelvadorConnectService service) {
        mService = service;
    }

    public void connect(String userId, String userInfo) {
        String url = PelvadorSDK.getInstance().mAPIHost.replaceFirst("^http", "ws") + "msg";
        mSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
        mService.onStateChanged(State.CONNECTING, 0);
        setUser(userId, userInfo);
    }

    public void setUser(String userId, String userInfo) {
        send("user", "third_party_user_id", userId, "userInfo", userInfo);
    }

    public void join(String channel) {
        send("join", "channel", channel);
    }

    public void leave(String channel) {
        send("leave", "channel", channel);
    }

    public void sendMsg(String text) {
        send("msg", "text", text);
    }

    public void close() {
        mSocket.close(1000, null);
    }

    private void send(String type, String... pairs) {
        try {
            JSONObject frame = new JSONObject().put("type", type);
            for (int i = 0; i < pairs.length; i += 2) {
                frame.put(pairs[i], pairs[i + 1]);
            }
            mSocket.send(frame.toString());
        } catch (JSONException e) {
            L.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        mService.onStateChanged(State.CONNECTED, response.code());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject frame = new JSONObject(text);
            mService.onChannelMessage(frame.getString("channel"), frame.getString("msg"));
        } catch (JSONException e) {
            L.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(code, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        mService.onStateChanged(State.DISCONNECTED, code);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        L.e(TAG, String.valueOf(t));
        mService.onStateChanged(State.DISCONNECTED, -1);
    }
}
