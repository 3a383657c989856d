// Stand-in for the RTC engine client's render view: it keeps its scaling mode and draws nothing.
package com.pelvador.vhallrtc.client;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

public class VHRenderView extends SurfaceViewRenderer {

    public VHRenderViewScalingMode scalingMode;

    public VHRenderView(Context context) {
        super(context);
    }

    public void setScalingMode(VHRenderViewScalingMode mode) {
        scalingMode = mode;
    }
}
