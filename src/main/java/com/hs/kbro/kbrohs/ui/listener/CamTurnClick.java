/*
 * Click listener that sends a camera turn command. Each click starts a new thread that calls
 * camApi.IpcamTurn_Post with the direction fixed at construction, printing and dropping any
 * exception.
 */
package com.hs.kbro.kbrohs.ui.listener;

import android.util.Log;
import android.view.View;

import com.hs.kbro.kbrohs.api.CamApi;
import com.obdenor.SkyView;

public class CamTurnClick implements View.OnClickListener{

	CamApi camApi;
	SkyView skyView;
	String direction;
	public CamTurnClick(String direction, SkyView skyView){
		this.direction = direction;
		this.skyView = skyView;
		// Copied once here, as in CamPointClick, instead of being read from skyView on each click.
		camApi = skyView.camApi;
	}
	

	@Override
	public void onClick(View view) {
		Log.d("HsuCamTurnClick", "click");
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					camApi.IpcamTurn_Post(direction);
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
