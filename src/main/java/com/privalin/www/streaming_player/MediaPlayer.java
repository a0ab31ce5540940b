/*
 * Plays one camera stream through a Streaming.MediaReader. open starts an OpenWorker thread that
 * calls startMedia repeatedly until closed, and the StreamListener passed to it turns reader
 * callbacks into audio playback, status codes, snapshots and video frames. Each video frame is
 * stored for the GL renderer, then the callback blocks on a condition of _videoLock until
 * endRender signals or the player closes. close runs its teardown once per open, stopping audio,
 * releasing the reader and clearing the shared working flag so the worker exits. _closeLock orders
 * open against close, and _frameLock guards the single pending frame.
 */
package com.privalin.www.streaming_player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.hs.kbro.kbrohs.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MediaPlayer implements MediaStadus {
	/**
	 * Static and shared by every player: it skips a message equal to the previous one and tags
	 * output with the static name, which is whichever player was named last.
	 */
	private static Streaming.Logger _logger = new Streaming.Logger() {

        String lastMsg = null;
		@Override
		public void log(String msg) {
            if ( lastMsg != null && lastMsg.equals(msg))
                return;
			Log.wtf("HsuMediaReader", "Log:[" + name + "] [" + msg + "]");
            lastMsg = msg;
		}

	};

	/**
	 * One decoded picture as separate Y, U and V plane buffers plus its dimensions and row stride.
	 */
	public class YUVFrame {
		public ByteBuffer y;
		public ByteBuffer u;
		public ByteBuffer v;
		public int width;
		public int height;
		public int stride;
	}

	public interface Listener {
		public void onBeforeFrameReceived();

		public void onAfterFrameReceived();
	}


		/**
		 * post and localQuit only work after run has executed on some thread, because _handler and
		 * _looper are assigned there.
		 */
		private class LocalLooper implements Runnable {

            private Handler _handler;
            private Looper _looper;

            public LocalLooper() {
                Log.d("HsuMPLocalLoop", playerName + " new looper");
            }

            @Override
            public void run() {
                Log.d("HsuMPLocalLoop", playerName + " run");
                Looper.prepare();
                _handler = new Handler();
                _looper = Looper.myLooper();
            }

		    public void localQuit() {
                Log.d("HsuMPLocalLoop", playerName+ " localQuit");
                _looper.quit();
            }

			public void post(Runnable r){
                Log.d("HsuMPLocalLoop", "post");
                _handler.post(r);
            }

        }


	static String name;
	/**
	 * One-element flag shared by reference: each OpenWorker keeps the array it saw at start, and
	 * close sets that array's element false then installs a new true array, so a later worker is
	 * not stopped by the old signal.
	 */
	boolean[] working = null;

	static int Count = 0;

    long playId = System.currentTimeMillis();
	final String TAG = "HsuMediaPlayer";

    public void setNewName(String newName){
	    name = newName;
        playerName = newName;
    }

    private Context _context;
    public String playerName;
	public boolean logout = false;

	private class OpenWorker implements Runnable {

		OpenWorker(Streaming.StreamListener listener, String key, String device_id, int stream_index) {
			_listener = listener;
			_key = key;
			_device_id = device_id;
			_stream_index = stream_index;
		}

		@Override
		public void run() {
            // Captured once so a close during this run ends this loop even after working is
            // replaced.
            final boolean[] workingFlag = working;

            if (logout) {
                Log.wtf("HsuOpenWorker", "[" + playerName + "] run0 start. [ " + _key + " ]/[ " + _device_id + " ]/[ " + _stream_index + " ]");
            }
            _reader.startMedia(_listener, _key, _device_id, _stream_index);
			// Keep restarting the stream until closed
			while (workingFlag[0] && !_closed) {

			    // close interrupts this thread, which cuts the sleep short; the exception is
			    // ignored and _closed is checked next.
			    try {	Thread.sleep(800); } catch(Exception e) {  }
			    if (_closed) break; // 等待中已關閉

                _status = STATUS_CONNECTING;
                if (logout) {
                    Log.wtf("HsuOpenWorker", "[" + playerName + "] runX start. [ " + _key + " ]/[ " + _device_id + " ]/[ " + _stream_index + " ]");
                }
				_reader.startMedia(_listener, _key, _device_id, _stream_index);
			}
			// Harmless when close already ran, since close returns at once if _closed is set.
			close("OpenWorker");
			_status = STATUS_DISCONNECTED;

			if (logout) {
				Log.wtf("HsuOpenWorker", "[" + playerName + "] run finished " + workingFlag[0] + "/" + _closed);
			}

		}

		private Streaming.StreamListener _listener;
		private String _key;
		private String _device_id;
		private int _stream_index;
	}

	private Streaming.MediaReader _reader = null;

	private GLSurfaceView _view;
	private Renderer _renderer;
	private AudioTrack _audio;

	private ReentrantLock _closeLock;
	private ReentrantLock _videoLock;
	private ReentrantLock _frameLock;
	/**
	 * Bound to _videoLock: renderVideo waits on it while endRender signals it, so both sides must
	 * hold _videoLock.
	 */
	private Condition _renderLock;

	private OpenWorker worker;
	private boolean _closed;

	private int _status;
	/**
	 * Set by a rendering notification and cleared by seekMedia, allowing one seek per
	 * notification.
	 */
	private boolean _can_seek;

	private YUVFrame _currentVideoFrame;

	private int _current_width;
	private int _current_height;

	private ArrayList<Listener> _listeners;

	static {
		Streaming.setLogger(_logger);
	}

	public MediaPlayer(Context context, String _name) {
        _context = context;

		_listeners = new ArrayList<Listener>();
		_closeLock = new ReentrantLock();
		_videoLock = new ReentrantLock();
		_frameLock = new ReentrantLock();
		_renderLock = _videoLock.newCondition();

	    playerName = _name;
	    name = _name;

		_reader = new Streaming.MediaReader(_name);
	}


	public int getCurrentStatus(){
		return _status;
	}

	public void open(String key, String _device_id, int _stream_index, boolean useAudio) {

		if (_reader == null) {
            Log.d(TAG+playId, "MediaPlayer No Reader. Abort ["+key+"] -- "+_device_id + " | " + useAudio);
            return;
		}

		_closeLock.lock();

		// Created only on the first open; close later swaps in a fresh array instead of nulling
		// it.
		if (working == null)
			working = new boolean[] { true };

		// Count is static, so it cycles 0 to 20 and back across all players.
		if (Count == 20)
			Count = 0;
		else
			Count++;

		// Status and _closed are reset even when an existing live worker is kept below.
		_status = STATUS_CONNECTING;
		_closed = false;
		try {
			_reader.useAudio(useAudio);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A new worker thread starts only when none exists or the previous one has ended;
		// otherwise the running thread keeps its original key, device and stream index.
		if (this.worker == null || !this.workingThread.isAlive()) {
			this.worker = new OpenWorker(new Streaming.StreamListener() {

				// One frame object is reused for every callback, and its fields hold the buffers
				// passed in, not copies.
				YUVFrame frame = new YUVFrame();
                long workerId = System.currentTimeMillis();

                // Maps a render notification to a player status, -1 means unchanged
                private int[] renderStatusResponse = new int[] {
                        -1, -1, STATUS_CONNECTING,
                        -1, STATUS_CONNECTED, STATUS_EOF,
                        -1, -1,
                        -1, STATUS_TIME,
                        STATUS_AUTH_FAILED, STATUS_DEVICE_NOT_FOUND, STATUS_DEVICE_NOT_FOUND,
                        STATUS_TIMEOUT_ERROR, STATUS_HOST_ERROR,
                        STATUS_PATH_ERROR, STATUS_AUTH_ERROR,
                        STATUS_DEVICE_NOT_FOUND, -1
                };

                // Error codes take precedence over the status above
                private int[] renderStatusError = new int[] {
                        -1, -1, -1,
                        -1, -1, -1,
                        -1, -1,
                        -1, -1,
                        -1,-1, ERROR_H207,
                        ERROR_H202, ERROR_H202, ERROR_H202,
                        ERROR_H205, ERROR_H202, -1
                };

				@Override
				public void renderVideo(int width, int height, int stride,
						ByteBuffer y, ByteBuffer u, ByteBuffer v) {
					_videoLock.lock();
					try {
						if (_closed) {
							close("renderVideo 1");
							return;
						}
						_current_width = width;
						_current_height = height;

						frame.width = width;
						frame.height = height;
						frame.stride = stride;
						frame.y = y;
						frame.u = u;
						frame.v = v;

						setCurrentVideoFrame(frame);

						for (Listener obj : _listeners) {
							obj.onBeforeFrameReceived();
						}

						// The view renders only on request, so this call is what schedules drawing
						// of the frame just stored.
						_view.requestRender();

						// Wait for the renderer to draw the frame
						while (true) {
							try {
								// await releases _videoLock while waiting, which lets beginRender
								// acquire it; each 800 ms timeout rechecks _closed and otherwise
								// keeps waiting.
								if (_renderLock
										.await(800, TimeUnit.MILLISECONDS))
									break;
								if (_closed) {
									close("renderRequest 1");
									return;
								}
							} catch (InterruptedException ex) {
								ex.printStackTrace();
								break;
							}
						}

						if (_closed)
							return;

						for (Listener obj : _listeners) {
							obj.onAfterFrameReceived();
						}
					} finally {
						_videoLock.unlock();
					}

                    long curTimeStamp = System.nanoTime() / 1000;

				}

				@Override
				public void renderNotify(int status) {
					if (_listeners != null)
						for (Listener obj : _listeners) {
							obj.onBeforeFrameReceived();
						}
					switch (status) {
					case RenderStatus.NOTIFY_AUDIO_CODEC:
						if (!_closed) {
							setupAudio();
						} else {
							close("NOTIFY_AUDIO_CODEC");
						}
						break;
					case RenderStatus.NOTIFY_VIDEO_CODEC:
						if (!_closed) {
							setupVideo();
						} else {
							close("NOTIFY_VIDEO_CODEC");
						}
						break;
					case RenderStatus.NOTIFY_RENDERING:
						_can_seek = true;
						break;
					case RenderStatus.NOTIFY_DISCONNECTED:
						// Returning early keeps an auth failure from being overwritten and skips
						// onAfterFrameReceived for this call.
						if (_status == STATUS_AUTH_FAILED) {
							return;
						}
						break;
					}

                    // status indexes both tables directly, so it must fall within them; the error
                    // table is checked first, e.g. status 4 finds -1 there and takes
                    // STATUS_CONNECTED from the response table.
                    if ( renderStatusError[status] != -1){
                        _status = renderStatusError[status];
                    }
                    else if ( renderStatusResponse[status] != -1){
                        _status = renderStatusResponse[status];
                    }

					for (Listener obj : _listeners) {
						obj.onAfterFrameReceived();
					}
				}

				@Override
				public void renderAudio(byte[] data) {
					feedAudio(data);
				}

				@Override
				public void renderImage(int width, int height,
						java.nio.ByteBuffer image, int videoStride) {
					try {
						Log.d("HsuSkyPlayer", "renderImage");

						// Input is packed 3-byte RGB per pixel with videoStride bytes per row.
						Bitmap bImage = Bitmap.createBitmap(width, height,
								Bitmap.Config.RGB_565);
						byte[] rgb = new byte[image.remaining()];
						image.get(rgb);

						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								int offset = y * videoStride + x * 3;
								int r = rgb[offset + 0] & 0xFF;
								int g = rgb[offset + 1] & 0xFF;
								int b = rgb[offset + 2] & 0xFF;

								// Subtracting 16777216 sets the top byte to 0xFF, so black (0,0,0)
								// becomes 0xFF000000, an opaque pixel.
								int pix = b + (g << 8) + (r << 16) - 16777216;
								bImage.setPixel(x, y, pix);
							}
						}

						// save to gallery
						String uri = CapturePhotoUtils.insertImage(_context.getContentResolver(),
								bImage, "", "");
						Log.d("HsuSkyPlayer", "renderImage : " + uri);

                        // Shows the screenshot layout for about two seconds from a background
                        // thread, then hides it; _context must be an Activity for these casts.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                ((Activity)_context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((Activity) _context).findViewById(R.id.layout_screenshot).setVisibility(View.VISIBLE);
                                    }
                                });
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                ((Activity)_context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (((Activity) _context).findViewById(R.id.layout_screenshot) != null)
                                            ((Activity) _context).findViewById(R.id.layout_screenshot).setVisibility(View.GONE);
                                    }
                                });

                            }

                        }).start();


					} catch (Exception e) {
						e.printStackTrace();
					}

                }
			}, key, _device_id, _stream_index);
			this.workingThread = new Thread(this.worker);
			this.workingThread.start();
		}

		_closeLock.unlock();
	}

    Thread workingThread;


	/**
	 * Retries shutdownNow every 1.6 s until the pool ends; if the waiting thread is interrupted it
	 * cancels once more and restores the interrupt flag.
	 */
	void shutdownAndAwaitTermination(ExecutorService pool) {
		pool.shutdown(); // Disable new tasks from being submitted

		int count = 1;

		try {
			// Wait a while for existing tasks to terminate
			while (!pool.awaitTermination(1600, TimeUnit.MILLISECONDS)) {
				pool.shutdownNow(); // Cancel currently executing tasks

				Log.d(TAG, "Pool did not terminate " + count);
				count++;

			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();

			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}

	}

	public void close(String fromCaller) {
		// Unlocked fast path; _closed is checked again under _closeLock so only one caller tears
		// down.
		if (_closed) {
			return;
		}
		_closeLock.lock();

		if (!_closed) {
			_closed = true;

			try {
				// Failures here, including no track having been created, are ignored so the reader
				// is still shut down.
				_audio.stop();
				_audio.release();
			} catch (Exception ex) {
			}

			try {
				if (_reader != null) {
					if (isUsingAudio())
						_reader.useAudio(false);
					if (isUsingVideo())
						_reader.useVideo(false);
					_reader.stopMedia();
					_reader.release(fromCaller);
				}
			} catch (Exception ex) {
			}

			// Clearing the old flag and interrupting the thread ends the OpenWorker loop; the new
			// array lets a later open start a fresh worker.
			if (this.working != null) {
				this.working[0] = false;
				this.working = new boolean[] { true };
				if ( this.workingThread != null )
				    this.workingThread.interrupt();
			}
			_audio = null;

		}
		_closeLock.unlock();
	}

	private void setupAudio() {

		int frequency = _reader.getFrequency();
		int channelConfig = _reader.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO
				: AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

		// Doubles the platform minimum; getMinBufferSize returns negative error codes, which the
		// check below turns into an early return with no track.
		int buffer_size = AudioTrack.getMinBufferSize(frequency, channelConfig,
				audioFormat) * 2;
		if (buffer_size < 1)
			return;

		// The previous track is released before replacement, so a codec change doesn't leave an
		// older track allocated.
		if (_audio != null)
			_audio.release();
		_audio = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
				channelConfig, audioFormat, buffer_size, AudioTrack.MODE_STREAM);
		_audio.play();
	}

	private void setupVideo() {
		_reader.useVideo(true);
	}

	private void feedAudio(byte[] data) {
		if (_audio == null)
			return;
		// Audio arriving before setup or after stop is dropped.
		if (_audio.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			return;
		_audio.write(data, 0, data.length);
	}

	void setCurrentVideoFrame(YUVFrame frame) {
		try {
			_frameLock.lock();
			_currentVideoFrame = frame;
		} finally {
			_frameLock.unlock();
		}
	}

	YUVFrame getCurrentVideoFrame() {
		YUVFrame result = null;
		try {
			_frameLock.lock();
			result = _currentVideoFrame;
			// Take-and-clear: each stored frame is returned once, and null means no new frame
			// since the last call.
			_currentVideoFrame = null;
		} finally {
			_frameLock.unlock();
		}
		return result;
	}

	void beginRender() {
		_videoLock.lock();
	}

	void endRender() {
		// Must run on the thread that called beginRender, since signal requires holding
		// _videoLock; it wakes renderVideo's wait.
		_renderLock.signal();
		_videoLock.unlock();
	}

	public void useAudio(boolean use) {
		if (_audio == null)
			return;
		if (use)
			_audio.play();
		else
			_audio.stop();
			// Runs for both values of use, since the else covers only stop(); with no track the
			// method returns before reaching the reader.
			_reader.useAudio(use);
	}

	public void useVideo(boolean use) {
		if (_reader != null)
			_reader.useVideo(use);
	}

	public boolean isUsingAudio() {
		if (_reader == null)
			return false;
		return _reader.isUsingAudio();
	}

	public boolean isUsingVideo() {
		if (_reader == null)
			return false;
		return _reader.isUsingVideo();
	}

	public void captureImage() {
		_reader.captureImage();
	}

	public float getCurrentTime() {
		return _reader.getCurrentTime();
	}

	public float getDuration() {
		return _reader.getDuration();
	}

	public void talk(byte[] data, int length) {
		_reader.talk(data, length);
	}

	public void flush_talk_buffer() {
		_reader.flush_talk_buffer();
	}

	public void seekMedia(float position) {
		if (_can_seek) {
			_reader.seekMedia(position);
			_can_seek = false;
		}
	}

	public void setDrawable(GLSurfaceView glView, double[] cameraAngle, boolean is180) {
		// Repeated calls with the same view are ignored, as GLSurfaceView accepts only one
		// setRenderer call.
		if (_view == glView) {
			return;
		}
		_view = glView;
		_renderer = new Renderer(this, cameraAngle, is180);
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(_renderer);
		// Draw only on requestRender, which renderVideo, setScaleAndTrans and invalidate issue.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void addListener(Listener listener) {
		// Holds at most one listener: adding replaces any earlier one.
		this._listeners.clear();
		this._listeners.add(listener);
	}

	/**
	 * Needs setDrawable first, since _renderer and _view are only set there.
	 */
	public void setScaleAndTrans(float[] mScale, float[] mTrans) {
		_renderer.setScaleAndTrans(mScale, mTrans);
		_view.requestRender();
        _view.invalidate();
	}

	public void switchModel() {
        boolean now_mode = getMode();
        boolean now_show_mode = getShowMode();

        // Show mode toggles only when the renderer reports mode true.
        if (now_mode) {
            _renderer.setMode(!now_show_mode);
        }
	}

    public void invalidate(){
        _view.requestRender();
        _view.invalidate();
    }

	public boolean getShowMode() {
		return _renderer.getShowMode();
	}

    public boolean getMode() {
        return _renderer.getMode();
    }


}
