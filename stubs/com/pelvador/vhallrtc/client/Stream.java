// Stand-in for the RTC engine client's stream: local only. It keeps the state its callers read
// (id, audio and video flags, camera, render views); nothing is captured or sent.
package com.pelvador.vhallrtc.client;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Stream {

    public enum PelvadorStreamType {
        PelvadorStreamTypeAudioAndVideo(2);

        private final int mValue;

        PelvadorStreamType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public final String streamId = UUID.randomUUID().toString();
    public final JSONObject option;
    public final String attr;
    public final boolean softEchoCancel;
    public final List<VHRenderView> renderViews = new ArrayList<>();
    public boolean frontCamera = true;
    private boolean mAudio = true;
    private boolean mVideo = true;

    public Stream(JSONObject option, String attr, boolean softEchoCancel) {
        this.option = option;
        this.attr = attr;
        this.softEchoCancel = softEchoCancel;
    }

    public void addRenderView(VHRenderView view) {
        renderViews.add(view);
    }

    public void removeAllRenderView() {
        renderViews.clear();
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void muteAudio(FinishCallback callback) {
        mAudio = false;
        callback.onFinish(0, "");
    }

    public void unmuteAudio(FinishCallback callback) {
        mAudio = true;
        callback.onFinish(0, "");
    }

    public void muteVideo(FinishCallback callback) {
        mVideo = false;
        callback.onFinish(0, "");
    }

    public void unmuteVideo(FinishCallback callback) {
        mVideo = true;
        callback.onFinish(0, "");
    }

    public boolean hasAudio() {
        return mAudio;
    }

    public boolean hasVideo() {
        return mVideo;
    }

    public boolean hasData() {
        return mAudio || mVideo;
    }

    public void dispose() {
        renderViews.clear();
    }
}
