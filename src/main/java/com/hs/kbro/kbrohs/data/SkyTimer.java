package com.hs.kbro.kbrohs.data;

import android.os.CountDownTimer;
import android.view.View;

import com.obdenor.SkyView;

public class SkyTimer extends CountDownTimer {
	SkyView sv;
	Sky s;
	
	public SkyTimer(long millisInFuture, long countDownInterval,SkyView sv) {
		super(millisInFuture, countDownInterval);
		this.sv = sv;
		s= sv.sky;
	}
	public SkyTimer(long millisInFuture, long countDownInterval,Sky s) {
		super(millisInFuture, countDownInterval);
		this.s= s;
	}
	@Override
	public void onTick(long l) {
	}
	
	@Override
	public void onFinish() {
		// hides the loading text
		s.Text_Loading.setVisibility(View.INVISIBLE);
		
	}
}
