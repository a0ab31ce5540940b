/*
 * Thread that opens one camera stream on the UI thread after a one second delay, waits RetryTime,
 * and then checks whether it is still the Sky's current thread. If a newer thread replaced it, it
 * closes the player; if the player is still connecting, it closes it, waits again, optionally
 * posts a log, and reports an error on the UI thread. The constructor registers the instance as
 * sky.playThread, so the newest instance passes the identity check.
 */
package com.hs.kbro.kbrohs.ipcam;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.data.Sky;
import com.hs.kbro.kbrohs.ui.Cutview;
import com.obdenor.SkyView;
import com.privalin.www.streaming_player.MediaPlayer;
import com.privalin.www.streaming_player.SkywatchAPI;

public class PlayerThread extends Thread {
	
	public static int RetryCount = 1;
	/**
	 * Milliseconds used for both waits in run: 15 * 1000 = 15000, so a stuck connection is
	 * reported after about 31 s (1 s + 15 s + 15 s).
	 */
	public static long RetryTime = 15 * 1000;
	
	Activity act= null;
	Sky sky;
	
	long id = -1;
	
	String name = "PlayerThread";

	MediaPlayer camPlayer = null;
	Ipcam cam;
	
	String api_key=null,
	       device_id=null;
	int stream_index=0;
	
	boolean ssl_option = false;
	
	CamApi camApi;
	
	public PlayerThread(Activity act, Sky sky, CamApi camApi, String api_key, String device_id, int stream_index, boolean ssl_option){
		this.act = act;
		this.sky = sky;

		this.camApi = camApi;
		
		// The player is captured at construction; the UI runnable compares it with sky.camPlayer
		// so that a player swapped in later is not opened by this thread.
		camPlayer = sky.camPlayer;
		
		this.api_key = api_key;
		this.device_id = device_id;
		this.stream_index = stream_index;
		
		this.ssl_option = ssl_option;
		
		// Construction time in milliseconds, used only to tell threads apart in logs.
		id = System.currentTimeMillis();
		
		cam = sky.getIpcam();
		
		// Registering here, not in run, means a thread constructed later replaces this one before
		// this one wakes from its wait.
		this.sky.playThread = this;

		android.os.Process.setThreadPriority(-1);
	}
	
	public void setThreadName(String n){
		name = n;
	}
	
	@Override
	public void run() {

		// The key is set before the null check, so it is set even when there is no player.
		SkywatchAPI.set_api_key(api_key);
		
		if(camPlayer != null){
			
			try {Thread.sleep(1000);	} catch (InterruptedException e) {	e.printStackTrace();	}
			
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(camPlayer != sky.camPlayer) return; // 使用者已離開此攝影機, 播放器已關閉
					// Cutview opens with the last argument false; other activities record
					// timeStamp and pass SkyView.Voice().
					if(act.getClass() == Cutview.class){
						camPlayer.open(api_key, device_id, stream_index, false);
					}else{
						sky.timeStamp = System.currentTimeMillis();
						Log.d("TamSkyPlayerThread", "open : ["+device_id+"] "+stream_index);
						camPlayer.open(api_key, device_id, stream_index, SkyView.Voice());
					}
				}
			});
			
			try {Thread.sleep(RetryTime);	} catch (InterruptedException e) {	e.printStackTrace();}
			
			// A newer thread has been registered, so this one closes the player it captured
			// instead of reporting.
			if(this != sky.playThread){
				camPlayer.close("PlayerThread mismatch");
				Log.d("TamPlayerThread", name + " Cam-Thread-Mismatched[" + (sky.playThread != null)+"] "+id+" | "+device_id+" | "+act.getClass().getName());
			}else{
				// still connecting after the retry time: close and report H209
				if(sky.playerConnecting){
					camPlayer.close("Player ... ???");
					
					try {	Thread.sleep(RetryTime); } catch (InterruptedException e) { e.printStackTrace();}
					
					// The log is posted only when the stored setting is "1", on its own thread so
					// this one goes on to the UI report without waiting.
					if(Tool.SettingString(act, "USER", "rtsp_log").equals("1")){
						new Thread(new Runnable(){@Override public void run() { camApi.Rtsp_Log_Post(sky.error_stream, "H209", ""); }}).start();
					}
					
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.d("TamPlayerThread", name + " H209 prepare " + id);
							// Only when error returns true is the progress bar hidden, removed and
							// nulled, so a later pass cannot remove it twice, and the count is
							// zeroed.
							if(sky.errorText.error(cam, "H209", "STATUS_DISCONNECTED 3")){
								if(sky.SkyViewProgressBar != null){
									Log.d("Tam2PlayerThread", "hide progressBar");
									sky.SkyViewProgressBar.setVisibility(View.GONE);
									((RelativeLayout) sky.videoView).removeView(sky.SkyViewProgressBar);
									sky.SkyViewProgressBar = null;
								}
								sky.zeroIpcamCount();
							}
						}
					});
					
				}else{
					// Reached when this thread is still current and the player is no longer
					// connecting; only a log line results.
					Log.d("TamPlayerThread", name + " dead " + id);
				}
			}
		}else{
			Log.d("TamSkyPlayerThread", name + " MediaPlayer is null. 00a01811011459");
		}
	}
	
}
