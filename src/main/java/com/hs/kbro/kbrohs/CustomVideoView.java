/*
 * A TextureView that plays video through its own MediaPlayer and passes its playback and listener
 * methods straight to that player. Callers call setTextureListener so that
 * onSurfaceTextureAvailable can attach the player's output surface. They also call setRootParam
 * before pinch-zooming, because the scale listener writes the zoomed size into the parent's layout
 * params. Touches are consumed and passed only to the callback given to setTouch.
 */
package com.hs.kbro.kbrohs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

@SuppressLint("NewApi")
public class CustomVideoView extends TextureView implements  TextureView.SurfaceTextureListener {
	
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	CustomVideoView mVodView;
	MediaPlayer mediaPlayer;
	/**
	 * The parent view's layout params, captured by setRootParam; it stays null until then, and
	 * scaling writes width and height into this same object.
	 */
	private ViewGroup.LayoutParams mRootParam;

    /**
     * Both stay 0, so getDefaultSize in onMeasure falls back to the size the parent allows: an
     * EXACTLY or AT_MOST spec of 1080 px gives 1080, and an UNSPECIFIED spec gives 0.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

	View.OnTouchListener touch;
	DisplayMetrics dm;

	/**
	 * Lower bound for the zoomed width in onScale; it is not assigned in this class, so it is 0
	 * unless set from the package.
	 */
	int MIN_WIDTH;
	public void setVideoURI(Uri uri) {    }

    public void pause(){ mediaPlayer.pause(); }
    public void start(){ mediaPlayer.start(); }
    public boolean isPlaying() { return mediaPlayer.isPlaying(); }
    public void seekTo(int msec) { mediaPlayer.seekTo(msec); }
    public int getDuration() { return mediaPlayer.getDuration(); }
    public int getCurrentPosition() { return mediaPlayer.getCurrentPosition(); }
    /**
     * The player needs a data source before prepareAsync, and it is ready only once the
     * OnPreparedListener fires, so start, seekTo and getDuration belong after that callback. A
     * second call on the same player without reset throws IllegalStateException.
     */
    public void setVideoUrl(String uri) throws IOException {
        mediaPlayer.setDataSource(uri);
        mediaPlayer.prepareAsync();
        Log.d("HsuCVV","setVideoUrl and prepareAsync");
    }

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { mediaPlayer.setOnCompletionListener(l);}
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) { mediaPlayer.setOnErrorListener(l);}

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mediaPlayer.setOnPreparedListener(l);
    }

    /**
     * Registers this view for surface callbacks, which is how onSurfaceTextureAvailable gets to
     * hand the player its surface; it also sets the music stream and keeps the screen on during
     * playback.
     */
    void setTextureListener() {
		this.setSurfaceTextureListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);
	  }

    public CustomVideoView(Context context){
    	super(context);

		// 偵測縮放
		mVodView = this;
		mediaPlayer = new MediaPlayer();
		mScaleGestureDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());
		mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());
		// Returning true consumes every touch; the only reaction is the setTouch callback, if one
		// was given.
		mVodView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(touch!=null)touch.onTouch(v, event);
				return true;
			}
		});
    }
    
    public CustomVideoView(Context context, AttributeSet attrs){
    	super(context, attrs);
		mVodView = this;
    	mediaPlayer = new MediaPlayer();
		// 偵測縮放
		mScaleGestureDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());
		mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());

		mVodView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(touch!=null)touch.onTouch(v, event);
				return true;
			}
		});
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
    
    public void setFixedVideoSize(int width, int height) {
    }
    
    public void setRootParam() {
    	mRootParam = ((View)getParent()).getLayoutParams();
    }

    public void setTouch(OnTouchListener t) {
		touch = t;
    }

    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
    	public boolean onSingleTapConfirmed(MotionEvent e) {
			if(mVodView==null) return false;
    		// A confirmed single tap toggles playback: a tap while playing pauses, and any other
    		// tap starts.
    		if (mVodView.isPlaying()) mVodView.pause();
            else mVodView.start();
    		return true;
    	}
    }
	private class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
	    private int scaledWidth, scaledHeight;

		@Override
	    public boolean onScale(ScaleGestureDetector detector) {
			// The compound multiply truncates to int at each step: a width of 1000 at factor 1.05
			// gives 1050, then 0.99 gives 1039 rather than 1039.5.
			scaledWidth *= detector.getScaleFactor();
			scaledHeight *= detector.getScaleFactor();
			// Below MIN_WIDTH, the size snaps back to the view's current on-screen size.
			if (scaledWidth < MIN_WIDTH) {
				scaledWidth = mVodView.getWidth();
				scaledHeight = mVodView.getHeight();
			}

            Log.d("HsuCVV","onScale scale="+detector.getScaleFactor()+", w="+scaledWidth+", h="+scaledHeight);
	    	mVodView.setFixedVideoSize(scaledWidth, scaledHeight);
			// Throws NullPointerException unless setRootParam ran first; changing the fields does
			// not request a layout by itself, so the new size shows on the next layout pass.
			mRootParam.width = scaledWidth;
			mRootParam.height = scaledHeight;
	    	return true;
	    }
		@Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Each gesture starts from the size currently shown, so successive pinches compound.
			scaledWidth = mVodView.getWidth();
			scaledHeight = mVodView.getHeight();
	        return true;
	    }
		@Override
	    public void onScaleEnd(ScaleGestureDetector detector) {
	    }
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each new texture is wrapped in a new Surface and given to the player as its video
        // output.
        mediaPlayer.setSurface(new Surface(surfaceTexture));
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

}
