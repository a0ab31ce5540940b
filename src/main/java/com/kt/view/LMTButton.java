/*
 * A TextView used as a button that changes text colour on press and draws its own outline with cut
 * corners. It overrides setOnClickListener to keep the caller's listener and registers itself as
 * the real listener, logging each click before passing it on. Its normal and pressed colours come
 * from a String tag, either "normal|pressed" or one normal colour. The button_ok id gets a blue
 * background and a fixed release colour.
 */
package com.kt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.hs.kbro.kbrohs.R;

public class LMTButton extends TextView implements View.OnClickListener{

    /**
     * The caller's listener; the listener registered with the superclass is always this view.
     */
    View.OnClickListener click;

    String textColor = "#ff000000";
    String textColorPressed = "#ff8c8c8c";

    @Override
    public void setOnClickListener(View.OnClickListener o) {
        // The listener is stored instead of being passed to super, so clicks reach onClick here
        // first. The constructor's super.setOnClickListener call bypasses this override.
        click = o;
    }

    public LMTButton(Context c, AttributeSet as){
        super(c, as);
        if(getId() == R.id.button_ok)
            this.setBackgroundResource(R.drawable.background_grid_button_blue);
        super.setOnClickListener(this);
        // The tag must be a String. For example, "#ff000000|#ff888888" sets the normal and then
        // the pressed colour, while a single value sets only the normal colour. Color.parseColor
        // throws on a malformed value when the button is touched.
        if(getTag()!=null){
            String str = (String) getTag();
            if(str.contains("|")){
                textColor = str.split("\\|")[0];
                textColorPressed = str.split("\\|")[1];
            }else
                textColor = str;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only the colour changes here; the event still goes to super, so click handling
        // continues.
        switch (e.getAction()) {
            // 按下时的文字颜色
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_BUTTON_PRESS:
                this.setTextColor(Color.parseColor(textColorPressed));
                break;

            // 松开时的文字颜色
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                // button_ok ignores the tag's normal colour on release.
                if(getId() == R.id.button_ok)
                    this.setTextColor(Color.parseColor("#ff6F99FC"));
                else
                    this.setTextColor(Color.parseColor(textColor));
                break;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onClick(View v) {
        if(click!=null) {

            Log.d("HsuLMTButton","onClick");
            click.onClick(v);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint();

        p.setColor(getCurrentTextColor());

        p.setStrokeWidth(3.0f);


        // The four edges are inset 2 px and stop 8 px short of each corner. On a 100x40 view, the
        // top edge runs from (8,2) to (92,2).
        canvas.drawLine(8, 2, getWidth() - 8, 2, p);
        canvas.drawLine(2, 8, 2, getHeight() - 8, p);
        canvas.drawLine(8, getHeight() - 2, getWidth() - 8, getHeight() - 2, p);
        canvas.drawLine(getWidth() - 2, 8, getWidth() - 2, getHeight() - 8, p);

        // Diagonals join the ends of the edges to cut the corners, for example from (8,2) to
        // (2,8).
        canvas.drawLine(8, 2, 2, 8, p);
        canvas.drawLine(8, getHeight() - 2, 2, getHeight() -8, p);
        canvas.drawLine(getWidth() - 8, 2, getWidth() - 2, 8, p);
        canvas.drawLine(getWidth() - 8, getHeight() - 2, getWidth() - 2, getHeight() -8, p);
    }
}
