/*
 * Draws decoded YUV 4:2:0 video frames onto either a sphere or a flat mesh with OpenGL ES 2.0.
 * onSurfaceCreated builds the shader program, looks up attribute and uniform locations and creates
 * three luminance textures. onDrawFrame then feeds the current model's buffers to GL, uploads the
 * player's latest frame into the Y, U and V textures and draws indexed triangles with the model's
 * MVP matrix. A lock shared by onDrawFrame, setMode and setScaleAndTrans keeps the model from
 * being swapped or retransformed mid-frame, and each frame sits between the player's beginRender
 * and endRender calls.
 */
package com.privalin.www.streaming_player;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.privalin.www.streaming_player.model.Model;
import com.privalin.www.streaming_player.model.PlainModel;
import com.privalin.www.streaming_player.model.SphereModel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;
import static android.opengl.Matrix.scaleM;
import static android.opengl.Matrix.setIdentityM;

public class Renderer implements GLSurfaceView.Renderer {
    /**
     * Positions are multiplied by the TextureMatrix uniform, which onDrawFrame fills with the
     * model's MVP matrix; texture coordinates pass through unchanged.
     */
    private final String _vertexShaderSrc =
            "attribute vec4 a_position;                   \n" +
                    "attribute vec2 a_texCoord;                   \n" +
                    "uniform mat4 TextureMatrix;                  \n" +
                    "varying vec2 v_texCoord;                     \n" +
                    "void main()                                  \n" +
                    "{                                            \n" +
                    "   gl_Position = TextureMatrix * a_position; \n" +
                    "   v_texCoord = a_texCoord;                  \n" +
                    "}                                            \n";

    /**
     * Samples the red channel of each luminance texture, recentres non-zero chroma by 0.5 and
     * applies full-range BT.601 YCbCr-to-RGB coefficients; for example y=0.5, u=v=0.5 becomes
     * u=v=0 and a grey of r=g=b=0.5. Texture coordinates outside 0..1 are painted dark grey 0.1
     * instead.
     */
    private final String _fragmentShaderSrc =
            "precision mediump float;                     \n" +
                    "varying vec2 v_texCoord;                     \n" +
                    "uniform sampler2D s_YMap;                    \n" +
                    "uniform sampler2D s_UMap;                    \n" +
                    "uniform sampler2D s_VMap;                    \n" +
                    "void main()                                  \n" +
                    "{                                            \n" +
                    "  float nx, ny, r, g, b, y, u, v;            \n" +
                    "  nx = v_texCoord.x;                         \n" +
                    "  ny = v_texCoord.y;                         \n" +
                    "  y = texture2D(s_YMap, vec2(nx, ny)).r;     \n" +
                    "  u = texture2D(s_UMap, vec2(nx, ny)).r;     \n" +
                    "  v = texture2D(s_VMap, vec2(nx, ny)).r;     \n" +

                    "  if (0.0 < u)                               \n" +
                    "  {                                          \n" +
                    "     u = u - 0.5;                            \n" +
                    "  }                                          \n" +
                    "  if (0.0 < v)                               \n" +
                    "  {                                          \n" +
                    "     v = v - 0.5;                            \n" +
                    "  }                                          \n" +
                    "  r = y + 1.402 * v;                         \n" +
                    "  g = y - 0.34413 * u - 0.71414 * v;         \n" +
                    "  b = y + 1.772 * u;                         \n" +

                    "  if (v_texCoord.x > 1.0 || v_texCoord.x < 0.0 || v_texCoord.y > 1.0 || v_texCoord.y < 0.0) { \n" +
                    "    gl_FragColor = vec4(0.1,0.1,0.1,1.0);    \n" +
                    "  } else {                                   \n" +
                    "    gl_FragColor = vec4(r, g, b, 1.0);       \n" +
                    "  }                                          \n" +
                    "}                                            \n";

        /**
         * Attribute locations looked up in onSurfaceCreated and used by onDrawFrame to feed the
         * model's vertex and texture-coordinate buffers.
         */
        protected int _posLoc;
        protected int _texCoordLoc;
        private int _program;
        /**
         * Texture names from createTexture; loadNewTexture binds Y to unit 0, U to unit 1 and V to
         * unit 2.
         */
        protected int _baseYTexId;
        protected int _baseUTexId;
        protected int _baseVTexId;
        protected int _baseTextureMatrixLoc;
        protected int _baseYLoc;
        protected int _baseULoc;
        protected int _baseVLoc;
        /**
         * Projection scale read only by onSurfaceChanged; it stays 0 until setScale is called, and
         * setMode uses 1.0f instead.
         */
        private float mScale;
        final private MediaPlayer _player;
        /**
         * Guards mModel and its matrices between the GL thread in onDrawFrame and callers of
         * setMode and setScaleAndTrans.
         */
        final private Object _transformLocker;
        private SphereModel sphereModel;
        private PlainModel plainModel;
        private Model mModel;
        /**
         * isShowSphere follows every setMode call, while isSphereMode keeps the mode given to the
         * constructor.
         */
        private boolean isShowSphere;
        private boolean isSphereMode;

    /**
     * Both meshes are built up front from the same params so setMode can switch between them
     * without rebuilding; setMode also picks mModel and computes its matrices before any GL
     * callback runs.
     */
    public Renderer(final MediaPlayer player, double[] params, boolean showMode) {
        super();
        sphereModel = new SphereModel(params);
        plainModel = new PlainModel(params);
        isShowSphere = showMode;
        isSphereMode = showMode;
        _player = player;
        _transformLocker = new Object();
        setMode(isShowSphere);
    }

    @Override
    public void onDrawFrame(GL10 g) {
        synchronized (_transformLocker) {
            // beginRender is paired with endRender in the finally block, so the player leaves the
            // rendering state even if a GL call throws.
            _player.beginRender();
            try {
                glClear(GL_COLOR_BUFFER_BIT);
                glClear(GL_DEPTH_BUFFER_BIT);
                // The MVP matrix is recomputed every frame from the model's current matrices
                // before it is uploaded below.
                mModel.rewind();
                mModel.calcMVPMatrix();

                glVertexAttribPointer(_posLoc, 3, GL_FLOAT, false, 0, mModel.vertexBuffer);
                glVertexAttribPointer(_texCoordLoc, 2, GL_FLOAT, false, 0, mModel.coordBuffer);

                glEnableVertexAttribArray(_posLoc);
                glEnableVertexAttribArray(_texCoordLoc);

                loadNewTexture(_player.getCurrentVideoFrame()); // Keep prev texture while no new frame.

                GLES20.glUniformMatrix4fv(_baseTextureMatrixLoc,
                        1, // size
                        false, // transpose
                        mModel.mvpMatrix,
                        0);

                glDrawElements(GL_TRIANGLES, mModel.indices.length, GL_UNSIGNED_SHORT, mModel.indicesBuffer);

                glDisableVertexAttribArray(_posLoc);
                glDisableVertexAttribArray(_texCoordLoc);
            } finally {
                _player.endRender();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 g, int width, int height) {
        // The viewport follows the surface, but the projection is always computed for a fixed 1080
        // by 607 size scaled by mScale.
        glViewport(0, 0, width, height);
        mModel.calcProjectionMatrix(1080, 607, mScale);
        mModel.calcViewMatrix();
    }

    @Override
    public void onSurfaceCreated(GL10 g, EGLConfig c) {
        Log.d("HsuRender", _player.playerName + " onSurfaceCreated");

        // onSurfaceCreated runs each time the EGL context is created, so the program and textures
        // are built here rather than in the constructor, where no context exists yet.
        _program = createProgram();

        // Back faces are culled and depth-tested with GL_LESS; blending stays off because the
        // shader always writes alpha 1.0.
        glEnable(GLES20.GL_CULL_FACE);
        glCullFace(GLES20.GL_BACK);
        glEnable(GLES20.GL_DEPTH_TEST);
        glDepthFunc(GLES20.GL_LESS);
        glDisable(GLES20.GL_BLEND);

        _baseYLoc = glGetUniformLocation(_program, "s_YMap");
        _baseULoc = glGetUniformLocation(_program, "s_UMap");
        _baseVLoc = glGetUniformLocation(_program, "s_VMap");
        _baseYTexId = createTexture();
        _baseUTexId = createTexture();
        _baseVTexId = createTexture();

        _posLoc = GLES20.glGetAttribLocation(_program, "a_position");
        _texCoordLoc = GLES20.glGetAttribLocation(_program, "a_texCoord");
        _baseTextureMatrixLoc = GLES20.glGetUniformLocation(_program, "TextureMatrix");
        mModel.calcViewMatrix();
        mModel.calcMVPMatrix();

        glUseProgram(_program);
        glClearColor(0, 0, 0, 0);
    }

    /**
     * Compiles both shaders, links them, then deletes the shader objects, which GL keeps alive
     * while they remain attached to the program.
     */
    private int createProgram() {
        int vertexShader = createShader(GL_VERTEX_SHADER, _vertexShaderSrc);
        int fragmentShader = createShader(GL_FRAGMENT_SHADER, _fragmentShaderSrc);

        int program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        glLinkProgram(program);

        int[] linkStatus = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);

        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);

        return program;
    }

    private int createShader(int shaderType, String source) {
        int shader = glCreateShader(shaderType);
        int[] compiled = new int[1];

        glShaderSource(shader, source);
        glCompileShader(shader);
        glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);

        return shader;
    }

    /**
     * Uses the stride rather than the width as texture width, so row padding is uploaded too;
     * chroma planes are half size each way, e.g. stride 1280 and height 720 give a 1280x720 Y
     * texture and 640x360 U and V textures. glTexImage2D re-specifies storage on each call, so
     * frame size may change.
     */
    public void loadNewTexture(MediaPlayer.YUVFrame frame) {
        if(null == frame) {
            return;
        }
        int width = frame.width;
        int height = frame.height;
        int stride = frame.stride;

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, _baseYTexId);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, stride, height, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, frame.y);
        glUniform1i(_baseYLoc, 0);

        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, _baseUTexId);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, stride / 2, height / 2, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, frame.u);
        glUniform1i(_baseULoc, 1);

        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, _baseVTexId);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, stride / 2,  height / 2, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, frame.v);
        glUniform1i(_baseVLoc, 2);
    }

    /**
     * Creates an empty 0x0 luminance texture with nearest filtering and edge clamping; clamping
     * and no mipmaps are what OpenGL ES 2.0 requires to sample non-power-of-two sizes such as
     * 1280x720.
     */
    protected int createTexture() {
        int[] tex = new int[1];
        glGenTextures(1, tex, 0);
        int tex_id = tex[0];
        glBindTexture(GL_TEXTURE_2D, tex_id);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, 0, 0, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return tex_id;
    }

    /**
     * Only stores the value; it affects the projection on the next onSurfaceChanged.
     */
    public void setScale(float scale) {
        mScale = scale;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Runs under the render lock so the transform never changes while a frame is being drawn.
     */
    public void setScaleAndTrans(float[] scale, float[] trans) {
        synchronized (_transformLocker) {
            mModel.setScaleAndTrans(scale, trans);
        }
    }

    /**
     * Swaps the active mesh and resets its model matrix: the sphere is scaled by 5 on every axis,
     * the plane stays at identity. The projection is recomputed with scale 1.0, so mScale applies
     * again only after the next onSurfaceChanged.
     */
    public void setMode(boolean showSphereMode) {
        synchronized (_transformLocker) {
            isShowSphere = showSphereMode;
            if (isShowSphere) {
                mModel = sphereModel;
                setIdentityM(mModel.modelMatrix, 0);
                scaleM(mModel.modelMatrix, 0, 5.0f, 5.0f, 5.0f);
            } else {
                mModel = plainModel;
                setIdentityM(mModel.modelMatrix, 0);
            }
            mModel.calcProjectionMatrix(1080, 607, 1.0f);
            mModel.calcViewMatrix();
            mModel.calcMVPMatrix();
        }
    }

    public boolean getShowMode() {
        return isShowSphere;
    }

    public boolean getMode() {
        return isSphereMode;
    }
}
