/*
 * Retry button handler. On click it hides the error text and retry button and shows the progress
 * bar. A background thread then either gives up or retries: it gives up by zeroing the camera
 * count and calling ErrorOut with finalNumber, or it bumps the error counters, resets the connect
 * retry count, sets offstart2 to 1 and posts IpcamOnlinePost with the new error number.
 */
package com.hs.kbro.kbrohs.ui.listener;

import android.util.Log;
import android.view.View;

import com.hs.kbro.kbrohs.ui.Cutview;
import com.obdenor.SkyView;

public class RetryClick implements View.OnClickListener{
	
	SkyView skyView;
	
	public RetryClick(SkyView skyView) {
		this.skyView = skyView;
	}

	public void onClick(View view) {
		
		// onClick runs on the UI thread, so the view visibility changes happen here before the
		// worker thread starts.
		skyView.sky.error_Text.setVisibility(View.GONE);
    	skyView.sky.btRetry.setVisibility(View.GONE);
    	skyView.showProgressBar("RetryClick");	
    	new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// Example: with RetryCount 3 and camErrorNum 4, the handler gives up unless
					// the SkyView's context is a Cutview, where retries continue regardless of the
					// count.
					if(skyView.sky.camErrorNum() > skyView.RetryCount && skyView.getContext().getClass() != Cutview.class){
						Log.d("HsuRetryClick", "erroroutnum:"+skyView.sky.finalNumber);
						skyView.sky.zeroIpcamCount();
						skyView.sky.ErrorOut(skyView.sky.finalNumber);
					}else{
						Log.d("HsuRetryClick", "retrynum:"+skyView.sky.camErrorNum());
						skyView.sky.ipcam_error_count++;
						skyView.sky.ipcam_connect_retry_count = 0;
						skyView.sky.offstart2 = 1;
						skyView.sky.camErrorNumUp();
						skyView.camApi.IpcamOnlinePost(skyView.sky.camErrorNum());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    		
    	}).start();
    }
}
