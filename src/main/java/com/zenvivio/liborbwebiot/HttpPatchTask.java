/*
 * Sends one JSON PATCH request on a background thread and reports the reply to a callback on the
 * main thread. sendRequest stores the reply body, headers and code in fields, and onPostExecute
 * then passes those fields through deliverResult to the listener once the run has finished.
 */
package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

public class HttpPatchTask extends AsyncTask{
	private final String tag = getClass().getSimpleName();
	private static final boolean debug = ZenvivioIOTManager.DEBUG;

	/**
	 * Gets whether the code was 2xx, the reply body or the exception text, the headers, and the
	 * code, which stays -1 if none was read.
	 */
	public interface PatchCallback {
		public void onPostComplete(boolean bResult, String  strBody, Headers header, int code );
	}
	private PatchCallback listener = null;
	private String responseBody = null;
	private Headers responseHeaders = null;
	private String message = null;
	private int responseCode = -1;

	public HttpPatchTask(PatchCallback l){
		super();

		listener = l;
	}

	/**
	 * Writes a copy of the request body into an okio buffer and reads it back as UTF-8, so the
	 * request must carry a body; the caller only logs it when one was set.
	 */
	public static String bodyToString(final Request request){

		try {
			final Request copy = request.newBuilder().build();
			final Buffer buffer = new Buffer();
			copy.body().writeTo(buffer);
			return buffer.readUtf8();
		} catch (final IOException e) {
			return "did not work";
		}
	}
	protected void deliverResult(Boolean success){

		if(listener != null) {
			listener.onPostComplete(success , responseBody , responseHeaders , responseCode);
		}
		super.onPostExecute(success);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	/**
	 * Expects url, JSON text, public token and an optional user token; with fewer than three
	 * entries it returns false at once, so the callback gets a null body and code -1.
	 */
	protected Boolean sendRequest(String... params) {
		boolean bResult = false;

		if ( null == params || params.length < 3)
		{
			return bResult;
		}

		String url = params[0];
		String text = params[1];
		String publicToken = params[2];
		String userToken = null;
		if ( params.length > 3 )
		{
			userToken = params[3];
		}

		OkHttpClient client = new OkHttpClient();
		RequestBody body = null;
		if ( text != null ) {
			body = RequestBody.create(
					MediaType.parse("application/json; charset=utf-8"), text);
		}
        if ( debug ) Log.v(tag, "patch: " + url + "\n" + text);

		if ( publicToken != null )
		{
			final String FpublicToken = params[2];
			final String FuserToken = userToken;
			// Adds the token headers to each request this client sends; the user-token header goes
			// out only when a fourth, non-null parameter was given.
			client.networkInterceptors().add(new Interceptor() {
				public Response intercept(Chain chain) throws IOException {
					Request newRequest;
					if ( FuserToken == null ) {
						newRequest = chain.request().newBuilder().addHeader("Zenvivio-CTK", FpublicToken).build();
					}else {
						newRequest = chain.request().newBuilder().addHeader("Zenvivio-CTK", FpublicToken).addHeader("Zenvivio-UTK", FuserToken).build();
					}

                    if ( debug ) Log.v(tag, "Headers " +  newRequest.headers().toString());
					return chain.proceed(newRequest);
				}
			});
		}

		client.setConnectTimeout(30, TimeUnit.SECONDS);

		try{
			Request request ;
			// A null text leaves no body, so the request goes out as a GET instead of a PATCH.
			if(body==null){
				request = new Request.Builder()
						.url(url)
						.build();
			}else {
				request = new Request.Builder()
						.url(url)
						.patch(body)
						.build();
			}
 			if ( debug  && body != null) Log.v(tag , "Body:" +  bodyToString(request) );

			Response resp = client.newCall(request).execute();

			responseHeaders = resp.headers();
			responseBody= resp.body().string();
			responseCode = resp.code();
            if ( debug ) Log.v(tag, "Response Code: " + responseCode);
            if ( debug ) Log.v(tag, "Response: " + responseBody);
			bResult = resp.isSuccessful();

		}
		catch(Exception e){
            Log.v(tag, "Exception: " + e.toString());
			// The exception text takes the place of the reply body, and bResult stays false.
			responseBody = e.toString();
		}
		return bResult;
	}
	@Override
	protected Object doInBackground(Object[] args) {
		// The cast needs the argument array itself to be a String[], not separate strings passed
		// as varargs.
		return sendRequest((String[])args);
	}
	@Override
	protected void onPostExecute(Object result) {
		deliverResult((Boolean)result);
	}
}
