package com.hs.kbro.kbrohs.ui.listener;

import android.util.Log;
import android.view.View;

import com.hs.kbro.kbrohs.api.CamApi;
import com.obdenor.SkyView;

public class CamTurnClick implements View.OnClickListener{

	CamApi ca;
	SkyView sv;
	String direction;
	public CamTurnClick(String direction, SkyView sv){
		this.direction = direction;
		this.sv = sv;
		ca = sv.camApi;
	}
	

	@Override
	public void onClick(View view) {
		Log.d("HsuCamTurnClick", "click");
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					ca.IpcamTurn_Post(direction);
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
