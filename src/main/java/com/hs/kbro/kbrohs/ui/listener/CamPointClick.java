/*
 * Click listener that sends a camera point command. Each click logs the action and point, then
 * calls camApi.IpcamPoint_Post(act, point) on a new thread so the request stays off the UI thread.
 * Exceptions are printed and dropped.
 */
package com.hs.kbro.kbrohs.ui.listener;

import android.util.Log;
import android.view.View;

import com.hs.kbro.kbrohs.api.CamApi;
import com.obdenor.SkyView;

public class CamPointClick implements View.OnClickListener{
	CamApi camApi;
	SkyView skyView;
	String point;
	/**
	 * Stays "goto" unless the three-argument constructor supplies another action.
	 */
	String act = "goto";
	
	public CamPointClick(String point, SkyView skyView){
		this.point = point;
		this.skyView = skyView;
		// The reference is copied at construction, so a later reassignment of skyView.camApi is
		// not seen by this listener.
		this.camApi = skyView.camApi;
		
	}
	public CamPointClick(String act, String point, SkyView skyView){
		this.act = act;
		this.point = point;
		this.skyView = skyView;
		this.camApi = skyView.camApi;
		
	}

	@Override
	public void onClick(View view) {
		Log.d("HsuCamPoint", "Click:"+act+" -- " + point);
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					camApi.IpcamPoint_Post(act,point);
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();	
	}

}
