package com.pelvador.ilss;

import com.pelvador.framework.PelvadorSDK;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The room API of the cloud: each call posts the room id, the access token and its own values to
 * PelvadorSDK's API host. A null callback drops the answer.
 */
public class VHInteractiveApi {

    private static final OkHttpClient mClient = new OkHttpClient();

    private static final Callback IGNORE = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) {
            response.close();
        }
    };

    public static void getRoomInfo(String roomId, String accessToken, Callback callback) {
        post("inav/get-room-info", roomId, accessToken, callback);
    }

    public static void onStateChanged(String roomId, String accessToken, String streamId, int state, Callback callback) {
        post("inav/publish-state", roomId, accessToken, callback, "stream_id", streamId, "state", String.valueOf(state));
    }

    public static void onLeave(String roomId, String accessToken) {
        post("inav/leave", roomId, accessToken, null);
    }

    public static void reqPush(String roomId, String accessToken, Callback callback) {
        post("inav/apply", roomId, accessToken, callback);
    }

    public static void checkPushReq(String roomId, String accessToken, String userId, int status, Callback callback) {
        post("inav/audit", roomId, accessToken, callback, "third_party_user_id", userId, "status", String.valueOf(status));
    }

    public static void invitePush(String roomId, String accessToken, String userId, Callback callback) {
        post("inav/invite", roomId, accessToken, callback, "third_party_user_id", userId);
    }

    public static void kickoutPush(String roomId, String accessToken, String userId, int type, Callback callback) {
        post("inav/kick-stream", roomId, accessToken, callback, "third_party_user_id", userId, "type", String.valueOf(type));
    }

    public static void kickoutRoom(String roomId, String accessToken, String userId, int type, Callback callback) {
        post("inav/kick", roomId, accessToken, callback, "third_party_user_id", userId, "type", String.valueOf(type));
    }

    public static void onBrocast(String roomId, String accessToken, String broadcastId, int state, String dpi, int fps,
                                 int bitrate, String layout, String maxStream, Callback callback) {
        post("inav/broadcast", roomId, accessToken, callback, "broadcast_id", broadcastId, "state", String.valueOf(state),
                "dpi", dpi, "fps", String.valueOf(fps), "bitrate", String.valueOf(bitrate), "layout", layout,
                "max_stream", maxStream);
    }

    public static void getRoomMember(String roomId, String accessToken, Callback callback) {
        post("inav/members", roomId, accessToken, callback);
    }

    /**
     * Values that are null are left out.
     */
    private static void post(String path, String roomId, String accessToken, Callback callback, String... pairs) {
        FormBody.Builder form = new FormBody.Builder()
                .add("inav_id", roomId)
                .add("access_token", accessToken);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                form.add(pairs[i], pairs[i + 1]);
            }
        }
        Request request = new Request.Builder()
                .url(PelvadorSDK.getInstance().mAPIHost + path)
                .post(form.build())
                .build();
        mClient.newCall(request).enqueue(callback == null ? IGNORE : callback);
    }
}
