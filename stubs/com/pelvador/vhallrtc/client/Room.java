// Stand-in for the RTC engine client's room: local only. Connecting, publishing and unpublishing
// succeed at once and are told to the delegate; no media flows.
package com.pelvador.vhallrtc.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Room {

    public enum VHRoomErrorStatus {
        VHRoomErrorStatusConnectFailed
    }

    public enum VHRoomStatus {
        VHRoomStatusConnected, VHRoomStatusDisconnected
    }

    public interface RoomDelegate {
        void onDidConnect(Room room, JSONObject data);

        void onDidError(Room room, VHRoomErrorStatus status, String msg);

        void onDidPublishStream(Room room, Stream stream);

        void onDidUnPublishStream(Room room, Stream stream);

        void onDidSubscribeStream(Room room, Stream stream);

        void onDidUnSubscribeStream(Room room, Stream stream);

        void onDidChangeStatus(Room room, VHRoomStatus status);

        void onDidAddStream(Room room, Stream stream);

        void onDidRemoveStream(Room room, Stream stream);

        void onDidUpdateOfStream(Stream stream, JSONObject data);

        void onReconnect(int reasonCode, int retryTime);

        void onStreamMixed(JSONObject data);
    }

    public String clientId;
    private final String mToken;
    private final RoomDelegate mDelegate;

    public Room(String token, RoomDelegate delegate) {
        mToken = token;
        mDelegate = delegate;
    }

    public void connect(String extra) {
        clientId = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        try {
            data.put("token", mToken).put("extra", extra);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mDelegate.onDidChangeStatus(this, VHRoomStatus.VHRoomStatusConnected);
        mDelegate.onDidConnect(this, data);
    }

    public void publish(Stream stream) {
        mDelegate.onDidPublishStream(this, stream);
    }

    public void unpublish(Stream stream) {
        mDelegate.onDidUnPublishStream(this, stream);
    }

    public void disconnect() {
        mDelegate.onDidChangeStatus(this, VHRoomStatus.VHRoomStatusDisconnected);
    }
}
