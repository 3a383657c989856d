/*
 * Bridges script calls to an interactive video room SDK: each jsmethod_ method reads its arguments
 * from a UZModuleContext and answers through a success call on a context. join must run first,
 * because it creates the VHInteractive instance the other methods depend on, and it gives its own
 * context to the room and message listeners so later room messages reach the join callback.
 * publish and refusepublish build the local camera stream through initStream; unpublishs, leave,
 * switchcamera and the mute methods then act on that stream, and the loadview flag from publish
 * decides whether a render view is later removed from the window.
 */
package com.jaldera.interactive;

import android.util.Log;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.ilss.VHInteractive;
import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public class InteractiveModule extends UZModule {
    /**
     * Set once in the constructor to the class name and module name joined by " -- ", and used as
     * the tag of every log line here.
     */
    private String TAG = "";

    /**
     * Created by join and null until then, so publish, refusepublish, pushavailable or leave
     * called first throw a NullPointerException.
     */
    private VHInteractive interactive = null;
    /**
     * Replaced by each initStream call; leave checks it for null, but switchcamera and the mute
     * methods dereference it directly.
     */
    private Stream localStream = null;

    private String UserId = "";
    private String appId = "";
    private String Token = "";
    private String Inavid = "";

    /**
     * The init callbacks read this field rather than their own parameter, so a second join before
     * the first init finishes sends the first result to the second caller.
     */
    private UZModuleContext initContext = null;

    /**
     * Defaults to "interact-video-" plus the user id, so user 42 gives "interact-video-42";
     * initStream passes it when creating the local stream.
     */
    private String streamAttr = "";
    /**
     * Set by each publish and read by unpublishs and leave to decide whether localView must come
     * off the window, so it reflects only the last publish.
     */
    private boolean loadview = false;
    private VHRenderView localView;

    public InteractiveModule(UZWebView webView) {
        super(webView);
        TAG = getClass().getName() + " -- " + getModuleName();
        Log.i(TAG, "InteractiveModule : ============================================================");

    }

    public void jsmethod_join(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_join: ============================================================");
        appId = context.optString("appid");
        UserId = context.optString("userid");
        Token = context.optString("token");
        Inavid = context.optString("inavid");
        streamAttr = context.optString("attr", "interact-video-" + UserId);
        boolean softEchoCanceller = context.optBoolean("softecho", true);

        Log.i(TAG, "jsmethod_join: APPID:" + appId);
        Log.i(TAG, "jsmethod_join: UserId:" + UserId);
        Log.i(TAG, "jsmethod_join: Token: <hidden>");
        Log.i(TAG, "jsmethod_join: Inavid:" + Inavid);
        Log.i(TAG, "jsmethod_join: streamAttr:" + streamAttr);
        Log.i(TAG, "jsmethod_join: softEchoCanceller :" + softEchoCanceller);

        initContext = context;
        // The SDK singleton is initialized with the app and user ids before VHInteractive is
        // built; both listeners receive this join context.
        PelvadorSDK.getInstance().init(context(), appId, UserId);
        interactive = new VHInteractive(context(), new RoomListener(context), softEchoCanceller);
        interactive.setOnMessageListener(new MessageListener(context));
        // One result object is shared by both init callbacks: success adds event "init" and code
        // 200, failure adds the error message and code 500 but no event key.
        final JSONObject ret = new JSONObject();
        interactive.init(Inavid, Token, new VHInteractive.InitCallback() {
            @Override
            public void onSuccess() {
                try {
                    ret.put("success", "初始化完成");
                    ret.put("event", "init");
                    ret.put("code", 200);
                } catch (JSONException e) {
                    Log.e(TAG, "jsmethod_join onSuccess rtc: ", e);
                }
                // The room is entered only after init succeeds; the reply passes false, as the
                // message listener does on this same context, while the one-shot methods pass
                // true.
                interactive.enterRoom(UserId);
                initContext.success(ret, false);
            }

            @Override
            public void onFailure(int errorCode, final String errorMsg) {
                Log.e(TAG, errorMsg);
                try {
                    ret.put("success", errorMsg);
                    ret.put("code", 500);
                } catch (JSONException e) {
                    Log.e(TAG, "jsmethod_join onFailure rtc: ", e);
                }
                initContext.success(ret, false);
            }
        });

    }

    /**
     * Creates the local audio-and-video stream with a fixed 480x360 profile and attaches a fresh
     * render view. maxBitrateKbps is put twice and JSONObject.put replaces the earlier value, so
     * the option carries min 160, current 230 and max 600 kbps.
     */
    public void initStream() {
        JSONObject option = new JSONObject();
        try {
            option.put("videoHeight", 360);
            option.put("videoWidth", 480);
            option.put("minBitrateKbps", 160);
            option.put("maxBitrateKbps", 270);
            option.put("currentBitrateKbps", 230);
            option.put("maxBitrateKbps", 600);
            option.put("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue());
            option.put("numSpatialLayers", 1);
        } catch (JSONException e) {
            Log.e(TAG, "jsmethod_publish option: ", e);
        }
        localStream = interactive.createLocalStream(option, streamAttr);
        localView = new VHRenderView(context());
        localView.init(null, null);
        localView.setScalingMode(SurfaceViewRenderer.VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFit);
        // Clearing existing render views first leaves localView as the only view this stream draws
        // to.
        localStream.removeAllRenderView();
        localStream.addRenderView(localView);
    }

    public void jsmethod_publish(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_publish:============================================================ ");
        // When loadview is false the view size and position are never read and the stream is
        // published without being put on screen.
        loadview = context.optBoolean("loadview", false);
        int view_width = 0, view_height = 0, view_left = 0, view_top = 0;
        if (loadview) {
            view_width = context.optJSONContext("view").optInt("width", 0);
            // The height is read from the key "hegith", so a caller sending "height" gets the
            // default 0.
            view_height = context.optJSONContext("view").optInt("hegith", 0);
            view_left = context.optJSONContext("view").optInt("left", 0);
            view_top = context.optJSONContext("view").optInt("top", 0);
        }
        initStream();
        interactive.publish();
        if (loadview) {
            // LayoutParams takes pixel sizes, so a missing width or height yields a zero-size
            // view, while -1 and -2 mean MATCH_PARENT and WRAP_CONTENT. Example: width 320, hegith
            // 240, left 10, top 20 places a 320x240 view 10 px from the left and 20 px from the
            // top.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(view_width, view_height);
            rlp.leftMargin = view_left;
            rlp.topMargin = view_top;
            insertViewToCurWindow(localView, rlp);
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("streamId", localStream.streamId);

        } catch (JSONException e) {
            Log.e(TAG, "jsmethod_publish rtc: ", e);
        }

        context.success(ret, true);
    }

    /**
     * Stops publishing, disposes the local stream and removes its view if the last publish
     * inserted one. localStream still refers to the disposed stream afterwards, so a later
     * refusepublish does not build a new one.
     */
    public void jsmethod_unpublishs(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_unpublishs: ============================================================");
        interactive.unpublish();
        localStream.dispose();
        if (loadview) {
            removeViewFromCurWindow(localView);
        }
        context.success(null, true);
    }

    public void jsmethod_pushavailable(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_pushavailable :=================================================================");
        // Replies with the body when it parses as JSON. On a network failure or a non-JSON body,
        // the reply carries code 500 and the error message under "success", as join's does.
        interactive.requestPublish(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "jsmethod_pushavailable onFailure:=================================================================");
                fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "jsmethod_pushavailable onResponse:=================================================================");
                try {
                    // The body is read once into a string, and the HTTP status is not checked: any
                    // body that parses as a JSON object is replied unchanged, while an array or
                    // plain text raises JSONException and goes to fail.
                    String result = response.body().string();
                    Log.i(TAG, "body str:  " + result);
                    JSONObject obj = new JSONObject(result);
                    context.success(obj, true);
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "jsmethod_pushavailable rtc: ", e);
                    fail(e);
                }
            }

            // If the exception has no message, put with a null value removes the key, so the reply
            // holds only code 500.
            private void fail(Exception e) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", e.getMessage());
                    ret.put("code", 500);
                } catch (JSONException je) {
                    Log.e(TAG, "jsmethod_pushavailable fail: ", je);
                }
                context.success(ret, true);
            }
        });
    }

    /**
     * Builds a stream through initStream when publish has not yet created one, so refusePublish
     * always runs with a local stream, then replies {"ok": true}.
     */
    public void jsmethod_refusepublish(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_refusePublish: =====================================================");
        if (localStream == null) {
            initStream();
        }
        interactive.refusePublish();
        JSONObject ret = new JSONObject();
        try {
            ret.put("ok", true);
        } catch (JSONException e) {
            Log.e(TAG, "jsmethod_refusepublish rtc: ", e);
        }
        context.success(ret, true);
    }

    /**
     * Disposes the stream if one exists, removes the view only if the last publish inserted it,
     * leaves the room before releasing the VHInteractive, and keeps all field references
     * afterwards.
     */
    public void jsmethod_leave(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_leave: =====================离开房间与释放资源=======================================");
        if (localStream != null) {
            localStream.dispose();
        }
        // Uses the loadview value from the last publish call, as unpublishs does.
        if (loadview) {
            removeViewFromCurWindow(localView);
        }
        interactive.leaveRoom();
        interactive.release();
        JSONObject ret = new JSONObject();
        try {
            ret.put("ok", true);
        } catch (JSONException e) {
            Log.e(TAG, "jsmethod_leave rtc: ", e);
        }
        context.success(ret, true);
    }

    /**
     * The reply carries null and is sent right after switchCamera returns, without waiting for any
     * result.
     */
    public void jsmethod_switchcamera(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_switchcamera: =====================切换摄像头=======================================");

        localStream.switchCamera();
        context.success(null, true);
    }

    /**
     * The reply is sent from the FinishCallback, not when this method returns: var1 is the error
     * code, var2 the message, and "has" and "hasdata" are read at that moment, so they show the
     * state after muting.
     */
    public void jsmethod_muteaudio(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_muteaudio:=====================静音======================================= ");
        final JSONObject ret = new JSONObject();

        localStream.muteAudio(new FinishCallback() {

            @Override
            public void onFinish(int errorCode, String errorMsg) {
                try {
                    ret.put("var1", errorCode);
                    ret.put("var2", errorMsg);
                    ret.put("has", localStream.hasAudio());
                    ret.put("hasdata", localStream.hasData());
                } catch (JSONException e) {
                    Log.e(TAG, " jsmethod_muteaudio onFinish: ", e);
                }

                context.success(ret, true);
            }
        });
    }

    /**
     * Same reply shape as muteaudio, filled when unmuting finishes.
     */
    public void jsmethod_unmuteaudio(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_unmuteaudio:=====================取消静音======================================= ");
        final JSONObject ret = new JSONObject();
        localStream.unmuteAudio(new FinishCallback() {

            @Override
            public void onFinish(int errorCode, String errorMsg) {
                try {
                    ret.put("var1", errorCode);
                    ret.put("var2", errorMsg);
                    ret.put("has", localStream.hasAudio());
                    ret.put("hasdata", localStream.hasData());
                } catch (JSONException e) {
                    Log.e(TAG, " jsmethod_unmuteaudio onFinish: ", e);
                }
                context.success(ret, true);
            }
        });
    }

    /**
     * Like muteaudio, but "has" reports hasVideo after the change; unmutevideo replies the same
     * way.
     */
    public void jsmethod_mutevideo(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_mutevideo:=====================关闭视频======================================= ");
        final JSONObject ret = new JSONObject();
        localStream.muteVideo(new FinishCallback() {

            @Override
            public void onFinish(int errorCode, String errorMsg) {
                try {
                    ret.put("var1", errorCode);
                    ret.put("var2", errorMsg);
                    ret.put("has", localStream.hasVideo());
                    ret.put("hasdata", localStream.hasData());
                } catch (JSONException e) {
                    Log.e(TAG, " jsmethod_mutevideo onFinish: ", e);
                }
                context.success(ret, true);
            }
        });
    }

    public void jsmethod_unmutevideo(final UZModuleContext context) {
        Log.i(TAG, "jsmethod_mutevideo:=====================打开视频======================================= ");
        final JSONObject ret = new JSONObject();
        localStream.unmuteVideo(new FinishCallback() {

            @Override
            public void onFinish(int errorCode, String errorMsg) {
                try {
                    ret.put("var1", errorCode);
                    ret.put("var2", errorMsg);
                    ret.put("has", localStream.hasVideo());
                    ret.put("hasdata", localStream.hasData());
                } catch (JSONException e) {
                    Log.e(TAG, " jsmethod_mutevideo onFinish: ", e);
                }
                context.success(ret, true);
            }
        });
    }

}
