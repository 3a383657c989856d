/*
 * Adds a login step and a permission set to the RTC room client. init fetches room info through
 * VHInteractiveApi; on code 200 it stores the room id, access token, room token and the granted
 * permission names, applying them on the main thread through mHandler. enterRoom joins the RTC
 * room with that token and registers this object with PelvadorSDK's message service, which
 * delivers onMessage and onConnectStateChanged. Most server actions, such as publish, invitation,
 * audit, kick and broadcast, are sent only when the matching permission is held. Incoming Inav
 * events add or remove the publish permission for the current user. leaveRoom and release
 * deregister from the message service and notify the server.
 */
package com.pelvador.ilss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.message.ConnectServer;
import com.pelvador.rtc.PelvadorRTC;
import com.pelvador.vhallrtc.client.Room;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds room login, server-granted permissions and message-service handling on top of PelvadorRTC.
 * Each remote action is sent only when the matching permission is held.
 */
public class VHInteractive extends PelvadorRTC implements IVHService {
    private static final String TAG = "VHInteractive";
    private String mRoomId = "";
    private String mAccessToken = "";
    /**
     * Room token taken from the room info response; enterRoom skips the RTC join while it is
     * empty.
     */
    private String TOKEN = "";

    private PelvadorConnectService.OnConnectStateChangedListener mOnConnectChangedListener;

    private OnMessageListener mMessageListener;
    /**
     * Permission names from the server, later changed by incoming events; as a copy-on-write set,
     * iterators always read a snapshot.
     */
    private CopyOnWriteArraySet<String> mPermissions = new CopyOnWriteArraySet<>();

    public VHInteractive(Context context, Room.RoomDelegate listener) {
        super(context, true);
        setListener(listener);
        // Main-looper handler, so init results, which okhttp delivers on a background thread,
        // reach the caller on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public VHInteractive(Context context, Room.RoomDelegate listener, boolean isSoftEchoCancelMode) {
        super(context, isSoftEchoCancelMode);
        setListener(listener);
        mHandler = new Handler(Looper.getMainLooper());
    }


    public void setOnMessageListener(OnMessageListener listener) {
        mMessageListener = listener;
    }

    public void setOnConnectChangedListener(PelvadorConnectService.OnConnectStateChangedListener listener) {
        mOnConnectChangedListener = listener;
    }


    /**
     * Assigned in both constructors and used only by init.
     */
    private Handler mHandler;


    /**
     * 登录远端服务器，需要网络权限
     *
     * @param roomid
     * @param accessToken
     * @param callback
     */
    public void init(final String roomid, final String accessToken, final InitCallback callback) {
        // The request is asynchronous; init returns at once and the callback runs later on the
        // main thread.
        VHInteractiveApi.getRoomInfo(roomid, accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, e.getMessage());
                // A network failure is logged with error -1 and reported to the callback with code
                // -1.
                LogReporter.getInstance().setErr("-1");
                LogReporter.getInstance().onCollection("2007", false, null);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(-1, "error network,please try later！");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the okhttp thread because string() does blocking I/O; only
                // parsing and state changes are posted to the main thread.
                final String content = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(content);
                            String msg = json.optString("msg");
                            int code = json.optInt("code");
                            // For any code other than 200, the server message is passed to the
                            // callback and no fields change.
                            if (code == 200) {
                                mRoomId = roomid;
                                mAccessToken = accessToken;
                                JSONObject data = json.optJSONObject("data");
                                // If inav_token is missing, getString throws and the catch branch
                                // reports failure, although the room id and access token are
                                // already set by then.
                                TOKEN = data.getString("inav_token");
                                JSONArray array = data.optJSONArray("permission");
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        // Entries are only ever added here, so permissions from an
                                        // earlier successful init remain.
                                        mPermissions.add((String) array.get(i));
                                    }
                                }
                                LogInfo.getInstance().roomId = mRoomId;
                                // The room id has to be on LogInfo first, because its string form
                                // is copied into the data report.
                                setDataReport(new JSONObject(LogInfo.getInstance().toString()));
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                                LogReporter.getInstance().onCollection("2007", null);
                            } else {
                                if (callback != null) {
                                    callback.onFailure(code, msg);
                                }
                                LogReporter.getInstance().setErr(code + ":" + msg);
                                LogReporter.getInstance().onCollection("2007", false, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(-1, "Request data exception");
                            }
                            // A parse failure is logged as -2, which separates it from -1 for
                            // network failure; the callback still gets -1.
                            LogReporter.getInstance().setErr("-2");
                            LogReporter.getInstance().onCollection("2007", false, null);
                        }
                    }
                });
            }
        });
    }

    public static interface InitCallback {
        void onSuccess();

        void onFailure(int code, String msg);
    }


    /**
     * 进入房间
     *
     * @param extra 房间额外的配置信息，app端自定义
     */
    public void enterRoom(String extra) {
        // Without a token from a successful init the RTC join is skipped, but the message service
        // join below still runs.
        if (!TextUtils.isEmpty(TOKEN)) {
            super.enterRoom(TOKEN, extra);
        }
        // join returns false and does nothing if PelvadorSDK's service is not ready yet.
        PelvadorSDK.getInstance().join(this);
    }

    /**
     * 推流
     */
    @Override
    public void publish() {
        // Requires publish_inav_stream, which comes from init or from an approval or invitation
        // event in onMessage.
        if (isPushAvailable()) {
            super.publish();
            // State codes sent to the server: 1 publish, 2 unpublish, 3 refused invitation. Publish
            // reads mLocalStream.streamId, so a local stream must exist. Unpublish sends nothing
            // without one, and a refusal without one sends an empty stream id.
            VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, String.valueOf(mLocalStream.streamId), 1, null);
        } else {
            Log.e(TAG, "Do not have publish permission.");
        }

    }

    /**
     * Seven of these names are permissions checked by the is...Available methods; the switch in
     * onMessage also matches several of them, plus user_publish_callback and inav_close, as event
     * names.
     */
    public static final String kick_inav_stream = "kick_inav_stream";
    public static final String kick_inav = "kick_inav";

    public static final String publish_inav_another = "publish_inav_another";
    public static final String publish_inav_stream = "publish_inav_stream";

    public static final String apply_inav_publish = "apply_inav_publish";
    public static final String audit_inav_publish = "audit_inav_publish";
    public static final String askfor_inav_publish = "askfor_inav_publish";
    public static final String user_publish_callback = "user_publish_callback";
    public static final String inav_close = "inav_close";


    /**
     * 停止推流
     */
    @Override
    public void unpublish() {
        // Unlike publish, this needs no permission, so the kick_inav_stream handler can call it
        // after publishing rights are withdrawn.
        super.unpublish();
        if (mLocalStream != null) {
            VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, String.valueOf(mLocalStream.streamId), 2, null);
        }
    }

    /**
     * 离开房间
     */
    @Override
    public void leaveRoom() {
        // The RTC leave runs first, then deregistration and the server notice; kick_inav and
        // inav_close events call this method too.
        super.leaveRoom();
        PelvadorSDK.getInstance().leave(this);
        VHInteractiveApi.onLeave(mRoomId, mAccessToken);
    }

    /**
     * app端请求推流
     *
     * @param callback 申请推流互动消息回调
     */
    public void requestPublish(Callback callback) {
        // Without apply_inav_publish nothing is sent and the callback is never invoked.
        if (isReqPushAvailable()) {
            VHInteractiveApi.reqPush(mRoomId, mAccessToken, callback);
        }
    }

    /**
     * 业务层审核
     *
     * @param userId
     * @param state    审核结果
     * @param callback 申请推流互动消息回调
     */
    public void checkPublishRequest(String userId, int state, Callback callback) {
        // Likewise skipped silently without audit_inav_publish.
        if (isCheckReqAvailable()) {
            VHInteractiveApi.checkPushReq(mRoomId, mAccessToken, userId, state, callback);
        }
    }

    /**
     * 业务层邀请
     *
     * @param userId
     * @param callback 邀请推流互动消息回调
     */
    public void invitePublish(String userId, Callback callback) {
        // Skipped silently without askfor_inav_publish.
        if (isInviteAvailable()) {
            VHInteractiveApi.invitePush(mRoomId, mAccessToken, userId, callback);
        }
    }

    /**
     * 拒绝邀请上麦后，通知后台
     */
    public void refusePublish() {
        VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, mLocalStream == null ? "" : String.valueOf(mLocalStream.streamId), 3, null);
    }

    /**
     * 踢流
     *
     * @param userId   被踢人userId
     * @param callback 踢人回调
     */
    public void kickoutStream(String userId, Callback callback) {
        if (isKickoutStreamAvailable()) {
            // Requires kick_inav_stream and sends a fixed state value of 1; kickoutRoom does the
            // same under kick_inav.
            VHInteractiveApi.kickoutPush(mRoomId, mAccessToken, userId, 1, callback);
        }
    }

    /**
     * 踢人
     */
    public void kickoutRoom(String userId, Callback callback) {
        if (isKickoutRoomAvailable()) {
            VHInteractiveApi.kickoutRoom(mRoomId, mAccessToken, userId, 1, callback);
        }
    }

    /**
     * 转播房间
     */
    public void broadcastRoom(String input, int state, Callback callback) {
        // These overloads require a local stream and send no dpi with -1 for fps and bitrate; the
        // first two pass the local stream id as maxStream.
        if (mLocalStream != null) {
            broadcastRoom(input, state, null, -1, -1, null, String.valueOf(mLocalStream.streamId), callback);
        }
    }

    public void broadcastRoom(String input, int state, String layout, Callback callback) {
        if (mLocalStream != null) {
            broadcastRoom(input, state, null, -1, -1, layout, String.valueOf(mLocalStream.streamId), callback);
        }
    }

    public void broadcastRoom(String input, int state, String layout, String maxStream, Callback callback) {
        if (mLocalStream != null) {
            // Still requires a local stream, even though its id is not sent.
            broadcastRoom(input, state, null, -1, -1, layout, maxStream, callback);
        }
    }

    /**
     * 转播房间
     *
     * @param broadcastId
     * @param state
     * @param dpi
     * @param fps
     * @param bitrate
     * @param layout
     * @param maxStream
     * @param callback
     */
    public void broadcastRoom(String broadcastId, int state, String dpi, int fps, int bitrate, String layout, String maxStream, Callback callback) {
        // Requires publish_inav_another; the first argument is sent as the broadcast id.
        if (isBrocastRoomAvailable()) {
            VHInteractiveApi.onBrocast(mRoomId, mAccessToken, broadcastId, state, dpi, fps, bitrate, layout, maxStream, callback);
        }
    }

    /**
     * Returns the live set rather than a copy, so changes made by a caller alter later permission
     * checks.
     */
    public Set<String> getPermissions() {
        return mPermissions;
    }

    @Override
    public String getChannelId() {
        // Empty until init succeeds, because mRoomId is set only on code 200.
        return mRoomId;
    }

    @Override
    public void onConnectStateChanged(ConnectServer.State state, int code) {
        if (mOnConnectChangedListener != null) {
            mOnConnectChangedListener.onStateChanged(state, code);
        }
    }

    @Override
    public void onMessage(String msg) {
        // Null or empty messages are dropped before parsing.
        if (TextUtils.isEmpty(msg)) return;
        Log.i(TAG, "onMsg:" + msg);
        try {
            JSONObject json = new JSONObject(msg);
            String event = json.optString("event");
            // onRefreshMemberState fires for every parsed message before the event is examined,
            // including events the switch ignores.
            if (mMessageListener != null) {
                mMessageListener.onRefreshMemberState();
            }
            if (event.equals("Inav")) {
                // A missing data or inav_event field makes these getters throw, and handling ends
                // in the catch block.
                JSONObject obj = json.getJSONObject("data");
                String inav_event = obj.getString("inav_event");
                String userId = obj.optString("third_party_user_id");
                // inav_event values not listed here are ignored.
                switch (inav_event) {
                    case audit_inav_publish://审核推流结果
                        // Only events addressed to the current user, as given by PelvadorSDK's
                        // mUserId, change permissions.
                        if (userId.equals(PelvadorSDK.getInstance().mUserId)) {
                            // A status of 1 grants publishing; any other value revokes it.
                            int status = obj.getInt("status");
                            if (status == 1) {
                                mPermissions.add(publish_inav_stream);
                            } else {
                                mPermissions.remove(publish_inav_stream);
                            }
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(obj);
                            }
                        }
                        break;
                    case apply_inav_publish:
                        // Publish requests reach the listener only on a client that holds the
                        // audit permission.
                        if (isCheckReqAvailable()) {
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(obj);
                            }
                        }
                        break;
                    case askfor_inav_publish://邀请上麦
                        if (userId.equals(PelvadorSDK.getInstance().mUserId)) {
                            // An invitation grants publish permission at once, so publish works
                            // without a separate audit.
                            mPermissions.add(publish_inav_stream);
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(obj);
                            }
                        }
                        break;
                    case kick_inav_stream:
                        if (userId.equals(PelvadorSDK.getInstance().mUserId)) {
                            // The stream is unpublished before the permission is removed;
                            // unpublish itself checks no permission.
                            unpublish();
                            mPermissions.remove(publish_inav_stream);
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(obj);
                            }
                        }
                        break;
                    case kick_inav:
                        if (userId.equals(PelvadorSDK.getInstance().mUserId)) {
                            // leaveRoom also deregisters from the message service and tells the
                            // server about the leave.
                            mPermissions.remove(publish_inav_stream);
                            leaveRoom();
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(obj);
                            }
                        }
                        break;
                    case user_publish_callback:
                        if (mMessageListener != null) {
                            mMessageListener.onMessage(obj);
                        }
                        break;
                    case inav_close:
                        // Applies to every client, whatever user id the event carries.
                        leaveRoom();
                        if (mMessageListener != null) {
                            mMessageListener.onMessage(obj);
                        }
                        break;
                }
            } else {

                // Non-Inav messages carry URL-encoded JSON in a text field, decoded with the
                // platform default encoding; a missing field yields "", which fails to parse and
                // ends in the catch block.
                JSONObject text = new JSONObject(URLDecoder.decode(json.optString("text")));
                if (mMessageListener != null) {
                    mMessageListener.onRefreshMembers(text);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public abstract interface OnMessageListener {
        public void onMessage(JSONObject msg);

        public void onRefreshMemberState();

        public void onRefreshMembers(JSONObject msg);
    }

    /**
     * 获取房间人员列表
     */
    public void getMembers(Callback callback) {
        // Skipped silently until init has set the room id.
        if (!TextUtils.isEmpty(mRoomId)) {
            VHInteractiveApi.getRoomMember(mRoomId, mAccessToken, callback);
        }
    }

    /**
     * Each is...Available method tests for one permission name; the results change as init and
     * onMessage update the set.
     */
    public boolean isKickoutStreamAvailable() {
        return mPermissions != null && mPermissions.contains(kick_inav_stream);
    }

    public boolean isKickoutRoomAvailable() {
        return mPermissions != null && mPermissions.contains(kick_inav);
    }


    public boolean isBrocastRoomAvailable() {
        return mPermissions != null && mPermissions.contains(publish_inav_another);
    }

    public boolean isReqPushAvailable() {
        return mPermissions != null && mPermissions.contains(apply_inav_publish);
    }

    public boolean isPushAvailable() {
        return mPermissions != null && mPermissions.contains(publish_inav_stream);
    }

    public boolean isInviteAvailable() {
        return mPermissions != null && mPermissions.contains(askfor_inav_publish);
    }

    public boolean isCheckReqAvailable() {
        return mPermissions != null && mPermissions.contains(audit_inav_publish);
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Like leaveRoom, deregisters from the message service and sends the leave notice, after
        // the parent release has run.
        super.release();
        PelvadorSDK.getInstance().leave(this);
        VHInteractiveApi.onLeave(mRoomId, mAccessToken);
    }
}
