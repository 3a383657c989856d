// Stand-in for WebRTC's renderer view: a plain view that draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {

    public enum VHRenderViewScalingMode {
        kVHRenderViewScalingModeAspectFit
    }

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * Nothing to set up: nothing is drawn.
     */
    public void init(Object sharedContext, Object rendererEvents) {
    }
}
