/*
 * Turns touch, pinch, fling and rotation-vector sensor input into the view of a sphere-mapped
 * video, and most handlers end by passing a rotation matrix and a view point to the
 * IGLViewOnTouchListener through onScaleAndTrans. Sensor events rebuild mRotationMatrix,
 * premultiplied by one of three fixed axis remaps. Drags, flings and pinch pans go to the inner
 * SphereControlWrapper, which moves a Point in longitude/latitude plane coordinates and keeps it
 * inside a rectangle set from the video's angles. The wrapper anchors its reference point to the
 * first rotation it sees after construction or reset, so sensor updates and drags must share
 * mRotationMatrix. mCurrentScale, held between 1 and 4, is written into the returned matrix.
 */
package com.privalin.www.streaming_player.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class SphereOnTouchListener extends OnTouchGLViewListener implements ScaleGestureDetector.OnScaleGestureListener, SensorEventListener {
    /**
     * Plane units per drag pixel: plane x 1 is 180 degrees of longitude and plane y 1 is 90
     * degrees of latitude, so 10 px at scale 1 moves 0.012, about 2.2 degrees of longitude or 1.1
     * of latitude.
     */
    private final float DRAG_SCALE_FACTOR_X = 0.0012f;
    private final float DRAG_SCLAE_FACTOR_Y = 0.0012f;
    /**
     * Per-event cap, in pixels, on the finger movement fed to any drag.
     */
    private final float DRAG_LIMIT = 10.0f;
    private final float MIN_SCALE = 1.0f;
    private final float MAX_SCALE = 4.0f;
    private final float FLING_SCALE_FACTOR = 48.0f;
    private final int FLING_VELOCITY_LIMIT = 4000;
    private final float INITIAL_CONSTRAIN_FACTOR = 0.43f;
    /**
     * Axis remaps in Android's column-major layout: horizontalMatrix sends (x,y,z) to (-z,-x,y),
     * horizontalMatrix_right to (z,-x,y) and verticalMatrix to (z,y,x).
     */
    private float[] horizontalMatrix = new float[16];
    private float[] horizontalMatrix_right = new float[16];
    private float[] verticalMatrix = new float[16];
    /**
     * Remapped device rotation from the latest sensor event; all zeros until one arrives.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * Output buffer of getRotationMatrix, reused on every call, so callers holding it see later
     * changes.
     */
    private float[] matrix = new float[16];
    private float midX, midY;
    private float mPreviousX, mPreviousY;
    private float tempX, tempY;
    /**
     * Never changed here, so onActionScale blends each factor with 1.
     */
    private float preScale = 1.0f;
    private boolean fullscreenMode;//true:horizontal;false:vertical
    private ScaleGestureDetector mScaleDetector;
    private SphereControlWrapper sphere;
    /**
     * Taken from sphereModelParams index 1 for x and index 0 for y; they set the wrapper's bounds.
     */
    private float video_angle_x, video_angle_y;

    public SphereOnTouchListener(Context context, IGLViewOnTouchListener listener, double[] sphereModelParams, int screenWidth, int screenHeight) {
        super(context, listener, screenWidth, screenHeight);
        video_angle_x = (float) sphereModelParams[1];
        video_angle_y = (float) sphereModelParams[0];
        this.mScaleDetector = new ScaleGestureDetector(context, this);
        sphere = new SphereControlWrapper(video_angle_x, video_angle_y);
        // Only the entries written below are nonzero.
        for (int i = 0; i < 16; i++) {
            horizontalMatrix[i] = 0.0f;
            verticalMatrix[i] = 0.0f;
        }
        horizontalMatrix[1] = -1.0f;
        horizontalMatrix[6] = 1.0f;
        horizontalMatrix[8] = -1.0f;
        horizontalMatrix[15] = 1.0f;
        horizontalMatrix_right[1] = -1.0f;
        horizontalMatrix_right[6] = 1.0f;
        horizontalMatrix_right[8] = 1.0f;
        horizontalMatrix_right[15] = 1.0f;
        verticalMatrix[2] = 1.0f;
        verticalMatrix[5] = 1.0f;
        verticalMatrix[8] = 1.0f;
        verticalMatrix[15] = 1.0f;

        // Needs sphere already built; it sends a first state while mRotationMatrix is still zero,
        // giving a matrix of zeros with a final 1.
        resetScaleAndTrans();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The clamp keeps any one step within 10 px, including the first move of a
                // gesture, whose previous position comes from earlier input.
                float dx = Math.max(Math.min(event.getX() - mPreviousX, DRAG_LIMIT), -DRAG_LIMIT);
                float dy = Math.max(Math.min(event.getY() - mPreviousY, DRAG_LIMIT), -DRAG_LIMIT);
                onActionDrag(dx, dy);
                mPreviousX = event.getX();
                mPreviousY = event.getY();
            }
            // Every one-pointer event, not only moves, also goes to the inherited
            // mGestureDetector.
            mGestureDetector.onTouchEvent(event);
        } else if (event.getPointerCount() == 2) {
            midX = (event.getX(0) + event.getX(1)) / 2;
            midY = (event.getY(0) + event.getY(1)) / 2;
            // Pans by the midpoint's movement before the scale detector runs; this shares
            // mPreviousX/Y with one-finger drags.
            onActionDragWhenScale(mCurrentScale);
            mScaleDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (isFullScreen) {
            // Each event applies onActionScale three times: a factor of 1.2 becomes 1.1 per pass,
            // 1.331 in all, clamped at every pass.
            for (int i = 0; i < 3; ++i) onActionScale(detector.getScaleFactor());
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Saved so onScaleEnd can restore them, leaving mCurrentTransX/Y as they were when the
        // pinch began.
        tempX = mCurrentTransX;
        tempY = mCurrentTransY;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mCurrentTransX = tempX;
        mCurrentTransY = tempY;
    }

    /**
     * Picks the landscape remap from the signs of the rotation vector's x, y and z. For (+,+,+)
     * and (-,+,-) it keeps the current fullscreenMode; it returns true for (+,-,+), (-,-,-) and
     * (-,-,+), and false for every other pattern, including any zero component.
     */
    public boolean getHorizontalMode(float[] face) {
        if ((face[0] > 0 && face[1] > 0 && face[2] > 0) || (face[0] < 0 && face[1] > 0 && face[2] < 0)) {
            return fullscreenMode;
        }
        return (face[0] > 0 && face[1] < 0 && face[2] > 0) || (face[0] < 0 && face[1] < 0 && face[2] < 0) || (face[0] < 0 && face[1] < 0 && face[2] > 0);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings whose summed speed is under 4000 px/s are left unhandled, e.g. 3000 and -500
        // total 3500.
        if (Math.abs(velocityX) + Math.abs(velocityY) < FLING_VELOCITY_LIMIT) {
            return false;
        }
        sphere.onFling(velocityX, velocityY);


        mListener.onScaleAndTrans(getRotationMatrix(), sphere.getViewPoint());
        return true;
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
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Both rotation-vector types share one value layout, so one path handles them.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || sensorEvent.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, sensorEvent.values);
            fullscreenMode = getHorizontalMode(sensorEvent.values);
            if (isFullScreen) {
                if (fullscreenMode) {
                    // In full screen fullscreenMode picks between the two landscape remaps;
                    // otherwise verticalMatrix is used.
                    Matrix.multiplyMM(mRotationMatrix, 0, horizontalMatrix, 0, mRotationMatrix, 0);
                } else {
                    Matrix.multiplyMM(mRotationMatrix, 0, horizontalMatrix_right, 0, mRotationMatrix, 0);
                }
            } else {
                Matrix.multiplyMM(mRotationMatrix, 0, verticalMatrix, 0, mRotationMatrix, 0);
            }

            // The wrapper re-anchors on its first call, then derives and bounds the view point
            // from this matrix.
            sphere.setRotationMatrix(mRotationMatrix);

            mListener.onScaleAndTrans(getRotationMatrix(), sphere.getViewPoint());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void resetScaleAndTrans() {
        mCurrentScale = 1.0f;
        sphere.reset();
        mListener.onScaleAndTrans(getRotationMatrix(), sphere.getViewPoint());
    }

    @Override
    protected void onActionDrag(float horizontalAngleDrifting, float verticalAngleDrifting) {
        sphere.translate(mRotationMatrix, horizontalAngleDrifting, verticalAngleDrifting);
        mListener.onScaleAndTrans(getRotationMatrix(), sphere.getViewPoint());
    }

    @Override
    protected void onActionDragWhenScale(float scale) {
        // Pan amount is the midpoint's movement since the last recorded position, clamped like a
        // one-finger drag.
        float dx = Math.max(Math.min(midX - mPreviousX, DRAG_LIMIT), -DRAG_LIMIT);
        float dy = Math.max(Math.min(midY - mPreviousY, DRAG_LIMIT), -DRAG_LIMIT);
        sphere.translate(mRotationMatrix, dx, dy);
        // The next drag, with one finger or two, measures from this midpoint.
        mPreviousX = midX;
        mPreviousY = midY;
        mListener.onScaleAndTrans(getRotationMatrix(), sphere.getViewPoint());
    }

    @Override
    protected void onActionScale(float scaleFactor) {
        // Halfway between the detector's factor and preScale, so with preScale 1 a factor of 0.9
        // becomes 0.95.
        scaleFactor = scaleFactor * 0.5f + preScale * 0.5f;
        // Pinch midpoint relative to the screen centre, which gives 0, divided by half of
        // mScreenHeight for x and half of mScreenWidth for y.
        float x = (midX - (mScreenHeight / 2)) / (mScreenHeight / 2);//Normalize coordinate
        float y = (midY - (mScreenWidth / 2)) / (mScreenWidth / 2);

        // Compounded then clamped: at 3.9 a factor of 1.1 gives 4.29, stored as 4.
        mCurrentScale = mCurrentScale * scaleFactor;
        mCurrentScale = Math.max(MIN_SCALE, Math.min(mCurrentScale, MAX_SCALE));

        sphere.scale(mCurrentScale, MIN_SCALE, MAX_SCALE, x, y);
        mListener.onScaleAndTrans(getRotationMatrix(), sphere.getViewPoint());
    }

    @Override
    public float[] getRotationMatrix() {
        // Multiplying by identity copies mRotationMatrix into the shared buffer.
        Matrix.setIdentityM(matrix, 0);
        Matrix.multiplyMM(matrix, 0, mRotationMatrix, 0, matrix, 0);
        // Row 3 of a sensor rotation matrix is (0,0,0,1), so this makes the w of each transformed
        // point 1/mCurrentScale, e.g. 0.5 at scale 2.
        matrix[15] = 1 / mCurrentScale;
        return matrix;
    }

    /**
     * initViewPoint holds the view in the reference frame and viewPoint holds it rotated by the
     * current matrix; both are kept within |plane x| <= constrain_x and |plane y| <= constrain_y,
     * and scale divides drag steps.
     */
    public class SphereControlWrapper {
        float scale = 1.0f;
        float[] invMatrixRotation = new float[16];
        float[] invMatrixTrans = new float[16];
        public boolean isSetInitialRotationMatrix = false;
        Point initViewPoint = new Point(new float[]{1f, 0f, 0f});
        Point viewPoint = new Point(new float[]{1f, 0f, 0f});
        Point retViewPoint = new Point(new float[]{1f, 0f, 0f});
        /**
         * The constructor and getViewPoint fill these four slots with the viewPoint object itself.
         */
        Point[] viewPointArray = new Point[4];
        float init_constrain_x;
        float constrain_x;
        float init_constrain_y;
        float constrain_y;
        boolean hasConstrain;
        Point crossPoint;
        Point translatePoint;

        public float[] getViewPoint() {
            // Shifts the slots down, puts viewPoint in slot 0 and returns the component-wise mean
            // of all four in retViewPoint's reused array, whose fourth entry stays 1.
            for (int i = 1; i < 4; ++i) viewPointArray[i] = viewPointArray[i - 1];
            viewPointArray[0] = viewPoint;
            float x = 0, y = 0, z = 0;
            for (int i = 0; i < 4; ++i) {
                x += viewPointArray[i].sphere[0];
                y += viewPointArray[i].sphere[1];
                z += viewPointArray[i].sphere[2];
            }
            retViewPoint.set(x / 4, y / 4, z / 4);
            return retViewPoint.sphere;
        }


        public SphereControlWrapper(float angle_x, float angle_y) {
            for (int i = 0; i < 4; ++i) viewPointArray[i] = viewPoint;
            isSetInitialRotationMatrix = false;
            // E.g. angle_x 1 gives 0.57 and angle_y 2 gives 0.5; an angle of 0 gives Infinity,
            // leaving that axis unbounded.
            constrain_x = init_constrain_x = (float) (1 / angle_x - INITIAL_CONSTRAIN_FACTOR); // Calculate constrain factor for different video.
            constrain_y = init_constrain_y = 1 / angle_y;

            hasConstrain = true;
            crossPoint = new Point();
            translatePoint = new Point();

        }

        public boolean translate(float[] rotationMatrix, float horizontalAngleDrifting, float verticalAngleDrifting) {
            // copy writes into its argument, so translatePoint starts as the current view point.
            viewPoint.copy(translatePoint);

            // Vertical drift moves plane x and horizontal drift moves plane y the other way, each
            // divided by scale: at scale 2 a 10 px drag moves 0.006 instead of 0.012.
            translatePoint.trans2(verticalAngleDrifting / scale, -horizontalAngleDrifting / scale);
            // An out-of-bound step is dropped whole, leaving the view unchanged and returning
            // false.
            if (isInBound(translatePoint)) {
                // Undoing the rotation gives the reference-frame point; reapplying it in
                // setRotationMatrix puts viewPoint at the moved position.
                Matrix.invertM(invMatrixTrans, 0, rotationMatrix, 0);
                translatePoint.rotate(invMatrixTrans);

                translatePoint.copy(initViewPoint);
                setRotationMatrix(rotationMatrix);
                return true;
            }
            return false;
        }

        public void setRotationMatrix(float[] rotationMatrix) {
            // On the first call after construction or reset, initViewPoint becomes the inverse
            // rotation of (1,0,0), so the view starts at plane (0,0) whatever the device pose.
            if (!isSetInitialRotationMatrix) {
                Matrix.invertM(invMatrixRotation, 0, rotationMatrix, 0);
                initViewPoint.rotate(invMatrixRotation);
                isSetInitialRotationMatrix = true;
            }
            initViewPoint.copy(viewPoint);
            viewPoint.rotate(rotationMatrix);

            // Out of bounds, the view is pulled to where the ray from the plane origin meets the
            // rectangle, and initViewPoint is re-derived so this rotation maps onto that edge
            // point.
            if (!isInBound(viewPoint)) {
                getCrossPoint(viewPoint);
                crossPoint.copy(viewPoint);
                crossPoint.copy(initViewPoint);
                Matrix.invertM(invMatrixRotation, 0, rotationMatrix, 0);
                initViewPoint.rotate(invMatrixRotation);
            }
        }

        /**
         * For p outside the rectangle, finds where the ray from the origin through p meets it.
         * Points on an axis go to the middle of an edge; otherwise slope k against the corner
         * slope picks the edge. E.g. bounds 0.5 by 1 and p (0.8, 0.4): k 0.5 < 2, so x = 0.5 and y
         * = 0.25.
         */
        private void getCrossPoint(Point p) {
            if (p.x() == 0) {
                if (p.y() > constrain_y) {
                    crossPoint.plain[0] = 0;
                    crossPoint.plain[1] = constrain_y;
                } else {
                    crossPoint.plain[0] = 0;
                    crossPoint.plain[1] = -constrain_y;
                }
            } else if (p.y() == 0) {
                if (p.x() > constrain_x) {
                    crossPoint.plain[0] = constrain_x;
                    crossPoint.plain[1] = 0;
                } else {
                    crossPoint.plain[0] = -constrain_x;
                    crossPoint.plain[1] = 0;
                }

            } else {
                float k = Math.abs(p.y() / p.x());
                if (k > Math.abs(constrain_y / constrain_x)) {
                    if (p.y() > constrain_y) {
                        crossPoint.plain[1] = constrain_y;
                    } else {
                        crossPoint.plain[1] = -constrain_y;
                    }
                    if (p.x() > 0) {
                        crossPoint.plain[0] = constrain_y / k;
                    } else {
                        crossPoint.plain[0] = -constrain_y / k;
                    }

                } else {
                    if (p.x() > constrain_x) {
                        crossPoint.plain[0] = constrain_x;
                    } else {
                        crossPoint.plain[0] = -constrain_x;
                    }
                    if (p.y() > 0) {
                        crossPoint.plain[1] = constrain_x * k;
                    } else {
                        crossPoint.plain[1] = -constrain_x * k;
                    }
                }
            }
            // Keeps the sphere form in step with the new plane position.
            crossPoint.getSphereCoordFromPlainCoord(crossPoint.sphere, crossPoint.plain);
        }


        private boolean isInBound(Point plainPoint) {
            if (!hasConstrain) return true;
            float x = plainPoint.x();
            float y = plainPoint.y();

            // Inclusive, so points exactly on an edge count as inside.
            if (x >= -constrain_x && x <= constrain_x && y >= -constrain_y && y <= constrain_y) return true;

            return false;
        }

        public void reset() {
            // Cleared so the next setRotationMatrix re-anchors to the rotation current then.
            isSetInitialRotationMatrix = false;
            initViewPoint.set(new float[]{1f, 0f, 0f});
            viewPoint.set(new float[]{1f, 0f, 0f});
            constrain_x = init_constrain_x;
            constrain_y = init_constrain_y;
            scale = 1.0f;
        }

        public void scale(float scale, float min_scale, float max_scale, float x, float y) {
            // The zoom's position in its range times 0.1: scale 2.5 in 1..4 adds 0.05 to both
            // bounds, scale 4 adds 0.1.
            float value = ((scale - min_scale) / (max_scale - min_scale)) * 0.1f;
            float lastScale = this.scale;
            this.scale = scale;
            constrain_x = init_constrain_x + value;
            constrain_y = init_constrain_y + value;

            float dx = x - viewPoint.x(), dy = y - viewPoint.y();
            // From scale 1.0 to 1.1 alter is -0.1, so the drift is a tenth of the gap with its
            // sign flipped; zooming out gives a positive alter.
            float alter = 1.0f - scale / lastScale;
            translate(mRotationMatrix, dx * alter, dy * alter);
        }


        public void onFling(float velocityX, float velocityY) {
            // Twenty steps of velocity / 48 / 20 each, e.g. 5 for 4800 px/s; each is
            // bounds-checked on its own, so in-bound steps still apply.
            for (int i = 0; i < 20; ++i) {
                translate(mRotationMatrix, velocityX / FLING_SCALE_FACTOR / 20.0f, velocityY / FLING_SCALE_FACTOR / 20.0f);
            }
        }
    }


    /*
    *   Point keeps a position both as plane coordinates and as a point on the unit sphere.
    * */
    public class Point {
        /**
         * Derived from the sphere, plane x is longitude over 180 degrees and plane y latitude over
         * 90 degrees, each within -1..1.
         */
        float plain[] = new float[3];//[0] = x, [1] = y
        float sphere[] = new float[4];//unit vector in homogeneous form


        /**
         * No wrapping or clamping here; translate checks bounds afterwards.
         */
        public void trans2(float dx, float dy) {
            plain[0] += dx * DRAG_SCALE_FACTOR_X;
            plain[1] += dy * DRAG_SCLAE_FACTOR_Y;
            plain[2] = 1;
            getSphereCoordFromPlainCoord(sphere, plain);
        }

        public void rotate(float[] rotationMatrix) {
            float temp[] = sphere;
            Matrix.multiplyMV(sphere, 0, rotationMatrix, 0, temp, 0);
            // Clamping keeps float error from pushing sphere[2] past 1, where asin in the plane
            // conversion would return NaN.
            sphere[0] = Math.max(Math.min(sphere[0], 1f), -1f);
            sphere[1] = Math.max(Math.min(sphere[1], 1f), -1f);
            sphere[2] = Math.max(Math.min(sphere[2], 1f), -1f);
            sphere[3] = 1f;

            getPlainCoordFromSphereCoord(plain, sphere);
        }

        /**
         * Copies this point into p, not the other way.
         */
        public void copy(Point p) {
            p.plain[0] = this.plain[0];
            p.plain[1] = this.plain[1];
            p.plain[2] = 1;
            p.sphere[0] = this.sphere[0];
            p.sphere[1] = this.sphere[1];
            p.sphere[2] = this.sphere[2];
            p.sphere[3] = 1;
        }

        public float x() {
            return plain[0];
        }

        public float y() {
            return plain[1];
        }


        public void getPlainCoordFromSphereCoord(float plainCoord[], float[] sphereCoord) {
            // (1,0,0) maps to plane (0,0), (0,1,0) to (0.5,0) and (0,0,1) to (0,1); plainCoord[2]
            // is left as is.
            float tetha = (float) Math.atan2(sphereCoord[1], sphereCoord[0]);
            float y /*phi*/ = (float) Math.asin(sphereCoord[2]);
            plainCoord[0] = (float) (tetha / Math.PI);
            plainCoord[1] = (float) (y * 2 / Math.PI);
        }

        public void getSphereCoordFromPlainCoord(float sphereCoord[], float[] plainCoord) {
            // Inverse of the conversion above; plane (0.5, 0) gives (0, 1, 0) up to rounding.
            // sphereCoord[3] is not written.
            sphereCoord[0] = (float) Math.cos(plainCoord[0] * Math.PI) * (float) Math.cos(plainCoord[1] * Math.PI / 2);
            sphereCoord[1] = (float) Math.sin(plainCoord[0] * Math.PI) * (float) Math.cos(plainCoord[1] * Math.PI / 2);
            sphereCoord[2] = (float) Math.sin(plainCoord[1] * Math.PI / 2);
        }

        public void set(float[] pointCoordinate) {
            // Two values are plane coordinates; any other length is read as a sphere vector from
            // its first three entries.
            if (pointCoordinate.length == 2) {
                plain[0] = pointCoordinate[0];
                plain[1] = pointCoordinate[1];
                plain[2] = 1;
                getSphereCoordFromPlainCoord(sphere, plain);
            } else {
                sphere[0] = pointCoordinate[0];
                sphere[1] = pointCoordinate[1];
                sphere[2] = pointCoordinate[2];
                sphere[3] = 1;
                getPlainCoordFromSphereCoord(plain, sphere);
            }
        }

        public void set(float x, float y, float z) {
            // sphere[3] keeps its earlier value.
            sphere[0] = x;
            sphere[1] = y;
            sphere[2] = z;
            getPlainCoordFromSphereCoord(plain, sphere);
        }

        public Point(float[] coordinate) {
            this();
            this.set(coordinate);
            // Recomputes plane from sphere, so a plane x outside -1..1 comes back wrapped, e.g.
            // 1.5 as -0.5.
            getPlainCoordFromSphereCoord(plain, sphere);
        }

        public Point() {
            plain[2] = 1;
            // sphere[3] = 1 lets sphere go straight into Matrix.multiplyMV as a point.
            sphere[3] = 1;
        }
    }
}
