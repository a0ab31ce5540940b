package com.privalin.www.streaming_player.model;

import android.opengl.Matrix;

// A flat textured quad filling the view; pinch-zoom and pan move it through modelMatrix.
public class PlainModel extends Model {

    public PlainModel(double[] params) {
        super(params);
    }

    @Override
    public void calcProjectionMatrix(int width, int height, float ratio) {
        Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -1f, 1f, 0.1f, 10f);
    }

    @Override
    public void calcViewMatrix() {
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    // scaleMatrix: the scale matrix from PlainModelOnTouchListener; trans: {x, y} in view units (-1..1)
    @Override
    public void setScaleAndTrans(float[] scaleMatrix, float[] trans) {
        mScale = scaleMatrix[0];
        mX = trans[0];
        mY = trans[1];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, mX, mY, 0f);
        Matrix.scaleM(modelMatrix, 0, mScale, mScale, 1f);
    }

    // two counter-clockwise triangles: top-left, bottom-left, bottom-right, top-right
    @Override
    protected short[] getIndices() {
        return new short[]{0, 1, 2, 0, 2, 3};
    }

    @Override
    protected float[] getVertexes() {
        return new float[]{
                -1f, 1f, 0f,
                -1f, -1f, 0f,
                1f, -1f, 0f,
                1f, 1f, 0f};
    }

    // the first texture row is the top of the frame
    @Override
    protected float[] getCoords() {
        return new float[]{
                0f, 0f,
                0f, 1f,
                1f, 1f,
                1f, 0f};
    }
}
