/*
 * Shows one native video stream on an OpenGL surface and captures snapshots from it. setDataSource
 * connects the native stream for the current id, retries, waits for the decode size and then sets
 * isInitialized, after which onDrawFrame on the render thread starts calling the native renderer.
 * drawBitmap only raises a capture request. The next frame with a known decode size reads the GL
 * pixels, converts them to a Bitmap and passes it to Widget.createImageFile. The id from
 * setVideoID selects the native stream for every native call, so it must be set before connecting.
 */
package com.selvetix.vsviewer.view;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.selvetix.vsviewer.ConnectionResult;
import com.selvetix.vsviewer.util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoGLSurfaceView extends GLSurfaceView {
	private static String TAG = "VideoGLSurfaceView";

	private int mID = 0;
	private boolean isInitialized = false;
	private boolean isSetUp = false;
	private boolean isBigSizeImage = false;
	private boolean isCapture = false;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Serves both as the number of extra connection attempts and as the number of one-second waits
	 * for the decode size.
	 */
	private static final int RETRY_LIMIT = 3;
	private String channel = null;
	private Widget.SnapshotCallback mCallback;
	private Renderer renderer = new Renderer();
	private boolean mIsHQ;

	private Context context;

	public VideoGLSurfaceView(Context context) {
		super(context);
		setRenderer(renderer);
		this.context = context;
	}

	public VideoGLSurfaceView(Context context, AttributeSet attribute_set) {
		super(context, attribute_set);
		setRenderer(renderer);
		this.context = context;
	}

	private class Renderer implements GLSurfaceView.Renderer {
		@Override
		public void onDrawFrame(GL10 gl) {
			if (isInitialized) {
				NativeCalls.renderSreaming(mID);
				isSetUp = true;
			}

			// A capture request stays pending across frames until the decoder reports a positive
			// size. Pixels are read at the surface size mWidth × mHeight, while w and h are the
			// decoded size passed on to file creation.
			if (isCapture) {
				int w = NativeCalls.getDecodeWidth(mID);
				int h = NativeCalls.getDecodeHeight(mID);
				if (w > 0 && h > 0) {
					// Four bytes per RGBA pixel, so a 640×480 surface needs 1,228,800 bytes.
					ByteBuffer buff = ByteBuffer.allocateDirect(mWidth
							* mHeight * 4);
					buff.order(ByteOrder.nativeOrder());
					gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA,
							GL10.GL_UNSIGNED_BYTE, buff);
					Bitmap bmp = screenShot(buff, mWidth, mHeight);
					writeToSD(bmp, w, h, mCallback);
					isCapture = false;
					mCallback = null;
				}
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			/*
			 * 在大小改变时,重新设置大小
			 */
			NativeCalls.initOpenGLes(mID);
			mWidth = width;
			mHeight = height;
			NativeCalls.initFrameStorage(mWidth, mHeight, mID);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_PROJECTION);
		}

		private Bitmap screenShot(ByteBuffer buf, int width, int height) {
			int imageLen = width * height;
			int bitmapBuffer[] = new int[imageLen];
			// Each int holds one RGBA pixel read in native byte order. On a little-endian device
			// the bytes R,G,B,A form 0xAABBGGRR, which setPixels reads as ARGB with red and blue
			// exchanged. The loop below undoes this.
			buf.asIntBuffer().get(bitmapBuffer);

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			// flip vertically: GL rows start at the bottom
			bitmap.setPixels(bitmapBuffer, imageLen - width, -width, 0, 0, width, height);

			short sBuffer[] = new short[imageLen];
			ShortBuffer sb = ShortBuffer.wrap(sBuffer);
			bitmap.copyPixelsToBuffer(sb);

			// swap red and blue channels
			for (int i = 0; i < imageLen; ++i) {
				short v = sBuffer[i];
				// In RGB565, red sits in bits 11–15, green in 5–10 and blue in 0–4. The first term
				// moves red down, the second moves blue up, and green stays put, so 0xF800 (full
				// red) becomes 0x001F.
				sBuffer[i] = (short) (((v & 0xf800) >> 11) | ((v & 0x1f) << 11) | (v & 0x7e0));
			}
			// copyPixelsToBuffer advanced the buffer position, so it must return to the start
			// before copyPixelsFromBuffer reads it back.
			sb.rewind();
			bitmap.copyPixelsFromBuffer(sb);
			return bitmap;
		}

		private void writeToSD(Bitmap input, int w, int h) {
			writeToSD(input, w, h, null);
		}
		
		private void writeToSD(Bitmap input, int w, int h, Widget.SnapshotCallback callback) {
			// Without a channel name, the file is named from "camview" and always saved as a
			// big-size image.
			if (TextUtils.isEmpty(channel)) {
				Widget.createImageFile(context, "camview", input, true, w, h, callback);
			} else {
				Widget.createImageFile(context, channel, input, isBigSizeImage, w, h, callback);
			}
		}
	}

	/**
	 * Switches back to continuous rendering.
	 */
	public void resetRender() {
		this.setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	/*
	 * 设置当前被渲染的画面
	 */
	public void setVideoID(int p) {
		mID = p;
		// -1 is mapped to 0, so stream 0 is used when no real id is given.
		if (mID == -1) {
			mID = 0;
		}
	}

	public int getVideoID() {
		return mID;
	}

	public boolean isSetUp() {
		return isSetUp;
	}

	public ConnectionResult setDataSource(String url, String user, String pass,
			boolean isHQ, int port) {
		mIsHQ = isHQ;
		ConnectionResult result = new ConnectionResult();
		result.resultCode = NativeCalls.connection(mID, url, user, pass, port);
		// These two result codes return at once without retrying. Like other failures they set
		// isSetUp, so callers polling isSetUp stop waiting, while isInitialized stays false and
		// nothing is rendered.
		if (result.resultCode == 401 || result.resultCode == -995) {
			isSetUp = true;
			return result;
		}
		if (result.resultCode != 0) {
			int cnt = 0;
			// Makes up to RETRY_LIMIT further attempts, so at most four connection calls in total.
			while (result.resultCode != 0 && cnt < RETRY_LIMIT) {
				result.resultCode = NativeCalls.connection(mID, url, user, pass, port);
				cnt++;
			}

			if (result.resultCode != 0) {
				isSetUp = true;
				return result;
			}
		}
		result.decodeWidth = NativeCalls.getDecodeWidth(mID);
		result.decodeHeight = NativeCalls.getDecodeHeight(mID);
		/*
		 * 一開始會無法取得畫面長寬資訊
		 */
		int cnt = 0;
		// Polls up to three times, one second apart. If the size is still unknown, it proceeds
		// anyway and returns the non-positive values.
		while ((result.decodeWidth <= 0 || result.decodeHeight <= 0)
				&& cnt < RETRY_LIMIT) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			result.decodeWidth = NativeCalls.getDecodeWidth(mID);
			result.decodeHeight = NativeCalls.getDecodeHeight(mID);
			cnt++;
		}
		LogUtils.d(TAG, "Decode bounds ", mID, ": ", result.decodeWidth, ", ", result.decodeHeight);

		// From here on, onDrawFrame renders this id.
		isInitialized = true;

		return result;
	}

	public void setInit(boolean is_init) {
		isInitialized = is_init;
	}

	public void deAlloc() {
		// Native resources are freed only after a successful connection, but the flag clears
		// either way so rendering stops.
		if (isInitialized) {
			NativeCalls.deAlloc(mID);
		}
		isInitialized = false;
	}

	public void screenShot() {
	}

	public void drawBitmap(String file, boolean is_big_size_image) {
		drawBitmap(file, is_big_size_image, null);
	}

	public void drawBitmap(String file, boolean is_big_size_image, Widget.SnapshotCallback callback) {
		// This only stores the request, and the capture happens later in onDrawFrame. A second
		// call before then replaces the pending name, size flag and callback.
		isCapture = true;
		channel = file;
		isBigSizeImage = is_big_size_image;
		mCallback = callback;
	}

	public void setScale(float scale_x, float scale_y) {
		NativeCalls.setScale(mID, scale_x, scale_y);
	}

	public void setCoordinate(float x, float y) {
		NativeCalls.setCoordinate(mID, x, y);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);

	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Each invalidate also keeps the surface behind the window rather than on top of other
		// views.
		this.setZOrderOnTop(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
