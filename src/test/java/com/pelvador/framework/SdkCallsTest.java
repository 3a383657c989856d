package com.pelvador.framework;

import android.content.Intent;

import com.jaldera.interactive.RoomTest;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.ilss.VHInteractive;
import com.pelvador.logmanager.L;
import com.pelvador.message.ConnectServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's calls for app code, with the host of room1 beside guest 42.
 */
public class SdkCallsTest extends RoomTest {

    private static long count(List<JSONObject> replies, String event, int status) {
        return replies.stream().filter(r -> event.equals(r.optString("event")) && r.optInt("status") == status).count();
    }

    @Test
    public void hostCallsReachTheGuestAndChangeItsPermissions() throws Exception {
        join("guest-token");
        List<JSONObject> guest = replies.get("join");
        VHInteractive host = member("host-token", new ArrayList<>());
        host.kickoutStream("42", null);
        event(guest, "kick_inav_stream", 0);
        member("guest2-token", new ArrayList<>()).refusePublish();
        assertEquals("43", event(guest, "user_publish_callback", 3).getString("third_party_user_id"));
        assertEquals(200, answer(cb -> host.invitePublish("42", cb)).getInt("code"));
        event(guest, "askfor_inav_publish", 0);
        call("publish", "{}");
        event(guest, "user_publish_callback", 1);

        host.kickoutStream("42", null);
        event(guest, "kick_inav_stream", 0);
        event(guest, "user_publish_callback", 2);
        call("publish", "{}");
        Engine.deliver(500);
        assertEquals("kick_inav_stream revokes publishing", 1, count(guest, "user_publish_callback", 1));

        host.checkPublishRequest("42", 1, null);
        event(guest, "audit_inav_publish", 1);
        host.kickoutRoom("42", null);
        event(guest, "kick_inav", 0);
    }

    @Test
    public void gatedCallsWithoutThePermissionSendNothing() throws Exception {
        join("guest-token");
        VHInteractive other = member("guest2-token", new ArrayList<>());
        other.createLocalStream(new JSONObject(), "");
        final List<String> answered = new ArrayList<>();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answered.add(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                answered.add(String.valueOf(response.code()));
            }
        };
        other.checkPublishRequest("42", 1, callback);
        other.invitePublish("42", callback);
        other.kickoutStream("42", callback);
        other.kickoutRoom("42", callback);
        other.broadcastRoom("b1", 1, callback);
        Engine.deliver(500);
        assertEquals(new ArrayList<>(), answered);
        assertEquals(1, replies.get("join").size());
    }

    @Test
    public void broadcastRoomSendsEachForm() throws Exception {
        join("guest-token");
        VHInteractive host = member("host-token", new ArrayList<>());
        String streamId = host.createLocalStream(new JSONObject(), "").streamId;
        JSONObject sent = answer(cb -> host.broadcastRoom("b1", 1, cb)).getJSONObject("data");
        assertEquals("b1", sent.getString("broadcast_id"));
        assertEquals(streamId, sent.getString("max_stream"));
        assertFalse(sent.has("layout"));
        assertEquals("grid", answer(cb -> host.broadcastRoom("b1", 1, "grid", cb)).getJSONObject("data").getString("layout"));
        assertEquals("s9", answer(cb -> host.broadcastRoom("b1", 1, "grid", "s9", cb)).getJSONObject("data").getString("max_stream"));
        sent = answer(cb -> host.broadcastRoom("b1", 0, "720p", 25, 800, "grid", "s9", cb)).getJSONObject("data");
        assertEquals("0", sent.getString("state"));
        assertEquals("720p", sent.getString("dpi"));
        assertEquals("25", sent.getString("fps"));
        assertEquals("800", sent.getString("bitrate"));
    }

    @Test
    public void getMembersAnswersThePresentUsers() throws Exception {
        join("guest-token");
        VHInteractive host = member("host-token", new ArrayList<>());
        assertEquals("[\"42\",\"host\"]", members(host::getMembers));
        call("leave", "{}");
        await(() -> members(host::getMembers).equals("[\"host\"]"));
    }

    @Test
    public void sendMsgReachesTheOtherMembers() throws Exception {
        join("guest-token");
        Intent intent = new Intent().putExtra("third_party_user_id", "host").putExtra("userInfo", "");
        PelvadorConnectService other = Robolectric.buildService(PelvadorConnectService.class, intent).create().get();
        other.onBind(intent);
        final List<String> heard = new ArrayList<>();
        other.join(new IVHService() {
            @Override
            public String getChannelId() {
                return "room1";
            }

            @Override
            public void onConnectStateChanged(ConnectServer.State state, int code) {
            }

            @Override
            public void onMessage(String msg) {
                heard.add(msg);
            }
        });
        await(() -> cloud.channelUsers("room1").contains("host"));
        assertTrue(PelvadorSDK.getInstance().sendMsg("hello"));
        await(() -> heard.contains("hello"));
        other.onDestroy();
    }

    @Test
    public void userIdAndInfoReachTheMessageServer() throws Exception {
        join("guest-token");
        PelvadorSDK sdk = PelvadorSDK.getInstance();
        assertTrue(sdk.isEnable());
        assertFalse(sdk.setUserId(""));
        assertTrue(sdk.setUserId("44"));
        await(() -> cloud.channelUsers("room1").contains("44"));
        assertFalse(sdk.setUserInfo("{\"name\":\"n\"}"));
        assertTrue(sdk.setUserInfo("{\"third_party_user_id\":\"45\"}"));
        await(() -> cloud.channelUsers("room1").contains("45"));
        assertFalse(sdk.updateUserInfo("{\"third_party_user_id\":\"46\"}"));
        assertTrue(sdk.updateUserInfo("{\"third_party_user_id\":\"45\",\"name\":\"n\"}"));
        assertEquals("{\"third_party_user_id\":\"45\",\"name\":\"n\"}", sdk.getmUserInfo());
    }

    @Test
    public void connectionDropReachesTheListener() throws Exception {
        join("guest-token");
        VHInteractive host = member("host-token", new ArrayList<>());
        host.enterRoom("");
        final List<ConnectServer.State> states = new ArrayList<>();
        host.setOnConnectChangedListener((state, code) -> states.add(state));
        cloud.stop();
        await(() -> states.contains(ConnectServer.State.DISCONNECTED));
    }

    @Test
    public void initTakesTheHostAndTheGivenPackageCheck() throws Exception {
        PelvadorSDK sdk = PelvadorSDK.getInstance();
        sdk.setStartService(false);
        try {
            sdk.setPackageCheck("com.example.app", "AB:CD");
            long before = System.currentTimeMillis();
            sdk.init(RuntimeEnvironment.getApplication(), "app1", "", "api.example.test");
            assertEquals("https://api.example.test/sdk/", sdk.mAPIHost);
            assertTrue(Long.parseLong(sdk.mUserId) >= before);
            assertEquals("8f21e325dc51828c", sdk.packageCheck);
        } finally {
            sdk.setStartService(true);
            sdk.setPackageCheck(null, null);
        }
    }

    @Test
    public void destoryUnbindsTheService() throws Exception {
        join("guest-token");
        assertTrue(PelvadorSDK.getInstance().isEnable());
        PelvadorSDK.getInstance().destory();
        assertFalse(PelvadorSDK.getInstance().isEnable());
        PelvadorSDK.getInstance().destory();
        await(() -> cloud.channelUsers("room1").isEmpty());
    }

    @Test
    public void logLevelAndBizShapeTheReport() {
        PelvadorSDK sdk = PelvadorSDK.getInstance();
        sdk.setBiz("02", "b7", "x", "y");
        sdk.setUserId("");
        assertTrue(logged("LogReporter", "\"biz_id\":\"b7\""));
        ShadowLog.clear();
        sdk.setLogLevel(L.LogLevel.ERROR);
        try {
            sdk.setUserId("");
            assertNull(ShadowLog.getLogsForTag("LogReporter").isEmpty() ? null : "logged");
        } finally {
            sdk.setLogLevel(L.LogLevel.INFO);
        }
    }
}
