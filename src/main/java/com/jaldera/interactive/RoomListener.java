/*
 * Implements the room delegate that InteractiveModule passes to VHInteractive, receiving
 * connection, error, stream, status, reconnect and mixing events. Every callback here only writes
 * a log line; none replies to the script through the stored context.
 */
package com.jaldera.interactive;

import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import org.json.JSONObject;

public class RoomListener implements Room.RoomDelegate {
    private static final String TAG = "RoomListener";
    /**
     * Holds the context given by InteractiveModule, which is the join call's context.
     */
    private UZModuleContext context = null;

    public RoomListener(UZModuleContext cont) {
        this.context = cont;
    }

    @Override
    public void onDidConnect(Room room, JSONObject data) {//进入房间成功
        // Logs the room's client id on connecting; the data object is not read.
        Log.i(TAG, "onDidConnect 进入房间 " + room.clientId);
    }

    @Override
    public void onDidError(Room room, Room.VHRoomErrorStatus vhRoomErrorStatus, String s) {
        // Only a fixed text is logged; the error status and message are not.
        Log.i(TAG, "onDidError 进入房间失败");
    }

        /*
         *流事件
         */

    @Override
    public void onDidPublishStream(Room room, Stream stream) {
        Log.i(TAG, "onDidPublishStream 上麦成功");
    }

    @Override
    public void onDidUnPublishStream(Room room, Stream stream) {
        Log.i(TAG, "onDidUnPublishStream 下麦成功");
    }

    @Override
    public void onDidSubscribeStream(Room room, Stream stream) {
        Log.i(TAG, "onDidSubscribeStream 订阅其他流");
    }

    @Override
    public void onDidUnSubscribeStream(Room room, Stream stream) {
        Log.i(TAG, "onDidUnSubscribeStream 取消订阅");
    }

    @Override
    public void onDidChangeStatus(Room room, Room.VHRoomStatus vhRoomStatus) {
        Log.i(TAG, "onDidChangeStatus 状态改变");
    }

    @Override
    public void onDidAddStream(Room room, Stream stream) {
        Log.i(TAG, "onDidAddStream 有流加入");
    }

    @Override
    public void onDidRemoveStream(Room room, Stream stream) {
        Log.i(TAG, "onDidRemoveStream 有流退出");
    }

    @Override
    public void onDidUpdateOfStream(Stream stream, JSONObject jsonObject) {
        Log.i(TAG, "onDidUpdateOfStream 流状态更新，音视频开关信息反馈");
    }

        /*
         *重连通知
         */
    @Override
    public void onReconnect(int reasonCode, int retrytime) {
        // The reason code and retry time are not logged.
        Log.i(TAG, "onReconnect 重连");
    }


    /*
     *混流消息回调
     */
    @Override
    public void onStreamMixed(JSONObject jsonObject) {
        // Logs the full mixing payload as a JSON string.
        Log.i(TAG, "onStreamMixed " + jsonObject.toString());
    }

}
