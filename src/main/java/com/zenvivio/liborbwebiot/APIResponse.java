/*
 * Parses a JSON reply from the server into four public string fields and fills defaults for any
 * that come back missing, so callers can read them without null checks. Constants name the error
 * codes, the success marker and the numeric user status values. isSuccess compares the status
 * field against the success marker.
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResponse implements Serializable, Cloneable {

	public String api_status;
	public String user_status_code;
	public String api_status_code;
	public String messages;

	public static final String ERR_USER_PARAMETER_FAIL = "U0021";
	public static final String ERR_USER_REGISTRATION_FAIL = "U0001";
	public static final String ERR_USER_ACTIVATION_FAIL = "U0011";
	public static final String ERR_USER_NOTACTIVATED_FAIL = "U0023";
	public static final String ERR_USER_USERREMOVED_FAIL = "U0022";

	public static final String ERR_MQTT_PARAMETER_FAIL = "M0003";
	public static final String ERR_MQTT_DEVICE_AUTH_FAIL = "M0001";
	public static final String ERR_MQTT_PHONE_AUTH_FAIL = "M0002";

	public static final String ERR_DEVICE_PARAMETER_FAIL = "Dri001";
	public static final String ERR_DEVICE_PKEY_EXPIRED_FAIL = "Dri002";
	public static final String ERR_DEVICE_SID_REGISTERED_FAIL = "Dri003";
	public static final String ERR_DEVICE_ERR1_FAIL = "Dri004";
	public static final String ERR_DEVICE_ERR2_FAIL = "Dri005";


	public static final String ERR_DEVICEAUTH_ERR1_FAIL = "Dat001";
	public static final String ERR_DEVICEAUTH_ERR2_FAIL = "Dat002";
	public static final String ERR_DEVICEAUTH_ERR3_FAIL = "Dat003";
	public static final String ERR_DEVICEAUTH_ERR4_FAIL = "Dat004";

	public static final String ERR_PHONE_PARAMETER_FAIL = "Ph001";
	public static final String ERR_PHONE_EXISTS_FAIL = "Ph002";
	public static final String ERR_PHONE_DATAUPDATE_FAIL = "Ph003";

	public static final String ERR_GENERAL_PARAMETER_FAIL = "G0041";
	public static final String ERR_GENERAL_CTK_UTK_FAIL = "G0042";
	public static final String ERR_GENERAL_CTK_FAIL = "G0043";
	public static final String ERR_GENERAL_UTK_FAIL = "G0044";
	public static final String ERR_GENERAL_DATAUPDATE_FAIL = "G0045";
	public static final String ERR_GENERAL_NODATA_FAIL = "G0046";

	public static final String API_SUCCESS = "success";
	/**
	 * Default user status. The constructor stores it as the string "-3" when the reply carries no
	 * user_status_code.
	 */
	public static final int STATUS_CODE_UNKONW = -3;
	public static final int STATUS_CODE_LOGIN = 1;
	public static final int STATUS_CODE_SIGNUP = 0;
	public static final int STATUS_CODE_DELETE = -2;
	public static final int STATUS_CODE_LOGOUT = -1;


	/**
	 * If the text is not valid JSON, the exception is swallowed and all four fields stay null, so
	 * the defaults below apply. For example, an empty body yields api_status "error",
	 * api_status_code "" and user_status_code "-3", while messages can stay null because it has no
	 * default.
	 */
	public APIResponse(String jsonstring){

		try {
			JSONObject jsonObject = new JSONObject(jsonstring);
			api_status = ZenvivioIOTManager.jsongetString("api_status", jsonObject);
			user_status_code = ZenvivioIOTManager.jsongetString("user_status_code", jsonObject);
			api_status_code = ZenvivioIOTManager.jsongetString("api_status_code", jsonObject);
			messages = ZenvivioIOTManager.jsongetString("messages", jsonObject);
		} catch (JSONException e) {
		}

		if(api_status == null){
			api_status = "error";
		}

		if(api_status_code == null){
			api_status_code = "";
		}

		if(user_status_code == null){
			user_status_code = String.valueOf(STATUS_CODE_UNKONW);
		}
	}

	@Override
	public APIResponse clone() throws CloneNotSupportedException {
		return (APIResponse)super.clone();
	}

	/**
	 * This is a case-sensitive exact match against "success". The null check matters because the
	 * fields are public and can be reset after construction.
	 */
	public boolean isSuccess() {
		return (api_status != null && api_status.equals(API_SUCCESS));
	}
}
