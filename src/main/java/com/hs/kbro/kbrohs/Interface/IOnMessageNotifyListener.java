package com.hs.kbro.kbrohs.Interface;

/**
 * Callback pair: one method for failures, one for any message payload.
 */
public interface IOnMessageNotifyListener {
	/**
	 * 錯誤通知
	 * @param e exception
	 */
	public void onErrorNotify(Exception e);
	
	/**
	 * 訊息通知
	 * @param obj 訊息
	 */
	public void onMessageNotify(Object obj);
}
