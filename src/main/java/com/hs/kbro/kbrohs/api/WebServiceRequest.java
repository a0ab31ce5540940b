/*
 * Runs one kind of request per AsyncTask instance and reports when it finishes to an
 * IOnMessageNotifyListener on the UI thread. The int code passed to the constructor picks the kind
 * of request. execute(params) hands the string arguments to doInBackground, which switches on the
 * stored code, and AsyncTask then passes the returned map to onPostExecute. The listener is given
 * either the stored exception or the request code, so one listener can tell apart several requests
 * it started. Each instance holds its own code, listener and error state, and as an AsyncTask it
 * can be executed only once.
 */
package com.hs.kbro.kbrohs.api;

import android.os.AsyncTask;

import com.hs.kbro.kbrohs.Interface.IOnMessageNotifyListener;

import java.util.HashMap;

@SuppressWarnings("unused")
public class WebServiceRequest extends AsyncTask<String, Void, HashMap<String, String>>	{

	private static final String TAG = WebServiceRequest.class.getSimpleName();

	/**
	 * Codes are not contiguous: 6, 9, 11, 14, 19, 46 to 48 and 53 to 79 have no constant. These
	 * values are what onMessageNotify receives, so a listener must match on the constants, not on
	 * a range.
	 */
	public static final int LOGIN = 1;
	public static final int SEND_CERTIFICATION_PHONE  = 2;
	public static final int SEND_CERTIFICATION_CODE  = 3;
	public static final int GET_CAMERA_LIST = 4;
	public static final int GET_NEW_ALARM_COUNT = 5;
	public static final int SET_CAMERA_RECORDING = 7;
	public static final int SET_CURRENT_MODE = 8;
	public static final int GET_ALARM_LIST = 10;
	public static final int START_ALERT = 12;
	public static final int CLOSE_ALERT = 13;
	public static final int GET_CONTROL_SETTER_LIST = 15;
	public static final int SET_CONTROL_SETTER_LIST = 16;
	public static final int GET_CONTROL_SCHEDULING_LIST = 17;
	public static final int ADD_CONTROL_SCHEDULING_LIST = 18;
	public static final int DELETE_CONTROL_SCHEDULING_LIST = 20;
	public static final int GET_DEVICE_STATUS_LIST = 21;
	public static final int GET_RECORD_LIST = 22;
	public static final int GET_DEVICE_HISTORY_LIST = 23;
	public static final int GET_USED_HISTORY_LIST = 24;
    public static final int GET_USER_INFO_LIST = 25;
	public static final int GET_CONTACT_LIST = 26;
	public static final int GET_CUSTOM_MODE_SETTING_LIST = 27;
	public static final int SET_CUSTOM_MODE_SETTING_LIST = 28;
	public static final int GET_ALERT_SETTING = 29;
	public static final int SET_ALERT_SETTING = 30;
	public static final int LOGOUT = 31;
	public static final int GET_LAST_MODE = 32;
	public static final int FORGET_PASSWORD = 33;
	public static final int ADD_CONTACT = 34;
	public static final int DEL_CONTACT = 35;
	public static final int UPDATE_CONTACT = 36;
	public static final int UPDATE_USER_PWD = 37;
	public static final int RESET_SUB_USER_PWD = 38;
	public static final int ADD_SUB_USER= 39;
	public static final int DEL_SUB_USER = 40;
	public static final int GET_DATE_LIST = 41;
	public static final int GET_ACCOUNT_GROUP_LIST = 42;
	public static final int GET_NEW_AUTH_KEY = 43;
	public static final int VIEW_RECORDING_FILE = 44;
	public static final int MOVE = 45;
	public static final int SET_CAMERA_FORMAT = 49;
	public static final int SET_CAMERA_UPGRADE = 50;
	public static final int SET_CAMERA_LOCATION = 51;
	public static final int GET_SETSYSLOG_LIST = 52;

	public static final int GET_HEALTH_LIST = 80;

	/**
	 * Decides both which switch branch doInBackground takes and what onMessageNotify is given. The
	 * initial 0 matches no constant.
	 */
	private int m_requestType = 0;
	/**
	 * Chooses between the two listener callbacks in onPostExecute. The constructor sets it to null
	 * and no other line in this class assigns it, so when a listener is set, onMessageNotify is
	 * the callback that runs.
	 */
	private Exception m_error;
	
	/**
	 * May be null, in which case onPostExecute notifies nobody.
	 */
	private IOnMessageNotifyListener m_linstener = null;
	
	/**
	 * requestType should be one of the constants above; any other value matches no case and runs
	 * straight through to the null return.
	 */
	public WebServiceRequest(int requestType, IOnMessageNotifyListener linstener)	{
		m_requestType = requestType;
		m_linstener = linstener;
		m_error = null;
	}
	
	/**
	 * Runs on the AsyncTask worker thread. Every case reads params.length into a local and breaks,
	 * and the method returns null after the switch, so the map handed to onPostExecute is null for
	 * every code. A call to execute() with no arguments gives a zero-length array, not null.
	 */
	protected HashMap<String, String> doInBackground(String... params)	{
		// ADD_CONTROL_SCHEDULING_LIST is listed before GET_CONTROL_SCHEDULING_LIST. The order does
		// not matter because every case ends in break.
		switch (m_requestType) {
				
			case LOGIN:	{
				int count = params.length;
				break;
			}
			case SEND_CERTIFICATION_PHONE: {
				int count = params.length;
				break;
			}
			case SEND_CERTIFICATION_CODE: {
				int count = params.length;
				break;
			}
			
			case GET_CAMERA_LIST: {
				int count = params.length;
				break;
			}
			case GET_NEW_ALARM_COUNT: {
				int count = params.length;
				break;
			}
			case SET_CAMERA_RECORDING: {
				int count = params.length;
				break;
			}
			case SET_CURRENT_MODE: {
				int count = params.length;
				break;
			}
			case GET_ALARM_LIST: {
				int count = params.length;
				break;
			}
			case START_ALERT: {
				int count = params.length;
				break;
			}
			case CLOSE_ALERT: {
				int count = params.length;
				break;
			}
			case GET_CONTROL_SETTER_LIST: {
				int count = params.length;
				break;
			}
			case SET_CONTROL_SETTER_LIST: {
				int count = params.length;
				break;
			}
			case ADD_CONTROL_SCHEDULING_LIST: {
				int count = params.length;
				break;
			}
			case GET_CONTROL_SCHEDULING_LIST: {
				int count = params.length;
				break;
			}
			case DELETE_CONTROL_SCHEDULING_LIST: {
				int count = params.length;
				break;
			}
			case GET_DEVICE_STATUS_LIST: {
				int count = params.length;
				break;
			}
			case GET_RECORD_LIST: {
				int count = params.length;
				break;
			}
			case GET_DEVICE_HISTORY_LIST: {
				int count = params.length;
				break;
			}
			case GET_USED_HISTORY_LIST: {
				int count = params.length;
				break;
			}
            case GET_USER_INFO_LIST: {
				int count = params.length;
				break;
			}
			case GET_CONTACT_LIST: {
				int count = params.length;
				break;
			}
			case GET_CUSTOM_MODE_SETTING_LIST: {
				int count = params.length;
				break;
			}
			case SET_CUSTOM_MODE_SETTING_LIST: {
				int count = params.length;
				break;
			}
			case GET_ALERT_SETTING: {
				int count = params.length;
				break;
			}
			case SET_ALERT_SETTING: {
				int count = params.length;
				break;
			}
			case LOGOUT: {
				int count = params.length;
				break;
			}
			case GET_LAST_MODE: {
				int count = params.length;
				break;
			}
			case FORGET_PASSWORD: {
				int count = params.length;
				break;
			}
			case ADD_CONTACT: {
				int count = params.length;
				break;
			}
			case DEL_CONTACT: {
				int count = params.length;
				break;
			}
			case UPDATE_CONTACT: {
				int count = params.length;
				break;
			}
			case UPDATE_USER_PWD: {
				int count = params.length;
				break;
			}
			case RESET_SUB_USER_PWD: {
				int count = params.length;
				break;
			}
			case ADD_SUB_USER: {
				int count = params.length;
				break;
			}
			case DEL_SUB_USER: {
				int count = params.length;
				break;
			}
			case GET_DATE_LIST: {
				int count = params.length;
				break;
			}
			case GET_ACCOUNT_GROUP_LIST: {
				int count = params.length;
				break;
			}
			case GET_NEW_AUTH_KEY: {
				int count = params.length;
				break;
			}
			case VIEW_RECORDING_FILE: {
				int count = params.length;
				break;
			}
			case MOVE: {
				int count = params.length;
				break;
			}
			case SET_CAMERA_FORMAT: {
				int count = params.length;
				break;
			}
			case SET_CAMERA_UPGRADE: {
				int count = params.length;
				break;
			}
			case SET_CAMERA_LOCATION: {
				int count = params.length;
				break;
			}
			case GET_SETSYSLOG_LIST:{
				int count = params.length;
				break;
			}
			case GET_HEALTH_LIST:{
				int count = params.length;
				break;
			}
		}
		
		return null;
		
	}
	

	/**
	 * Runs on the UI thread after doInBackground and does not read result. The listener gets
	 * m_error if one is recorded, otherwise the request code; for example, a task built with
	 * GET_CAMERA_LIST calls onMessageNotify(4).
	 */
	protected void onPostExecute(final HashMap<String, String> result) {
		if (m_linstener != null)	{
			if (m_error != null)	{
				m_linstener.onErrorNotify(m_error);
			}	else	{
				m_linstener.onMessageNotify(m_requestType);
			}
		}
	}
	
}
