package com.privalin.www.streaming_player;

import android.content.Context;
import android.opengl.GLSurfaceView;

// The surface a MediaPlayer draws its video frames on.
// MediaPlayer.setDrawable() installs the Renderer, so no renderer is set here.
public class GLView extends GLSurfaceView {
    private final MediaPlayer mPlayer;

    /**
     * There is only a Context constructor, so this view is built in code and cannot be inflated
     * from XML.
     */
    public GLView(Context context, MediaPlayer player) {
        super(context);
        mPlayer = player;
    }
}
