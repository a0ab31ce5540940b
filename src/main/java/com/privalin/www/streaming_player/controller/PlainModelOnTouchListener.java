package com.privalin.www.streaming_player.controller;

import android.content.Context;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

// Pinch-zoom and drag for the flat model (PlainModel). Sends a scale matrix and {x, y} in view units (-1..1).
public class PlainModelOnTouchListener extends OnTouchGLViewListener implements ScaleGestureDetector.OnScaleGestureListener {
    private final float MIN_SCALE = 1.0f;
    private final float MAX_SCALE = 4.0f;
    private float[] matrix = new float[16];
    private float midX, midY;
    private float mPreviousX, mPreviousY;
    private ScaleGestureDetector mScaleDetector;

    public PlainModelOnTouchListener(Context context, IGLViewOnTouchListener listener, double[] params, int screenWidth, int screenHeight) {
        super(context, listener, screenWidth, screenHeight);
        this.mScaleDetector = new ScaleGestureDetector(context, this);
        resetScaleAndTrans();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees every event first, so a pinch updates mCurrentScale before the
        // midpoint drag below uses it.
        mScaleDetector.onTouchEvent(event);
        if (event.getPointerCount() == 1) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Only a move drags; a down just records where the finger is, so the first move
                // measures from there.
                onActionDrag(event.getX() - mPreviousX, event.getY() - mPreviousY);
            }
            mPreviousX = event.getX();
            mPreviousY = event.getY();
            mGestureDetector.onTouchEvent(event);
        } else if (event.getPointerCount() == 2) {
            midX = (event.getX(0) + event.getX(1)) / 2;
            midY = (event.getY(0) + event.getY(1)) / 2;
            // On the second finger's down the previous point jumps to the midpoint, so the next
            // drag delta starts at 0 instead of leaping from the single-finger position.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                mPreviousX = midX;
                mPreviousY = midY;
                mGestureDetector.onTouchEvent(event); // a second finger: no tap
            }
            onActionDragWhenScale(mCurrentScale);
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // continue the drag from the finger that stays
                int rest = 1 - event.getActionIndex();
                mPreviousX = event.getX(rest);
                mPreviousY = event.getY(rest);
            }
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        onActionScale(detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        mListener.onSingleTap(e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mListener.onDoubleTap(e.getX(), e.getY());
        return true;
    }

    @Override
    public void resetScaleAndTrans() {
        mCurrentScale = 1.0f;
        mCurrentTransX = 0;
        mCurrentTransY = 0;
        onScaleAndTrans();
    }

    @Override
    protected void onActionDrag(float dx, float dy) {
        // Pixels to view units: the view spans 2 units, so a 540 px drag on a 1080 px wide view
        // moves 1 unit. Y is negated because screen y grows downward and GL y upward.
        mCurrentTransX += dx * 2 / mScreenWidth;
        mCurrentTransY -= dy * 2 / mScreenHeight;
        onScaleAndTrans();
    }

    @Override
    protected void onActionDragWhenScale(float scale) {
        float dx = midX - mPreviousX;
        float dy = midY - mPreviousY;
        mPreviousX = midX;
        mPreviousY = midY;
        onActionDrag(dx, dy);
    }

    // zooms around the centre of the view
    @Override
    protected void onActionScale(float scaleFactor) {
        float scale = Math.max(MIN_SCALE, Math.min(mCurrentScale * scaleFactor, MAX_SCALE));
        // Scaling the offset by the same ratio keeps the zoom centred. For example, offset 0.5 at
        // scale 2 becomes 0.75 at scale 3.
        mCurrentTransX *= scale / mCurrentScale;
        mCurrentTransY *= scale / mCurrentScale;
        mCurrentScale = scale;
        onScaleAndTrans();
    }

    @Override
    public float[] getRotationMatrix() {
        // The same array is returned on every call and overwritten by the next one. It holds only
        // the scale; the offset is sent separately.
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, mCurrentScale, mCurrentScale, 1f);
        return matrix;
    }

    // keeps the frame covering the view, then hands the transform over
    private void onScaleAndTrans() {
        // At scale s the frame reaches s units from the centre, so the offset may move at most s-1
        // each way. Scale 3 allows -2..2, and scale 1 forces 0.
        float limit = mCurrentScale - 1;
        mCurrentTransX = Math.max(-limit, Math.min(mCurrentTransX, limit));
        mCurrentTransY = Math.max(-limit, Math.min(mCurrentTransY, limit));
        mListener.onScaleAndTrans(getRotationMatrix(), new float[]{mCurrentTransX, mCurrentTransY});
    }
}
