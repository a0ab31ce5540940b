/*
 * Paints a 3-pixel blue outline around the view's own bounds. setDimension stores a width and
 * height, but drawing uses getWidth() and getHeight().
 */
package com.selvetix.vsviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RectangleView extends View {
    private Paint mPaint = new Paint();
    private float width;
    private float height;
    private Context mContext;

    public RectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public void setDimension(int widthDimension, int heightDimension) {
        width = widthDimension;
        height = heightDimension;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The paint settings are reapplied on each draw. STROKE style draws only the border, not a
        // filled box.
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeWidth(3);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }

}
