/*
 * Wraps the camera gateway calls: each method builds a form-style request string holding the
 * user's stored auth key and a func name, sends it with post to one gateway URL, and acts on the
 * JSON reply's status and msg fields. The request and reply handling run on the calling thread,
 * which waits for post to return, while widget and toast work is handed to the UI thread through
 * runOnUiThread. Shared state lives in static MyApplication fields (camera lists, current camera,
 * alert count, online status) and in the SkyView's Sky. IpcamListPost raises the getingList flag
 * that IpcamOnlinePost reads, and IpcamOnlinePost feeds its failures into IpcamReTry to label the
 * retry button.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.google.gson.Gson;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.data.Sky;
import com.hs.kbro.kbrohs.data.Uuid;
import com.hs.kbro.kbrohs.fragment.sub.GetCam;
import com.hs.kbro.kbrohs.ui.Cutview;
import com.obdenor.SkyView;

import java.net.NetPermission;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor used decides which methods can run: the SkyView one binds the player's Sky and
 * views, which the alarm-off, brightness, PTZ, recording, preset, online-check, reboot and log
 * calls dereference; the String one supplies the dipsid for the schedule and motion-detection
 * calls.
 */
public class CamApi extends Api {

	/**
	 * Set true by each failure path of IpcamOnlinePost that hands off to IpcamReTry; nothing in
	 * this class resets it.
	 */
	public boolean isImg_full =false;
	public RelativeLayout videoView = null;
	public TextView Text_Loading;
	public TextView error_Text;
	public TextView Text_Information;
	public Button Bt_Information;
	/**
	 * Latches the first server-rejection dialog in AlertCountPost and IpcamListPost, and the
	 * null-reply dialog in IpcamListPost; once true, those branches stay silent for the life of
	 * this instance.
	 */
	public boolean ERROR_logout = false;
	/**
	 * Set when the online check fails with an SSL error or a socket timeout; it stays true
	 * afterwards.
	 */
	public boolean H201T_Timeout = false;
	public int type = 0;

	SkyView skyView;
	/**
	 * Copied from the SkyView at construction; IpcamOnlinePost reads the checked camera from it
	 * and IpcamReTry writes its retry button, loading text and finalNumber.
	 */
	Sky sky;
	/**
	 * Camera dipsid for the schedule and motion-detection calls, set only by the String
	 * constructor.
	 */
	String id;


	/**
	 * Single endpoint for every request in this class; the func parameter selects the operation.
	 */
	String url = BuildConfig.GATEWAY + "/api_gw/hs_app.php";
	boolean[] getingList={false}; //取得監視器清單期間為 true,IpcamOnlinePost 據此略過處理

	/**
	 * Leaves skyView, sky and id null, so only calls that touch none of them can be used, such as
	 * AlertCountPost, IpcamListPost or AiDetect_Post.
	 */
	public CamApi(Context context) {
		super(context);
	}
	
	/**
	 * Looks up the loading, error and information widgets and the video container inside the
	 * SkyView layout; videoView is later cleared in the unknown-host branch of IpcamOnlinePost.
	 */
	public CamApi(Context context,SkyView sv) {
		super(context);
		this.context=context;
		this.skyView=sv;
		this.sky=sv.sky;
		Text_Loading = (TextView) skyView.findViewById(R.id.Text_Loading);
		videoView = (RelativeLayout) skyView.findViewById(R.id.Video_IPCAM);
		error_Text = (TextView) skyView.findViewById(R.id.error_Text);
		Text_Information = (TextView) skyView.findViewById(R.id.Text_Information);
		Bt_Information = (Button) skyView.findViewById(R.id.Bt_Information);
	}

	/**
	 * Used for the per-camera settings calls, which send this id as dipsid; skyView and sky stay
	 * null.
	 */
	public CamApi(Context context,String Id) {
		super(context);
		this.id = Id;
	}

	//api 取得移動偵測通知數量
	public void AlertCountPost(Runnable doUpdateGUIList) {
		// Fetches the unread alert count into MyApplication.WarningNum, then runs the optional
		// callback on the UI thread. The count arrives as a string and Integer.valueOf parses it,
		// so a non-numeric value raises NumberFormatException and ends in the H101 dialog. A null
		// reply ends the call with no message.
		try {
			JSONObject PostContent;
			String request = "func=get_alert_count" + "&auth_key="
					+ Tool.SettingString(context, "USER", "auth_key");
		
			PostContent = post(url, request);
			
			if (PostContent != null) {
				String status = PostContent.getString("status");
				if (status.equals("OK")) {
					MyApplication.WarningNum = Integer.valueOf(PostContent.getString("count")); //塞通知數量
					if(doUpdateGUIList!=null){
						((Activity)context).runOnUiThread(doUpdateGUIList);
					}
				} else {
					if (!ERROR_logout) {
						ERROR_logout = true;
						// Looper.prepare gives the calling thread a message queue before the
						// dialog call; Android throws if the thread already has one, and the
						// ERROR_logout latch keeps this instance from reaching it twice.
						Looper.prepare();
						toolOneChoose(PostContent.getString("msg"));
					}
				}
			}
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reloads the owner or caregiver camera list from the server, refilling the matching static
	 * list in place. getingList[0] stays true for the whole call so that IpcamOnlinePost drops
	 * results that arrive meanwhile. Any care value other than 0 selects the caregiver list.
	 */
	public void IpcamListPost(int care, final Runnable doUpdateGUIList) {
		getingList[0]=true;
		try {
			macAddress();//取得裝置ID
			//care: 0 主人, 1 看護
			String IpcamListPostContentString = "func=get_ipcam_list"
					+ "&auth_key="
					+ Tool.SettingString(context, "USER",
					"auth_key")
					+ "&care="
					+ care;
			JSONObject IpcamListPostContent = post(url,IpcamListPostContentString);
			if (IpcamListPostContent != null) {
				String status = IpcamListPostContent.getString("status");
				if (status.equals("OK")) {
					JSONArray carray = new JSONArray(IpcamListPostContent.getString("list"));

					int length = carray.length();
					if(care==0){
						// Cleared only after the reply's list has parsed, so a camera that fails
						// to parse partway leaves the list holding just the cameras added before
						// it.
						MyApplication.mainIpcamList.clear();
					}else{
						MyApplication.sidekickIpcamList.clear();
					}
					ArrayList<Ipcam> list = care==0 ? MyApplication.mainIpcamList:MyApplication.sidekickIpcamList;
					Gson gson = new Gson();
					for (int i = 0; i < length; i++) {
						Log.d("HsuApi","GetIpcam Cam : "+carray.getJSONObject(i).toString());
						Ipcam cam= gson.fromJson(carray.getJSONObject(i).toString(), Ipcam.class);
						// si comes from a static counter that is not reset here, so numbers keep
						// rising across reloads: with the counter at 0, two loads of three cameras
						// give 0, 1, 2 and then 3, 4, 5.
						cam.si=Ipcam.loadedCount++;
						cam.care(care); //判別是主人還是看護的攝影機
						// An empty or missing md_schedule becomes an empty array, so schedule is
						// never null after loading; otherwise the string is parsed as JSON, and a
						// malformed one aborts the load with the H101 dialog.
						if(cam.md_schedule==null||cam.md_schedule.equals("")){
							cam.schedule=new JSONArray();
						}else{
							cam.schedule=new JSONArray(cam.md_schedule);
						}
						list.add(cam);

					}
					// The callback runs only when the server returned at least one camera; an
					// empty list clears the stored list and returns without updating the UI.
					if(length!=0) {
						// A current camera is chosen only when none is set or its dipsid is empty,
						// taking the entry at SkyView.whichipcam from MyApplication.IpcamList; an
						// existing choice survives reloads.
						if(MyApplication.IpCam==null || "".equals(MyApplication.IpCam.dipsid)){
							MyApplication.IpCam=MyApplication.IpcamList.get(SkyView.whichipcam);
							Log.d("Hsu_CamApi3", "LoadIpCam :" + MyApplication.IpCam.dipsid+" | "+MyApplication.IpCam.location);

						}else{
							Log.d("Hsu_CamApi1", "LoadIpCam :" + MyApplication.IpCam.dipsid+" | "+MyApplication.IpCam.location);
						}
						if (doUpdateGUIList != null)
							((Activity) context).runOnUiThread(doUpdateGUIList);
					}


				} else {
					if (!ERROR_logout) {
						ERROR_logout = true;
						Looper.prepare();
						toolOneChoose(IpcamListPostContent.getString("msg"));
					}
				}
			}else{
				// A null reply shows H101 once per instance, sharing the latch with the rejection
				// branch above.
				if(!ERROR_logout){
					ERROR_logout=true;
					toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));				
				}	
			}			
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			// The flag is cleared by swapping in a fresh array rather than by writing index 0.
			// IpcamOnlinePost copies the reference when it starts, so a check that began during
			// this load keeps reading the old array, still true, and drops its result.
			getingList=new boolean[]{false};
		}
	}
	
	
	
	
	// 啟動警鈴
	public void RingPost(final Button Bt){
		
		// Turns the alarm on, marks the GetCam camera with RingCode 1 and the active button image
		// on the UI thread, then after 15 seconds sets RingCode 0 and restores the image. The
		// Thread.sleep blocks the calling thread for those 15 seconds, so this must run off the UI
		// thread. The progress dialog closes only after that wait, and only when a SkyView was
		// supplied.
		try {
			String RingPostContentString = "func=enable_alarm"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key");
							
			JSONObject RingPostContent = post(url, RingPostContentString);
			if (RingPostContent != null) {
				
				String status = RingPostContent.getString("status");
				if (status.equals("OK")) {
					final Ipcam cam0 = new GetCam().get();
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast toast=Toast.makeText(CamApi.this.context,
									CamApi.this.context.getString(R.string.RealTimeVideoAlarmOK),
									Toast.LENGTH_LONG);
							toast.setDuration(500);
							toast.show();
							cam0.RingCode=1;
							Bt.setBackgroundResource(R.drawable.main_btn023);
						}
					});
					
					Thread.sleep(15 * 1000);
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							cam0.RingCode=0;
							Bt.setBackgroundResource(R.drawable.main_btn022);
						}
					});
					
				} else {
					toolOneChoose(RingPostContent.getString("msg"));	
				}
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));					
			}
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			if(skyView!=null)
				((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
		
	}
	// 關閉警鈴
	public void Close_RingPost(final Button Bt){
		
		// Turns the alarm off. Unlike RingPost, RingCode is set to 0 on the calling thread before
		// the UI work is posted, and the finally block requires a SkyView.
		try {
			String RingPostContentString = "func=disable_alarm"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key");
							
			JSONObject RingPostContent = post(url, RingPostContentString);
			
			if (RingPostContent != null) {
				
				String status = RingPostContent.getString("status");
				if (status.equals("OK")) {
					final Ipcam cam0 = new GetCam().get();
					cam0.RingCode=0;
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Bt.setBackgroundResource(R.drawable.main_btn022);
							String str = context.getString(R.string.RealTimeVideoAlarm_close_RingPost);
							Toast.makeText(context, str, Toast.LENGTH_LONG).show();
						}
					});
				
					
				} else {
					toolOneChoose(RingPostContent.getString("msg"));	
				}
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));					
			}
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
		
	}
	
	
	// 遠端亮度
	public void Light_Post(String mode){
		
		// Sends a brightness mode for the camera shown in the SkyView. A reply whose status is not
		// OK produces no message, and no progress dialog is opened or closed here.
		try {
			String request = "func=ipcam_brightness"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&dipsid=" +skyView.sky.getIpcam().dipsid + "&mode=" + mode;								
			JSONObject reply = post(url, request);
			if (reply != null) {
				String status = reply.getString("status");
				if (status.equals("OK")) {
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast tt=Toast.makeText(CamApi.this.context,
									CamApi.this.context.getString(R.string.RealTimeVideoBrightnessOK),
									Toast.LENGTH_LONG);
							tt.setDuration(500);
							tt.show();

						}
					});
				}
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));				
			}		
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		}
		
	}
	
	
	
	// 鏡頭轉動
	public void IpcamTurn_Post(String act) {
		((KbroActivity)skyView.getContext()).showProgressDialog();
		// Sends one pan/tilt step named by act for the shown camera. The progress dialog is shown
		// before the request, and the finally block closes it on every path; an OK reply needs no
		// further action.
		try {
			String request = "func=ipcam_ptz"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&dipsid=" +skyView.sky.getIpcam().dipsid + "&act=" + act;
			JSONObject reply = post(url, request);
			if (reply != null) {
				String status = reply.getString("status");
				if (status.equals("OK")) {
					
				} else {
					toolOneChoose(reply.getString("msg"));
					
				}
				
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));				
			}		
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
	}
	
	// 觸發錄影
	public void RECPost(final Button Bt) {
		
		((KbroActivity)skyView.getContext()).showProgressDialog();
		// Asks the gateway to start recording on the shown camera. On OK, sky.RECCode becomes 1
		// and a CountDownTimer started on the UI thread restores the button image and sets RECCode
		// back to 0 after 150000 ms (150 s); the per-second onTick does nothing. Bt may be null,
		// in which case only RECCode is tracked.
		try {
			String request = "func=trigger_ipcam_recording"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&dipsid=" + skyView.sky.getIpcam().dipsid;
			JSONObject IpcamREC = post(url, request);
			if (IpcamREC != null) {
				String status = IpcamREC.getString("status");
				if (status.equals("OK")) {
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast tt=Toast.makeText(CamApi.this.context,
									CamApi.this.context.getString(R.string.RealTimeVideoRECOK),
									Toast.LENGTH_LONG);
							tt.setDuration(500);
							tt.show();
							if(Bt != null)
								Bt.setBackgroundResource(R.drawable.main_btn026);
							new CountDownTimer(150000,1000) {
								
								@Override
								public void onTick(long millisUntilFinished) {
									
								}
								
								@Override
								public void onFinish() {
									if(Bt != null)
										Bt.setBackgroundResource(R.drawable.main_btn025);
									skyView.sky.RECCode = 0;
								}
							}.start();
						}
					});
					// Set on the calling thread right after the UI runnable is posted, so it can
					// change before or after the timer starts; the reset to 0 comes from the
					// timer's onFinish.
					skyView.sky.RECCode =1;
					
				} else {
					toolOneChoose(IpcamREC.getString("msg"));
				}
				
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			}		
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
	}
	
	
	// 預設點位
	public void IpcamPoint_Post(String act, String pos) {
		
		// Applies a preset position: act selects the operation and pos the slot. Only act "set"
		// shows a confirmation toast on OK; other acts succeed silently. msg is read before
		// status, so a reply lacking msg throws JSONException and ends in the H101 dialog even
		// when status is OK.
		try {
			((KbroActivity)skyView.getContext()).showProgressDialog();
			String request = "func=ipcam_presetpos"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&dipsid=" + skyView.sky.getIpcam().dipsid + "&act=" + act + "&pos=" + pos;
			JSONObject reply = post(url, request);
			if (reply != null) {
				final String msg = reply.getString("msg");
				String status = reply.getString("status");
				
				if (status.equals("OK")) {
					if(act.equals("set")){
						((Activity)context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast tt=Toast.makeText(CamApi.this.context,
										CamApi.this.context.getString(R.string.RealTimeVideoControlOK),
										Toast.LENGTH_LONG);
								tt.setDuration(500);
								tt.show();
								
							}
						});
					}
				} else {
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Tool.OneChose(context,msg);
						}
					});
				}
				
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));				
			}		
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
	}
	
	//check online
	public void IpcamOnlinePost(final int bout) {

		// Checks whether the shown camera is online and either starts live view or routes to error
		// handling and IpcamReTry, with bout as the attempt number. The flag array reference is
		// copied first; see the finally block of IpcamListPost for why that matters. content is
		// taken before the request and is the camera every error branch reports against.
		boolean[] getingList = this.getingList;
		final Ipcam content = sky.getIpcam();

		try {
			String request = "func=check_alive"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&dipsid=" + skyView.sky.getIpcam().dipsid;
			JSONObject reply = post(url, request);
			if (reply != null) {
				// Every reply, OK or not, must carry msg, since getString throws JSONException
				// when the key is absent.
				final String msg = reply.getString("msg");
				// The progress dialog is closed here before the early return, and the finally
				// block closes it again.
				if(getingList[0] == true){ // 清單更新中則不處理
					((KbroActivity)skyView.getContext()).closeProgressDialog();
					return;
				}
				String status = reply.getString("status");
				if (status.equals("OK")) {
					
					// 載入直播
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (((Activity) context).isDestroyed()) return; // 使用者已離開此畫面, 不再開始直播
                            CamApi.this.skyView.create_LiveView();
                            CamApi.this.skyView.showProgressBar("CamApi");
                            CamApi.this.skyView.LiveView_Start(CamApi.this.skyView.sky.getIpcam(),"api status ok");
                            MyApplication.Ipcamonline=CamApi.this.context.getString(R.string.RealTimeVideoCameraStatusOK);
                        }
                    });
				} 
				
				// 告警

				else {
					
					// H201, H202 and H205 replies are handled as recoverable: the error view is
					// raised with the fixed code H201, while IpcamReTry receives the full msg, so
					// finalNumber can still become 202 or 205 once retries run out. Any other
					// message zeroes the Sky's camera count and shows msg in a dialog.
					if (msg.contains("H201") || msg.contains("H202") || msg.contains("H205")){						
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(CamApi.this.skyView != null && CamApi.this.skyView.sky !=null && CamApi.this.skyView.sky.errorText !=null){
									// The player is closed and the retry state set only when
									// errorText.error returns true.
									if(CamApi.this.skyView.sky.errorText.error(content,"H201","OnlinePost Fail 3")){

										CamApi.this.skyView.close_player("OnLinePostFail 2");

										CamApi.this.skyView.hideProgressBar("PostFail2");
										CamApi.this.IpcamReTry(msg,bout);
										isImg_full=true;
									}
								}

							}
						});					

					}else{

						sky.zeroIpcamCount();
						toolOneChoose(msg);
					}
					
					// Written on the calling thread for both failure branches, before the posted
					// runnable has necessarily run.
					MyApplication.Ipcamonline=context.getString(R.string.RealTimeVideoCameraStatusError);

				}
			} else {
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			}
		} catch (SSLException e) {
			((Activity)context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
				// SSL failures and socket timeouts are reported with the InternetErrorCode201T
				// string and passed to IpcamReTry as H201T, which gives finalNumber 201 once
				// retries run out. Both branches also clear all views of the Sky.
				if(CamApi.this.skyView.sky !=null && CamApi.this.skyView.sky.errorText.error(content,context.getString(R.string.InternetErrorCode201T),"OnlinePost SSLexception")){
					CamApi.this.skyView.close_player("OnLinePostSSLException");
					CamApi.this.skyView.sky.removeAllViews("Timeout1");
					CamApi.this.skyView.hideProgressBar("Timeout1");
					CamApi.this.H201T_Timeout = true;
					CamApi.this.isImg_full =true;
					IpcamReTry("H201T",bout);
				}
				}
			});

		}catch (SocketTimeoutException e) {

			((Activity)context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(CamApi.this.skyView.sky !=null && CamApi.this.skyView.sky.errorText.error(content, context.getString(R.string.InternetErrorCode201T),"OnlinePost SocketTimeout")){

						CamApi.this.skyView.close_player("OnLinePostTimeout");
						// Only the timeout branch drops the Sky's play thread reference.
						CamApi.this.skyView.sky.playThread=null;
						CamApi.this.skyView.sky.removeAllViews("Timeout2");
						CamApi.this.skyView.hideProgressBar("Timeout2");
						CamApi.this.H201T_Timeout = true;
						CamApi.this.isImg_full =true;
						IpcamReTry("H201T",bout);
					}
				}
			});

		}catch (UnknownHostException e) {		
			// The H201 text is read from MyApplication.ErrorSetting on the calling thread, before
			// the UI runnable passes it to IpcamReTry.
			final String msg = MyApplication.ErrorSetting.getString("H201", "");
			((Activity)context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(CamApi.this.skyView.sky !=null && CamApi.this.skyView.sky.errorText.error(content, "H201","OnlinePost normal")){

						CamApi.this.skyView.close_player("OnLinePostFail 1");
						CamApi.this.skyView.hideProgressBar("H201");
						// videoView is set only by the SkyView constructor.
						CamApi.this.videoView.removeAllViews();
						CamApi.this.IpcamReTry(msg,bout);
						((KbroActivity)CamApi.this.skyView.getContext()).closeProgressDialog();
						CamApi.this.isImg_full =true;
					}

				}
			});

			MyApplication.Ipcamonline=context.getString(R.string.RealTimeVideoCameraStatusError);
		}catch (Exception e) {
			Looper.prepare();
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
	}
	
	/**
	 * Sets the retry button text and final error number from the attempt count bout. While bout is
	 * at most SkyView.RetryCount, or when the context is a Cutview, the button reads RETRY and
	 * finalNumber is left unchanged. Past that limit the button reads ErrorOut and finalNumber
	 * comes from the first code found in str, or -1 if none matches. Example with RetryCount 3:
	 * bout 4 and str "H202 ..." give 202, while bout 3 gives RETRY. It touches views, so callers
	 * run it on the UI thread.
	 */
	public void IpcamReTry(String str,int bout){
		Log.d("HsuCamApi","retry number:"+bout+" -- "+str+" ["+context.getClass()+"]"+(context.getClass() == Cutview.class));
		if(bout > SkyView.RetryCount && context.getClass() != Cutview.class) {
			if(str.contains("H201")){
				sky.btRetry.setText(R.string.ErrorOut);
				sky.finalNumber = 201;
			}else if(str.contains("H201T")){
				sky.btRetry.setText(R.string.ErrorOut);
				sky.finalNumber = 201;
			}else if(str.contains("H202")){
				sky.btRetry.setText(R.string.ErrorOut);
				sky.finalNumber = 202;
			}else if(str.contains("H205")){
				sky.btRetry.setText(R.string.ErrorOut);
				sky.finalNumber = 205;
			}

			else{
				sky.btRetry.setText(R.string.ErrorOut);
				sky.finalNumber = -1;
			}
		}else{
			sky.btRetry.setText(R.string.RETRY);

		}
		// The loading text is hidden in both the retry and the give-up case.
		sky.Text_Loading.setVisibility(View.GONE);
	}
	
	// 重新啟動
	public void H201_Post(String Time) {
		
		// Sends cm_reboot with the stored so and subsid settings instead of a camera dipsid. On OK
		// the stored H901B message is shown; otherwise the server's msg is shown.
		try {
			String request = "func=cm_reboot"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&so=" + Tool.SettingString(context, "USER", "so") + "&subsid=" + Tool.SettingString(context, "USER", "subsid");
			JSONObject H201Content = post(url, request);
			
			if (H201Content != null) {
				String status = H201Content.getString("status");
				
				if (status.equals("OK")) {
					toolOneChoose(Tool.SettingString(context, "ERROR", "H901B"));
					
				} else {
					toolOneChoose(H201Content.getString("msg"));					
				}
				
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));				
			}		
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
	}
	
	
	/**
	 * Reboots the camera held in MyApplication.IpCam; a null IpCam raises NullPointerException and
	 * ends in the H101 dialog. On OK the stored H902B message is shown.
	 */
	public void H202_Post(String Time) {
		
		try {
			String request = "func=ipcam_reboot"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&dipsid=" + MyApplication.IpCam.dipsid;
			JSONObject H202Content = post(url, request);
		
			if (H202Content != null) {
				String status = H202Content.getString("status");
				
				if (status.equals("OK")) {
					toolOneChoose(Tool.SettingString(context, "ERROR", "H902B"));				
					
				} else {
					toolOneChoose(H202Content.getString("msg"));					
				}
				
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));				
			}		
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
	}
	
	/**
	 * Resets the password of the camera in MyApplication.IpCam; on OK the stored H903B message is
	 * shown, otherwise the server's msg.
	 */
	public void H205_Post() {
		
		try {
			String request = "func=ipcam_reset_passwd"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&dipsid=" + MyApplication.IpCam.dipsid;
			JSONObject H205Content = post(url, request);
			
			if (H205Content != null) {
				String status = H205Content.getString("status");
				
				if (status.equals("OK")) {
					toolOneChoose(Tool.SettingString(context, "ERROR", "H903B"));				
					
				} else {
					toolOneChoose(H205Content.getString("msg"));				
				}
				
			}else{
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));				
			}		
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			((KbroActivity)skyView.getContext()).closeProgressDialog();
		}
	}

	/**
	 * Returns the device id from Uuid.GetID, called with a null second argument, and logs it.
	 */
	public String deviceUuid() throws SocketException {
		String UUID = Uuid.GetID(context, null);
		Log.d("HsuCamApi", "UUID : " + UUID);
		return UUID;
	}
	
	/**
	 * Returns the device UUID when it is long enough; otherwise it walks the network interfaces
	 * and returns the MAC of the one named wlan0, formatted as colon-separated uppercase hex
	 * pairs. Interfaces without a hardware address are skipped. If no wlan0 address is found, the
	 * short or null UUID is returned unchanged.
	 */
	public String macAddress() throws SocketException {


		String m =deviceUuid();
		// More than 10 characters counts as a usable id; a value of 10 characters or fewer falls
		// back to the MAC scan.
		if(m!=null && m.length()>10){
			return m;
		}else{
			Enumeration<NetworkInterface> interfaces = null;
			interfaces = NetworkInterface.getNetworkInterfaces();

			NetPermission perm = new NetPermission("getNetworkInformation");
			Log.d("HsuCamApi", "interface : " + interfaces + " && " + perm.getName() + " : " + perm.getActions());
			while (interfaces.hasMoreElements()) {
				NetworkInterface network = interfaces.nextElement();
				byte[] mac = network.getHardwareAddress();

				if (mac == null || mac.length == 0)
					continue;

				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// %02X on a byte prints its unsigned two-digit hex value: bytes 0x0A and
					// (byte) 0xB3 append "0A:" and "B3:".
					sb.append(String.format("%02X:", b));
				}

				if (sb.length() > 0) {
					// Drops the trailing colon, turning "0A:B3:" into "0A:B3".
					sb.deleteCharAt(sb.length() - 1);
				}


				String macstr=sb.toString();
				Log.d("HsuCamApi", "network : " + network.getName() + ", mac=" + macstr);

				// 採用 wlan0 的 MAC
				if (network.getName().equals("wlan0")) {

					m = macstr;
				}

			}

		}

		return m;
	}
	
	
	/**
	 * Reports a stream event for the shown camera, together with connection type, SSID, signal dBm
	 * and level, device brand, model, OS version, app version and device id. Nothing is sent when
	 * there is no active connection or no current camera. Failures are only printed and never
	 * shown to the user.
	 */
	public void Rtsp_Log_Post(String profile,String statusmsg,String errmsg){
		//上報: CONN SSID DBM STRENGTH BRAND MODEL OSVER APPVER

		boolean isConnected = false;
		boolean isWiFi = false;

		Log.d("Rtsp_Log_Post","status:"+statusmsg);
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

		isConnected =  (activeInfo != null && activeInfo.isConnectedOrConnecting());
		if(!isConnected) return;
		// activeInfo is non-null here because the early return above covers the null case.
		isWiFi =  (activeInfo.getType() == ConnectivityManager.TYPE_WIFI);


		String status="";				// 連線類型
		String ssid="";
		int signalLv=0;
		int signalStrength=0;

		if(isWiFi) { //Wifi
			status="WIFI";
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			// Android returns the SSID wrapped in double quotes when it decodes as UTF-8; the
			// quotes are stripped before sending.
			ssid=wifiInfo.getSSID().replace("\"","");
			signalStrength=wifiInfo.getRssi();
			// calculateSignalLevel with 100 levels maps the RSSI onto 0 to 99, while
			// signalStrength keeps the raw dBm.
			signalLv=WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
		}else{ //行動網路

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			status=getNetworkClass(tm);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					List<CellInfo> cellInfoList = tm.getAllCellInfo();
					// Only the first reported cell is used. An empty or null list, or an
					// unrecognised cell type, lands in the handlers below, which leave
					// signalStrength at 0 and reset signalLv to 0.
					CellInfo mCellInfo = cellInfoList.get(0);
					CellSignalStrength cellSignalStrength=null;
					if(mCellInfo instanceof CellInfoGsm){
						cellSignalStrength = ((CellInfoGsm)mCellInfo).getCellSignalStrength();
					} else if (mCellInfo instanceof CellInfoCdma) {
						cellSignalStrength = ((CellInfoCdma)mCellInfo).getCellSignalStrength();
					} else if (mCellInfo instanceof CellInfoWcdma) {
						cellSignalStrength = ((CellInfoWcdma)mCellInfo).getCellSignalStrength();
					} else if (mCellInfo instanceof CellInfoLte) {
						cellSignalStrength = ((CellInfoLte)mCellInfo).getCellSignalStrength();
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mCellInfo instanceof CellInfoNr) {
						cellSignalStrength = ((CellInfoLte)mCellInfo).getCellSignalStrength();
					} else {
						throw new Exception("Unknown type of cell signal!");
					}
					signalStrength=cellSignalStrength.getDbm();
					signalLv = cellSignalStrength.getLevel();
				} catch (NullPointerException e) {
					e.printStackTrace();
					signalLv = 0;
				} catch (NoClassDefFoundError e) {
					e.printStackTrace();
					signalLv = 0;
				} catch (Exception e) {
					e.printStackTrace();
					signalLv = 0;
				}
			}

		}

		try{
			// Returns without posting when no camera is current; the network lookups above have
			// still run.
			if(skyView.sky.getIpcam()==null) return;

			// deviceid comes from macAddress, so this call may also scan network interfaces.
			String str = "func=add_rtsp_log" + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key") + "&dipsid=" + skyView.sky.getIpcam().dipsid
					+ "&profile=" + profile
					+ "&status=" + statusmsg
					+ "&errmsg=" + errmsg
					+ "&conn=" + status
					+ "&ssid=" + ssid
					+ "&dbm=" + signalStrength
					+ "&strength="+signalLv
					+ "&brand=" + Build.BRAND
					+ "&model=" + Build.MODEL
					+ "&osver=" + Build.VERSION.RELEASE
					+ "&appver=" +  Tool.getAppVersionName(context)
					+ "&deviceid=" + macAddress()
					;

			JSONObject AddRtsp_LogContent = post(url, str);
			if (AddRtsp_LogContent != null) {
				AddRtsp_LogContent.getString("status");
			}
		} catch (SocketTimeoutException  ste ) {
			ste.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the motion-alert schedule sData, a JSON array string, for camera id. On OK it writes
	 * the schedule to the cached camera from GetCam().schedule(), starts a thread that dismisses
	 * progress and reloads the owner list with run as its callback, and closes dialog on the UI
	 * thread. A toast reports the outcome either way, and dialog is also dismissed in finally on
	 * the calling thread.
	 */
	public void Schedule_Post(final String sData, final Dialog dialog,final Dialog progress, final Runnable run) {
		try {
			
			String str = "func=ipcam_mdschedule"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
					+ "&dipsid=" + id
					+ "&mdschedule=" + sData;
			Log.d("HsuApiSchedule", "api send : " + str);
			JSONObject schedule = post(url, str);
			Log.d("HsuApiSchedule", "api return : " + schedule.toString());
			
			if (schedule != null) {
				// One-element array so the UI runnable can read text chosen later on the calling
				// thread; it captures the array, not a reassigned local.
				final String[] msg = new String[1];
				if (schedule.getString("status").equals("OK")) {
					Ipcam cam = new GetCam().schedule();
					// sData must parse as a JSON array; a parse failure here, after the server
					// accepted it, ends in the H101 dialog and skips the reload.
					cam.schedule = new JSONArray(sData);
					cam.md_schedule=sData;

					
					new Thread(new Runnable() {					
						@Override
						public void run() {
							if(progress !=null)progress.dismiss();
							// IpcamListPost waits for the network, so it runs on its own thread;
							// run fires only if the reloaded list is non-empty.
							IpcamListPost(0,run);
							
						}
					}).start();
					msg[0] = "\u5df2\u8a2d\u5b9a\u5f71\u50cf\u544a\u8b66\u6642\u6bb5\u6210\u529f";
					
					((Activity)context).runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				} else {
					msg[0] = "\u8a2d\u5b9a\u5f71\u50cf\u544a\u8b66\u6642\u6bb5\u5931\u6557";
				}
				
				((Activity)context).runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if(progress !=null)progress.dismiss();
						Toast t=Toast.makeText(CamApi.this.context, msg[0],
								Toast.LENGTH_LONG);
						t.setDuration(3000);
						t.show();
	
					}
				});
				
				
			} else {
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			}
			
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		} finally {
			if(dialog != null){
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Sets the motion-detection mode of camera id. On OK the cached camera's md_status follows
	 * modes "0", "1" and "2", any other mode leaving it unchanged, and run is posted to the UI
	 * thread. On any failure, back re-checks last, the previously selected switch.
	 */
	public void MotionDetect_Post(String mode, CompoundButton last,final CompoundButton.OnCheckedChangeListener listener,final Runnable run) {
		// Removing listener before setChecked(true) and restoring it afterwards keeps the rollback
		// from firing the change handler.
		Runnable back = new Runnable() {					
			@Override
			public void run() {
				if(last != null) {
					last.setOnCheckedChangeListener(null);
					last.setChecked(true);
					last.setOnCheckedChangeListener(listener);
				}
			}
		};
		try {
			
			
			String str = "func=ipcam_mdmode"
					+ "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
					+ "&apply=all"
					+ "&dipsid=" + id
					+ "&apply=all"
					+ "&mode=" + mode;
			Log.d("HsuApiSchedule", "api : " + str);
			JSONObject motionDetect = post(url, str);
			Log.d("HsuApiMotion", "api : " + motionDetect.toString());
			
			if (motionDetect != null) {
				if (motionDetect.getString("status").equals("OK")) {
					Ipcam cam = new GetCam().schedule();
					if(mode.equals("0")){
						cam.md_status = 0;
					}else if(mode.equals("1")){
						cam.md_status = 1;
					}else if(mode.equals("2")){
						cam.md_status = 2;
					}
					((Activity)context).runOnUiThread(run);
				} else {
					toolOneChoose(motionDetect.getString("msg"));
					((Activity)context).runOnUiThread(back);
				}
			} else {
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
				((Activity)context).runOnUiThread(back);
			}
			
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
			((Activity)context).runOnUiThread(back);
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			((Activity)context).runOnUiThread(back);
			e.printStackTrace();
		}
	}
	
	/**
	 * level is sent to the server; level2 is only the text appended to the success toast.
	 */
	public void MotionDetectSensity_Post(String level,final String level2) {
		try {
			String str = "func=ipcam_mdsensitivity" + "&auth_key="
					+ Tool.SettingString(context, "USER", "auth_key")
					+ "&dipsid=" + id + "&level=" + level;
			Log.d("HsuApiSchedule", "api : " + str);
			JSONObject motionDetect = post(url, str);
			Log.d("HsuApiSchedule", "api : " + motionDetect.toString());
			
			if (motionDetect != null) {
				if (motionDetect.getString("status").equals("OK")) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg="\u5df2\u8a2d\u5b9a\u5f71\u50cf\u544a\u8b66\u9748\u654f\u5ea6\uff1a"+level2;
							Toast t=Toast.makeText(CamApi.this.context, msg,Toast.LENGTH_LONG);
							t.setDuration(3000);
							t.show();
						}
					});	
				} else {
					toolOneChoose(motionDetect.getString("msg"));
				}
			} else {
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			}
			
		} catch (SocketTimeoutException e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports an AI-setting change for the camera named by the id parameter, which shadows the
	 * field. On OK the current camera is cleared and each camera in MyApplication.IpcamList gets
	 * human_detect 1 if its dipsid matches any element of checkedItems, 0 otherwise. Elements must
	 * be Ipcam, or the cast throws and the H101 dialog follows. The failure branches dismiss
	 * progress directly, so callers must pass a non-null dialog.
	 */
	public void AiDetect_Post(String id,ArrayList<Object> checkedItems,final Dialog progress) {
		try {
			
			String str = "func=ipcam_setAI" + "&auth_key="
					+ Tool.SettingString(context, "USER", "auth_key")
					+ "&dipsid=" + id;
			Log.d("HsuApiAi", "api : " + str);
			JSONObject motionDetect = post(url, str);
			final boolean[] isOK = {false};
			Log.d("HsuApiAi", "return : " + motionDetect.toString());
			
			if (motionDetect != null) {
				if (motionDetect.getString("status").equals("OK")) {
					// Clearing MyApplication.IpCam makes the next IpcamListPost choose a current
					// camera again from SkyView.whichipcam.
					MyApplication.IpCam=null;
					
					for(Ipcam cam:MyApplication.IpcamList) {
							boolean frequency=false;
							
							// Each camera is checked against every checked item, and a match
							// anywhere sets the flag. Example: cameras A, B, C with checked item B
							// give A 0, B 1, C 0.
							for(Object c:checkedItems) {
								Ipcam temp=(Ipcam) c;
								if(cam.dipsid.equals(temp.dipsid)) {
									frequency=true;
								}
							}
							if(frequency) {
								cam.human_detect=1;
							}else {
								cam.human_detect=0;
							}
						}
					isOK[0] = true;
					
				} else {
					isOK[0] = false;
				}
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(progress !=null)progress.dismiss();
						// The toast text is chosen by isOK, which the calling thread set before
						// posting this runnable.
						String msg=isOK[0]?"\u8a2d\u5b9a\u6210\u529f":"\u8a2d\u5b9a\u5931\u6557";
						Toast t=Toast.makeText(CamApi.this.context, msg,Toast.LENGTH_LONG);
						t.setDuration(3000);
						t.show();
					}
				});
				
			} else {
				progress.dismiss();
				toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			}
			
		} catch (SocketTimeoutException e) {
			progress.dismiss();
			toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
		} catch (Exception e) {
			progress.dismiss();
			toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
			e.printStackTrace();
		}
	}

}
