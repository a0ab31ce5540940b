/*
 * Runs one HTTP DELETE on AsyncTask's background thread and hands the outcome to a DeleteCallback
 * on the UI thread. doInBackground stores the body, headers and code in fields, and onPostExecute
 * reads them back, so each instance serves only one execution.
 */
package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.concurrent.TimeUnit;

// HTTP DELETE to the backend; params: url, CTK, UTK[, json body]
public class ApiDeleteTask extends AsyncTask{
	private final String tag = getClass().getSimpleName();
	private static final boolean debug = ZenvivioIOTManager.DEBUG;

	public interface DeleteCallback {
		public void onComplete(boolean bResult, String strBody, Headers header, int code);
	}
	private DeleteCallback listener = null;
	private String responseBody = null;
	private Headers responseHeaders = null;
	/**
	 * Stays -1 when the request throws before any response arrives.
	 */
	private int responseCode = -1;

	public ApiDeleteTask(DeleteCallback l){
		super();

		listener = l;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		String url = (String) params[0];
		String publicToken = (String) params[1];
		// These params are optional. A missing user token leaves out the UTK header, and a missing
		// body sends a DELETE with no body.
		String userToken = params.length > 2 ? (String) params[2] : null;
		String text = params.length > 3 ? (String) params[3] : null;

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(30, TimeUnit.SECONDS);

		Request.Builder builder = new Request.Builder().url(url).addHeader("Zenvivio-CTK", publicToken);
		if ( userToken != null ) {
			builder.addHeader("Zenvivio-UTK", userToken);
		}
		if ( text != null ) {
			builder.delete(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), text));
		} else {
			builder.delete();
		}
		if ( debug ) Log.v(tag, "delete: " + url + "\n" + text);

		try {
			Response resp = client.newCall(builder.build()).execute();
			responseHeaders = resp.headers();
			responseBody = resp.body().string();
			responseCode = resp.code();
			if ( debug ) Log.v(tag, "Response: " + responseCode + " " + responseBody);
			// True only for 2xx codes. A 4xx or 5xx reply still fills the body, headers and code.
			return resp.isSuccessful();
		} catch (Exception e) {
			Log.v(tag, "Exception: " + e.toString());
			// On any exception the callback receives false, with the exception text in place of
			// the body.
			responseBody = e.toString();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener != null) {
			listener.onComplete((Boolean) result, responseBody, responseHeaders, responseCode);
		}
	}
}
