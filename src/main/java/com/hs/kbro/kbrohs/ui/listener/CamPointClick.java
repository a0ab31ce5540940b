package com.hs.kbro.kbrohs.ui.listener;

import android.util.Log;
import android.view.View;

import com.hs.kbro.kbrohs.api.CamApi;
import com.obdenor.SkyView;

public class CamPointClick implements View.OnClickListener{
	CamApi ca;
	SkyView sv;
	String point;
	String act = "goto";
	
	public CamPointClick(String point, SkyView sv){
		this.point = point;
		this.sv = sv;
		this.ca = sv.camApi;
		
	}
	public CamPointClick(String act, String point, SkyView sv){
		this.act = act;
		this.point = point;
		this.sv = sv;
		this.ca = sv.camApi;
		
	}

	@Override
	public void onClick(View view) {
		Log.d("HsuCamPoint", "Click:"+act+" -- " + point);
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					ca.IpcamPoint_Post(act,point);
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();	
	}

}
