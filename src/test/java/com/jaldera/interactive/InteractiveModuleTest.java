package com.jaldera.interactive;

import android.view.View;
import android.widget.RelativeLayout;

import com.pelvador.ilss.VHInteractiveApi;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The script calls of InteractiveModule against the cloud stand-in.
 */
public class InteractiveModuleTest extends RoomTest {

    private static final String VIEW = "{\"loadview\":true,\"view\":{\"width\":320,\"hegith\":240,\"left\":10,\"top\":20}}";

    private View renderView() {
        for (int i = 0; i < engine.window.getChildCount(); i++) {
            if (engine.window.getChildAt(i) instanceof VHRenderView) {
                return engine.window.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void joinEntersTheRoomAndItsChannel() throws Exception {
        JSONObject reply = join("guest-token");
        assertEquals("初始化完成", reply.getString("success"));
        assertEquals("init", reply.getString("event"));
        assertEquals(200, reply.getInt("code"));
        assertTrue(logged("RoomListener", "onDidConnect"));
        // the channel hears the host come in
        VHInteractiveApi.getRoomInfo("room1", "host-token", null);
        await(() -> logged("MessageListener : ", "online:2"));
    }

    @Test
    public void joinWithARefusedTokenRepliesTheCloudsMessage() throws Exception {
        JSONObject reply = join("no-such-token");
        assertEquals(500, reply.getInt("code"));
        assertEquals("access_token is not valid for this room", reply.getString("success"));
        assertFalse(reply.has("event"));
    }

    @Test
    public void auditGrantsAndRevokesPublishing() throws Exception {
        join("guest-token");
        List<JSONObject> messages = replies.get("join");
        audit(1);
        JSONObject granted = event(messages, "audit_inav_publish", 1);
        assertEquals("42", granted.getString("third_party_user_id"));
        assertEquals(200, granted.getInt("code"));
        assertEquals("audit_inav_publish", granted.getJSONObject("data").getString("inav_event"));
        audit(2);
        event(messages, "audit_inav_publish", 2);
        call("publish", "{}");
        Engine.deliver(500);
        assertNull(find(messages, "user_publish_callback", 1));
    }

    @Test
    public void kickAndCloseLeaveTheRoom() throws Exception {
        join("guest-token");
        List<JSONObject> messages = replies.get("join");
        VHInteractiveApi.kickoutRoom("room1", "host-token", "42", 1, null);
        event(messages, "kick_inav", 0);
        audit(1);
        Engine.deliver(500);
        assertNull("the channel is left", find(messages, "audit_inav_publish", 1));

        join("guest-token");
        answer(cb -> VHInteractiveApi.getRoomInfo("room1", "host-token", cb));
        answer(this::cloudClose);
        event(messages, "inav_close", 0);
        await(() -> members().equals("[\"host\"]"));
    }

    /** The app's own back end closes room1. */
    private void cloudClose(Callback cb) {
        new OkHttpClient().newCall(new Request.Builder().url(cloud.apiHost() + "inav/close")
                .post(new FormBody.Builder().add("inav_id", "room1").build()).build()).enqueue(cb);
    }

    private static String members() {
        return members(cb -> VHInteractiveApi.getRoomMember("room1", "host-token", cb));
    }

    /** Joins as 42, granted publishing by the host; the join callback's messages. */
    private List<JSONObject> joinGranted() throws Exception {
        join("guest-token");
        audit(1);
        event(replies.get("join"), "audit_inav_publish", 1);
        return replies.get("join");
    }

    @Test
    public void publishPlacesTheViewAndTellsTheRoom() throws Exception {
        List<JSONObject> messages = joinGranted();
        String streamId = call("publish", VIEW).get(0).getString("streamId");
        assertEquals(streamId, event(messages, "user_publish_callback", 1).getJSONObject("data").getString("stream_id"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) renderView().getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(240, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
    }

    @Test
    public void unpublishsTellsTheRoomAndRemovesTheView() throws Exception {
        List<JSONObject> messages = joinGranted();
        call("publish", VIEW);
        call("unpublishs", "{}");
        event(messages, "user_publish_callback", 2);
        assertNull(renderView());
    }

    @Test
    public void pushavailableAsksTheAuditors() throws Exception {
        join("guest-token");
        List<JSONObject> heard = new ArrayList<>();
        member("host-token", heard).enterRoom("");
        List<JSONObject> reply = call("pushavailable", "{}");
        await(() -> !reply.isEmpty());
        assertEquals(200, reply.get(0).getInt("code"));
        assertEquals("42", event(heard, "apply_inav_publish", 0).getString("third_party_user_id"));
        cloud.stop();
        call("pushavailable", "{}");
        await(() -> reply.size() == 2);
        assertEquals(500, reply.get(1).getInt("code"));
    }

    @Test
    public void refusepublishTellsTheRoom() throws Exception {
        join("guest-token");
        assertTrue(call("refusepublish", "{}").get(0).getBoolean("ok"));
        event(replies.get("join"), "user_publish_callback", 3);
    }

    @Test
    public void leaveDropsTheMember() throws Exception {
        join("guest-token");
        assertEquals("[\"42\"]", members());
        call("publish", VIEW);
        assertTrue(call("leave", "{}").get(0).getBoolean("ok"));
        assertNull(renderView());
        await(() -> members().equals("[]"));
    }

    private Stream localStream() throws Exception {
        call("refusepublish", "{}");
        Field field = InteractiveModule.class.getDeclaredField("localStream");
        field.setAccessible(true);
        return (Stream) field.get(engine.module);
    }

    @Test
    public void switchcameraSwitchesTheCamera() throws Exception {
        join("guest-token");
        Stream stream = localStream();
        boolean front = stream.frontCamera;
        call("switchcamera", "{}");
        assertEquals(!front, stream.frontCamera);
    }

    @Test
    public void muteaudioAndUnmuteaudio() throws Exception {
        join("guest-token");
        localStream();
        JSONObject muted = call("muteaudio", "{}").get(0);
        assertFalse(muted.getBoolean("has"));
        assertTrue(muted.getBoolean("hasdata"));
        assertTrue(call("unmuteaudio", "{}").get(0).getBoolean("has"));
    }

    @Test
    public void mutevideoAndUnmutevideo() throws Exception {
        join("guest-token");
        Stream stream = localStream();
        assertFalse(call("mutevideo", "{}").get(0).getBoolean("has"));
        assertTrue(stream.hasAudio());
        assertTrue(call("unmutevideo", "{}").get(0).getBoolean("has"));
    }
}
