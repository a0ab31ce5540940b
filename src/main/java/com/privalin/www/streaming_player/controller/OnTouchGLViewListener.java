/*
 * Base for touch handlers on a GL view. It is both the view's touch listener and the callback of
 * its own GestureDetector, which the constructor builds with this as the listener. Subclasses
 * supply the touch handling and the drag and scale steps, keep the current scale and translation
 * in the shared fields, and report the results through IGLViewOnTouchListener.
 */
package com.privalin.www.streaming_player.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.View;

// Turns touches on a GLView into scale/translation for its model; taps go to the listener.
public abstract class OnTouchGLViewListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    public interface IGLViewOnTouchListener {
        void onSingleTap(float x, float y);

        void onDoubleTap(float x, float y);

        void onScaleAndTrans(float[] scale, float[] trans);
    }

    protected IGLViewOnTouchListener mListener;
    protected GestureDetector mGestureDetector;
    /**
     * Scale starts at 1 (no zoom) and both translations start at 0.
     */
    protected float mCurrentScale = 1.0f;
    protected float mCurrentTransX;
    protected float mCurrentTransY;
    protected boolean isFullScreen;
    protected int mScreenWidth;
    protected int mScreenHeight;

    public OnTouchGLViewListener(Context context, IGLViewOnTouchListener listener, int screenWidth, int screenHeight) {
        mListener = listener;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mGestureDetector = new GestureDetector(context, this);
    }

    public abstract void resetScaleAndTrans();

    protected abstract void onActionDrag(float dx, float dy);

    protected abstract void onActionDragWhenScale(float scale);

    protected abstract void onActionScale(float scaleFactor);

    public abstract float[] getRotationMatrix();
}
