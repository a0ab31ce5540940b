package com.privalin.www.streaming_player.model;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Base for a textured mesh. Subclasses supply vertices, texture coordinates and indices, which are
 * copied into native-order direct buffers that OpenGL can read.
 */
public abstract class Model {

    public FloatBuffer vertexBuffer;
    public FloatBuffer coordBuffer;

    public int indicesLength;
    // Buffer to hold the indices
    public ShortBuffer indicesBuffer;

    /*triangles will be drawn using indth vertex in the vertexBuffer*/
    public short[] indices;

    public float[] modelMatrix;
    public float[] viewMatrix;
    public float[] projectionMatrix;

    /*calculate finl result matrix*/
    public float[] mvpMatrix;

    protected double[] params;

    protected float mScale;
    protected float mX;
    protected float mY;

    /**
     * The abstract getters run inside this constructor, before any subclass field initialisers, so
     * they must not depend on the subclass's own fields.
     */
    public Model(double[] params){
        this.params = params;
        mScale=1.0f;
        mX=0;
        mY=0;
        //initialize matrix
        modelMatrix = new float[16];
        viewMatrix = new float[16];
        projectionMatrix = new float[16];
        mvpMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);

        // initialize vertex byte buffer for shape coordinates
        vertexBuffer = ByteBuffer.allocateDirect(getVertexes().length*4) // (number of coordinate values * 4 bytes per float)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(getVertexes());  // add the coordinates to the FloatBuffer

        // initialize byte buffer for texture coordinates
        float[] coords = getCoords();
        coordBuffer = ByteBuffer.allocateDirect(coords.length*4) // (number of coordinate values * 4 bytes per float)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(coords);


        indices = getIndices();
        indicesLength =indices.length;
        // Two bytes per short index. indicesLength is the number of indices to draw.
        indicesBuffer = ByteBuffer.allocateDirect(indicesLength* 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer()
                .put(indices);

    }

    public abstract void calcProjectionMatrix(int width, int height, float ratio);

    public abstract void calcViewMatrix();

    /**
     * Calculates the MVP matrix.
     */
    public void calcMVPMatrix() {
        //ModelView
        float[] mvMatrix = new float[16];
        // The product is projection × view × model, so vertices get the model transform first.
        // Swapping the operands changes the result.
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        //ModelViewProjection
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvMatrix, 0);
    }

    public abstract void setScaleAndTrans(float[] scale, float[] trans);

    /**
     * put() leaves each buffer's position at its end. Call this before the buffers are read from
     * position 0.
     */
    public void rewind(){
        vertexBuffer.rewind();
        coordBuffer.rewind();
        indicesBuffer.rewind();
    }

    protected abstract short[] getIndices();
    protected abstract float[] getVertexes();
    protected abstract float[] getCoords();
}
