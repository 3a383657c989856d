// Stand-in for the cloud: the room API that VHInteractiveApi calls and the message server that
// ConnectServer connects to, on one loopback port (OkHttp's mockwebserver does the HTTP and
// WebSocket work). Rooms, access tokens, their users and permissions come from a rooms file;
// it keeps each room's present members and broadcast, and sends each room the messages its
// calls cause. "close" is the app's own back end closing a room.
// Start: Cloud PORT ROOMS_FILE
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class Cloud extends Dispatcher {

    private final JSONObject mRooms;
    private final MockWebServer mServer = new MockWebServer();
    private final Map<String, Set<String>> mPresent = new HashMap<>();
    private final Map<String, JSONObject> mBroadcasts = new HashMap<>();
    /** Each open message connection with its user id and channels. */
    private final Map<WebSocket, Set<String>> mChannels = new HashMap<>();
    private final Map<WebSocket, String> mUsers = new HashMap<>();

    public Cloud(String roomsFile, int port) throws IOException, JSONException {
        mRooms = new JSONObject(new String(Files.readAllBytes(Paths.get(roomsFile)), StandardCharsets.UTF_8));
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The API host that PelvadorSDK.mAPIHost is set to. */
    public String apiHost() {
        return "http://127.0.0.1:" + mServer.getPort() + "/sdk/";
    }

    /** The users whose message connections are on the channel. */
    public synchronized Set<String> channelUsers(String channel) {
        Set<String> users = new HashSet<>();
        for (Map.Entry<WebSocket, Set<String>> connection : mChannels.entrySet()) {
            if (connection.getValue().contains(channel)) {
                users.add(mUsers.get(connection.getKey()));
            }
        }
        return users;
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    public static void main(String[] args) throws Exception {
        Cloud cloud = new Cloud(args[1], Integer.parseInt(args[0]));
        System.out.println("cloud at " + cloud.apiHost());
        Thread.currentThread().join();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        List<String> path = request.getRequestUrl().pathSegments();
        String call = path.get(path.size() - 1);
        try {
            if (call.equals("msg")) {
                return new MockResponse().withWebSocketUpgrade(new Connection());
            }
            HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
            String room = form.queryParameter("inav_id");
            System.out.println("cloud: " + call + " " + room);
            if (call.equals("close")) {
                send(room, inav("inav_close", ""));
                return answer(200, "success", null);
            }
            JSONObject grant = mRooms.has(room) ? mRooms.getJSONObject(room).optJSONObject(form.queryParameter("access_token")) : null;
            if (grant == null) {
                return answer(401, "access_token is not valid for this room", null);
            }
            String user = grant.getString("user");
            String target = form.queryParameter("third_party_user_id");
            switch (call) {
                case "get-room-info":
                    present(room, user, true);
                    return answer(200, "success", new JSONObject().put("inav_token", UUID.randomUUID().toString())
                            .put("permission", grant.getJSONArray("permission")));
                case "leave":
                    present(room, user, false);
                    break;
                case "members":
                    return answer(200, "success", new JSONObject().put("members", new JSONArray(mPresent.get(room))));
                case "apply":
                    send(room, inav("apply_inav_publish", user));
                    break;
                case "audit":
                    send(room, inav("audit_inav_publish", target).put("status", Integer.parseInt(form.queryParameter("status"))));
                    break;
                case "invite":
                    send(room, inav("askfor_inav_publish", target));
                    break;
                case "kick-stream":
                    send(room, inav("kick_inav_stream", target));
                    break;
                case "kick":
                    send(room, inav("kick_inav", target));
                    present(room, target, false);
                    break;
                case "publish-state":
                    send(room, inav("user_publish_callback", user).put("status", Integer.parseInt(form.queryParameter("state")))
                            .put("stream_id", form.queryParameter("stream_id")));
                    break;
                case "broadcast":
                    JSONObject broadcast = new JSONObject();
                    for (String name : form.queryParameterNames()) {
                        broadcast.put(name, form.queryParameter(name));
                    }
                    broadcast.remove("access_token");
                    mBroadcasts.put(room, broadcast);
                    return answer(200, "success", broadcast);
                default:
                    return answer(404, "no such call: " + call, null);
            }
            return answer(200, "success", null);
        } catch (JSONException | RuntimeException e) {
            return answer(400, String.valueOf(e), null);
        }
    }

    private static MockResponse answer(int code, String msg, JSONObject data) {
        try {
            return new MockResponse().setBody(new JSONObject().put("code", code).put("msg", msg).putOpt("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject inav(String event, String user) throws JSONException {
        return new JSONObject().put("inav_event", event).put("third_party_user_id", user);
    }

    /** A user comes into or leaves a room; the room hears the count when it changes. */
    private void present(String room, String user, boolean here) throws JSONException {
        Set<String> members = mPresent.computeIfAbsent(room, k -> new LinkedHashSet<>());
        if (here ? members.add(user) : members.remove(user)) {
            String text = new JSONObject().put("user_online_num", members.size()).put("third_party_user_id", user)
                    .put("type", here ? "join" : "leave").toString();
            relay(room, new JSONObject().put("event", "online").put("text", URLEncoder.encode(text, StandardCharsets.UTF_8)).toString(), null);
        }
    }

    private void send(String room, JSONObject data) throws JSONException {
        relay(room, new JSONObject().put("event", "Inav").put("data", data).toString(), null);
    }

    /** Sends msg to each connection on the channel but the sender's. */
    private void relay(String channel, String msg, WebSocket sender) throws JSONException {
        String frame = new JSONObject().put("channel", channel).put("msg", msg).toString();
        for (Map.Entry<WebSocket, Set<String>> connection : mChannels.entrySet()) {
            if (connection.getKey() != sender && connection.getValue().contains(channel)) {
                connection.getKey().send(frame);
            }
        }
    }

    /** One user's message connection. */
    private class Connection extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (Cloud.this) {
                mChannels.put(webSocket, new HashSet<>());
                mUsers.put(webSocket, "");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (Cloud.this) {
                try {
                    JSONObject frame = new JSONObject(text);
                    Set<String> channels = mChannels.get(webSocket);
                    switch (frame.getString("type")) {
                        case "user":
                            mUsers.put(webSocket, frame.getString("third_party_user_id"));
                            break;
                        case "join":
                            channels.add(frame.getString("channel"));
                            break;
                        case "leave":
                            channels.remove(frame.getString("channel"));
                            break;
                        case "msg":
                            for (String channel : channels) {
                                relay(channel, frame.getString("text"), webSocket);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    webSocket.close(1003, e.getMessage());
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            onFailure(webSocket, null, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (Cloud.this) {
                mChannels.remove(webSocket);
                mUsers.remove(webSocket);
            }
        }
    }
}
