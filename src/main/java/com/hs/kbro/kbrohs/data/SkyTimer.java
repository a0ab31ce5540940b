/*
 * Count-down timer whose only effect is to hide the Sky's loading text when it runs out; ticks are
 * ignored. The SkyView form reads sv.sky once, at construction.
 */
package com.hs.kbro.kbrohs.data;

import android.os.CountDownTimer;
import android.view.View;

import com.obdenor.SkyView;

public class SkyTimer extends CountDownTimer {
	SkyView sv;
	Sky sky;
	
	public SkyTimer(long millisInFuture, long countDownInterval,SkyView sv) {
		super(millisInFuture, countDownInterval);
		this.sv = sv;
		sky= sv.sky;
	}
	public SkyTimer(long millisInFuture, long countDownInterval,Sky sky) {
		super(millisInFuture, countDownInterval);
		this.sky= sky;
	}
	@Override
	public void onTick(long l) {
	}
	
	@Override
	public void onFinish() {
		// hides the loading text
		sky.Text_Loading.setVisibility(View.INVISIBLE);
		
	}
}
