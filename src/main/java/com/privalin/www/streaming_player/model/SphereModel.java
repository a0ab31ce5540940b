package com.privalin.www.streaming_player.model;

import android.opengl.Matrix;

// A sphere seen from its centre, textured with the (equirectangular) frame; used for 180/360 cameras.
// Points are x = cos(lat)cos(lon), y = cos(lat)sin(lon), z = sin(lat), as in SphereOnTouchListener.
public class SphereModel extends Model {
    private static final int STACKS = 32;
    private static final int SLICES = 64;
    private static final float FOV = 90f;

    private float[] mViewPoint = {1f, 0f, 0f};

    public SphereModel(double[] params) {
        super(params);
    }

    @Override
    public void calcProjectionMatrix(int width, int height, float ratio) {
        Matrix.perspectiveM(projectionMatrix, 0, FOV, (float) width / height, 0.1f, 100f);
    }

    // looks from the centre at the view point; zooms by scaling the eye-space x and y
    @Override
    public void calcViewMatrix() {
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 0f, mViewPoint[0], mViewPoint[1], mViewPoint[2], 0f, 0f, 1f);
        for (int c = 0; c < 4; c++) {
            viewMatrix[4 * c] *= mScale;
            viewMatrix[4 * c + 1] *= mScale;
        }
    }

    // rotationMatrix: from SphereOnTouchListener, which keeps 1/scale in [15]; viewPoint: point on the unit sphere
    @Override
    public void setScaleAndTrans(float[] rotationMatrix, float[] viewPoint) {
        mScale = 1f / rotationMatrix[15];
        mViewPoint = new float[]{viewPoint[0], viewPoint[1], viewPoint[2]};
        calcViewMatrix();
    }

    // counter-clockwise as seen from inside
    @Override
    protected short[] getIndices() {
        short[] indices = new short[STACKS * SLICES * 6];
        int n = 0;
        for (int i = 0; i < STACKS; i++) {
            for (int j = 0; j < SLICES; j++) {
                int a = i * (SLICES + 1) + j;
                int b = a + SLICES + 1;
                indices[n++] = (short) a;
                indices[n++] = (short) (a + 1);
                indices[n++] = (short) b;
                indices[n++] = (short) (a + 1);
                indices[n++] = (short) (b + 1);
                indices[n++] = (short) b;
            }
        }
        return indices;
    }

    @Override
    protected float[] getVertexes() {
        float[] vertexes = new float[(STACKS + 1) * (SLICES + 1) * 3];
        int n = 0;
        for (int i = 0; i <= STACKS; i++) {
            double lat = Math.PI / 2 - Math.PI * i / STACKS;
            for (int j = 0; j <= SLICES; j++) {
                double lon = 2 * Math.PI * j / SLICES;
                vertexes[n++] = (float) (Math.cos(lat) * Math.cos(lon));
                vertexes[n++] = (float) (Math.cos(lat) * Math.sin(lon));
                vertexes[n++] = (float) Math.sin(lat);
            }
        }
        return vertexes;
    }

    // longitude grows to the left when seen from inside, so u runs backwards
    @Override
    protected float[] getCoords() {
        float[] coords = new float[(STACKS + 1) * (SLICES + 1) * 2];
        int n = 0;
        for (int i = 0; i <= STACKS; i++) {
            for (int j = 0; j <= SLICES; j++) {
                coords[n++] = 1f - (float) j / SLICES;
                coords[n++] = (float) i / STACKS;
            }
        }
        ProjectionAlgorithm.EquirectangularProjection.getCoords(coords, params);
        return coords;
    }
}
