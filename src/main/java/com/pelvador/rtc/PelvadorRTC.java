package com.pelvador.rtc;

import android.content.Context;

import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import org.json.JSONObject;

/**
 * The RTC layer: one room at a time and the local stream published into it.
 */
public class PelvadorRTC {

    protected boolean mSoftEchoCancel;
    protected Stream mLocalStream;
    protected Room mRoom;
    protected JSONObject mDataReport;
    private Room.RoomDelegate mListener;

    public PelvadorRTC(Context context, boolean softEchoCancel) {
        mSoftEchoCancel = softEchoCancel;
    }

    public void setListener(Room.RoomDelegate listener) {
        mListener = listener;
    }

    /**
     * Connects to the room that the token grants; the listener hears the room's events.
     */
    public void enterRoom(String token, String extra) {
        mRoom = new Room(token, mListener);
        mRoom.connect(extra);
    }

    public Stream createLocalStream(JSONObject option, String attr) {
        mLocalStream = new Stream(option, attr, mSoftEchoCancel);
        return mLocalStream;
    }

    public void publish() {
        if (mRoom != null && mLocalStream != null) {
            mRoom.publish(mLocalStream);
        }
    }

    public void unpublish() {
        if (mRoom != null && mLocalStream != null) {
            mRoom.unpublish(mLocalStream);
        }
    }

    public void leaveRoom() {
        disconnect();
    }

    /**
     * Leaves the room and disposes the local stream.
     */
    public void release() {
        disconnect();
        if (mLocalStream != null) {
            mLocalStream.dispose();
        }
    }

    private void disconnect() {
        if (mRoom != null) {
            mRoom.disconnect();
            mRoom = null;
        }
    }

    /**
     * Keeps the information reported with the room's data.
     */
    public void setDataReport(JSONObject data) {
        mDataReport = data;
    }
}
