/*
 * A VideoView whose onMeasure ignores the video's own size: with both sizes held at 0,
 * getDefaultSize takes whatever width and height the parent's measure specs allow, so the view
 * fills its bounds, and an unspecified spec yields 0.
 */
package com.hs.kbro.kbrohs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView2 extends VideoView {

	private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    
    public CustomVideoView2(Context context){
    	super(context);
    }
    
    public CustomVideoView2(Context context, AttributeSet attrs){
    	super(context, attrs);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
