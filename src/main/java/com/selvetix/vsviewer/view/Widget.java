package com.selvetix.vsviewer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.URLUtil;

import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.XMLParser;
import com.hs.kbro.kbrohs.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Widget {
	
	public static final String TAG = Widget.class.getSimpleName();
	
	/**
	 * Static, so the zoom flag and photo directory are shared by every caller.
	 */
	private static boolean isZoomable;
	private static File mPhotoFile;
	
	/**
	 * Only requests a collection, which the runtime may ignore.
	 */
	public static Runnable GarbageCollector = new Runnable() {
        public void run() { System.gc(); }
	};
	
	public static interface SnapshotCallback {
		public void onSnapshotComplete(String channelId,final String fileName);
		public void onSnapshotFailed(String channelId,final String fileName);
	}
	
	/**
	 * True only if device_info.xml answers 200 and, fetched a second time by XMLParser, holds all
	 * five identification fields.
	 */
	public static boolean isNVRAvaiable(String ip_address, String http_port) {
		String HTTP_URL = "http://" + ip_address + ":" + http_port + "/device_info.xml";

		boolean avaiable = false;
		// If the built URL fails this check, avaiable stays false and the method returns false
		// even after a 200 response.
		if(URLUtil.isHttpUrl(HTTP_URL)) {
			avaiable = true;
		}
		
		try {
			URL url = new URL(HTTP_URL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.connect();
			
			System.out.println(connection.toString());
			
			if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "ResponseCode: " + connection.getResponseCode());
				switch(connection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					System.out.println("OK!");
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					System.out.println("HTTP_NOT_FOUND");
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					System.out.println("HTTP_FORBIDDEN");
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					System.out.println("HTTP_INTERNAL_ERROR");
					break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					System.out.println("HTTP_GATEWAY_TIMEOUT");
					break;
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if(!isXmlHeaderCorrect(HTTP_URL)) return false;
				
		return avaiable;
	}
	
	private static boolean isXmlHeaderCorrect(String Device_URL) {
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(Device_URL);
		Document doc = parser.getDomElement(xml);
		if(doc==null) return false;

		Element e = (Element)doc.getElementsByTagName("AS_DEVICE_IDENTIFICATION").item(0);
		
		if(parser.getValue(e, "MODEL_NAME")==null) return false;
		if(parser.getValue(e, "FW_VERSION")==null) return false;
		if(parser.getValue(e, "PRODUCT_CODE")==null) return false;
		if(parser.getValue(e, "MODEL_CODE")==null) return false;
		if(parser.getValue(e, "TOTAL_CHANNEL")==null) return false;
		
		return true;
	}
	
	public static String getIPFormat(String IP) {
		String[] str = IP.replace('.', ',').split(",");

		if(str.length!=4) return IP;
		
		for(int i=0;i<4;i++) {
			if(str[i].length()>3) {
				return IP;
			}
			
			if(str[i].length()==1) {
				if(Integer.parseInt(""+str[i].charAt(0))==0) break; 
			}
			
			// Strip leading zeros
			for(int j=0;j<str[i].length();j++) {
				if(Integer.parseInt(""+str[i].charAt(0))==0) {
					str[i] = (String) str[i].subSequence(1, str[i].length());
				}
			}
		}
		
		return str[0] + "." + str[1] + "." + str[2] + "." + str[3];
	}
	
	/**
	 * Only a 401 counts as available. A 200, any other code, or any exception returns false.
	 */
	public static boolean isMessoaAvaiable(String ip_address, String http_port) {
		int ResponseCode = 0;

		String HTTP_URL = "http://" + ip_address + ":" + http_port + "/cgi-bin/admin/param.cgi?";
		boolean avaiable = false;
		URL url;
		try {
			url = new URL(HTTP_URL);	
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.setConnectTimeout(2000);
			
			ResponseCode = urlConn.getResponseCode();
			Log.i(TAG, ResponseCode + "");
			urlConn.disconnect();
			if(ResponseCode==HttpURLConnection.HTTP_UNAUTHORIZED) avaiable = true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return avaiable;
	}
	
	/**
	 * Scales width and height independently, so the aspect ratio is not kept: 640x480 to 320x120
	 * uses factors 0.5 and 0.25.
	 */
	private static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		float ratio = ((float) width) / srcWidth;
		float ratioHeight = ((float) height) / srcHeight;
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratioHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, false);
	}
	
	public static void createImageFile(final Context context, String channelId, Bitmap bitmap, boolean zoomFull, int imageWidth, int imageHeight) {
		createImageFile(context, channelId, bitmap, zoomFull, imageWidth, imageHeight,null);
	}
	
	/**
	 * Saves to the public Pictures directory as time_channel.jpg, adding _1, _2 and so on until
	 * the name is free. If rescaling is needed the passed bitmap is recycled, so callers must not
	 * use it afterwards. The callback runs before the media scan starts.
	 */
	public static void createImageFile(final Context context, String channelId, Bitmap bitmap, boolean zoomFull, int imageWidth, int imageHeight, final SnapshotCallback callback) {
		String pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
		mPhotoFile = new File(pictureDir);
		mPhotoFile.mkdir();
		String time = android.text.format.DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
		String fileName = time+"_"+channelId + ".jpg";
		File image = new File(mPhotoFile, fileName);
		int i=1;
		while(image.exists()){
			fileName = time+"_"+channelId+"_"+i+".jpg";
			image = new File(mPhotoFile, fileName);
			i++;
		}
		
		if(bitmap.getWidth()!=imageWidth||bitmap.getHeight()!=imageHeight) {
			Bitmap result = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
			bitmap.recycle();
			bitmap = result;
		}
		
		if(CommonUtils.writeJpegFile(bitmap, image)){
			if(callback != null)
				callback.onSnapshotComplete(channelId, fileName);
			
			final String sourceFileName = pictureDir + fileName;
			MediaScannerConnection.scanFile(
					context, 
					new String[]{sourceFileName}, 
					null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		} else {
			if(callback != null)
				callback.onSnapshotFailed(channelId, fileName);
		}
	}
	
	public static String getTime(){
		return android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString();
	}
	
	public static String getFormatedTimeString(Calendar ca){
		return android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", ca.getTimeInMillis()).toString();
	}
	
	public static void setZoomable(boolean flag) {
		isZoomable = flag;
	}
	public static boolean isZoomable() {
		return isZoomable;
	}
	
	/**
	 * The OK button does nothing beyond the default dismissal.
	 */
	public static AlertDialog.Builder createErrorDialog(Context context, String str) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(context.getString(R.string.app_name));
		alertDialog.setMessage(str);
		alertDialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return alertDialog;
	}
	
	/**
	 * Replaces the base message. For an unmapped code the message ends with a bare newline.
	 */
	public static AlertDialog.Builder createErrorDialog(Context context, String str, int ResponseCode) {
		AlertDialog.Builder alertDialog = createErrorDialog(context, str);
		alertDialog.setMessage(str + "\n" + getResponse(ResponseCode));
		return alertDialog;
	}
	
	/**
	 * The negative codes are values no HTTP status uses. 400 and 401 share one text, and any other
	 * code gives an empty string.
	 */
	public static String getResponse(int ResponseCode) {
		String response = "";
		switch(ResponseCode) {
		case -999:
			response = "Failed to read response.";
			break;
		case -998:
			response = "Connection refused.";
			break;
		case -997:
			response = "Bad port number.";
			break;
		case HttpURLConnection.HTTP_BAD_GATEWAY:
			response = "Bad Gateway.";
			break;
		case HttpURLConnection.HTTP_BAD_REQUEST:
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			response = "Unauthorized";
			break;	
		case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
			response = "Request Time-Out.";
			break;	
		case HttpURLConnection.HTTP_CONFLICT:
			response = "Conflict.";
			break;	
		case HttpURLConnection.HTTP_FORBIDDEN:
			response = "Forbidden.";
			break;	
		case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
			response = "Gateway Timeout.";
			break;	
		case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
			response = "Not Acceptable.";
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			response = "Not Found.";
			break;
		case HttpURLConnection.HTTP_UNAVAILABLE:
			response = "Service Unavailable.";
			break;
		default:
			break;
		}
		
		return response;
	}
}
