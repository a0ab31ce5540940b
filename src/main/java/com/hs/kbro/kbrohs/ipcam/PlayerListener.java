/*
 * Reports player status changes to a Handler as empty messages whose what field is the status
 * code, sending each new status once until it changes.
 */
package com.hs.kbro.kbrohs.ipcam;

import android.os.Handler;

import com.privalin.www.streaming_player.MediaPlayer;

public class PlayerListener implements MediaPlayer.Listener {
	
	MediaPlayer player;
	
	/**
	 * Starting value, so the first status read differs from it and is sent, unless a real status
	 * equals it.
	 */
	int saved_status = -32767;
	Handler handler = null;
	
	public PlayerListener(Handler handle, MediaPlayer mediaplayer){
		handler = handle;
		player = mediaplayer;
	}

	@Override
	public void onAfterFrameReceived() {
		
		int status  = player.getCurrentStatus();
		
		// status -2 is never forwarded; any other status is sent once per change
		if(status == MediaPlayer.STATUS_DECODE_ERROR){ return; }
		
		if(status != saved_status){
			saved_status = status;
			handler.sendEmptyMessage(status);
		}
	}

	@Override
	public void onBeforeFrameReceived() {
	}
	
};
