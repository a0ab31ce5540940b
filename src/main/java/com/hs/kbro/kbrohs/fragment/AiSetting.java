/*
 * Shows and changes one camera's AI alert mode (off, on or scheduled) through three radio buttons,
 * and lists recent alerts. onCreateView builds a setup runnable; if MyApplication.IpcamAll is
 * null, that runnable is passed as the callback of IpcamListPost on a worker thread, otherwise it
 * runs at once. Setup checks the button matching md_status and attaches the shared
 * checkedChangeListener half a second later. A confirmed selection is posted through CamApi and
 * remembered in lastCheck. In scheduled mode a ScheduleCheck thread polls about once a minute
 * while runCheckSchedule is true, using checkSchedule to decide whether alerting is active now.
 */
package com.hs.kbro.kbrohs.fragment;

import com.hs.kbro.kbrohs.BuildConfig;
import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.bumptech.glide.Glide;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.core.Member;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.fragment.sub.GetCam;
import com.hs.kbro.kbrohs.ui.Login;
import com.kt.view.ScheduleClick;
import com.kt.view.TimeSlot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiSetting extends KbroFragment {
	View rootView;
	ListView listView;
	ArrayList<Spanned> Item=new ArrayList<Spanned>();
	/**
	 * Filter values for MsgPost: start date, end date and read flag.
	 */
	String start_Time,end_Time,Read;
	int IndexNum;
	/**
	 * Button of the last confirmed mode; a cancelled prompt re-checks it, and it is handed to
	 * MotionDetect_Post.
	 */
	CompoundButton lastCheck;
	RadioButton rb0,rb1,rb2;
	CamApi api;
	TextView status;
	/**
	 * runCheckSchedule keeps ScheduleCheck looping; viewOnScreen lets that loop write to the
	 * status text only between onResume and onPause.
	 */
	boolean runCheckSchedule=false,viewOnScreen=false;

	@Override
	public void onResume(){
		super.onResume();
		// finish comes from KbroFragment; when set, onCreateView has already sent the user to
		// Login, so the title and status are left alone.
		if(finish)
			return;
		((KbroActivity)getActivity()).getKbroTitle().setTitle(false, true, false);
		((KbroActivity)getActivity()).getKbroTitle().setText(R.string.AiSettingTitle);

		//判斷當前是否正確
		Ipcam cam=new GetCam().schedule();
		checkSchedule(cam);

		viewOnScreen=true;
	}

	@Override
	public void onPause(){
		super.onPause();
		viewOnScreen=false;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		if(rb0!=null)
			rb0.setOnCheckedChangeListener(null);
		if(rb1!=null)
			rb1.setOnCheckedChangeListener(null);
		if(rb2!=null)
			rb2.setOnCheckedChangeListener(null);
		// Ends any ScheduleCheck loop within about a millisecond, because its wait loop re-reads
		// the flag on every 1 ms sleep.
		runCheckSchedule=false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView=super.onCreateView(inflater, container, savedInstanceState);
		// The base class may already supply a view; the layout is inflated only when it returns
		// null.
		if(rootView==null)
			rootView = inflater.inflate(R.layout.fragment_aisetting,null);

		if(finish){
			((KbroActivity)getActivity()).startKbroActivity(Login.class, true);
			return rootView;
		}

		final Calendar d=Calendar.getInstance();
		start_Time="1900-01-01";
		// The month is zero-based, hence +1, and nothing is zero-padded: month index 2, day 5
		// gives "...-3-5".
		end_Time=d.get(Calendar.YEAR)+"-"+(d.get(Calendar.MONTH)+1)+"-"+d.get(Calendar.DAY_OF_MONTH);
		Read="";
		IndexNum=0;

		//套用圖片<- ai元素選單
		Glide.with(getActivity()).load(R.drawable.ai_logo).into((ImageView)rootView.findViewById(R.id.useLogo));

		listView=(ListView) rootView.findViewById(R.id.listView);
		rb0=(RadioButton)rootView.findViewById(R.id.radioButton0);
		rb1=(RadioButton)rootView.findViewById(R.id.radioButton1);
		rb2=(RadioButton)rootView.findViewById(R.id.radioButton2);
		status=(TextView) rootView.findViewById(R.id.textView2);
		listView.setDivider(null);

		Runnable run=new Runnable() {
			@Override
			public void run() {
				//設定攝影機
				Ipcam cam=new GetCam().schedule();
				// With no scheduled camera, api stays null, the listeners are removed and the
				// buttons and schedule label stop taking clicks.
				if(cam==null){
					rb0.setOnCheckedChangeListener(null);
					rb1.setOnCheckedChangeListener(null);
					rb2.setOnCheckedChangeListener(null);
					rb0.setClickable(false);
					rb1.setClickable(false);
					rb2.setClickable(false);
					rootView.findViewById(R.id.textView3).setClickable(false);
					return;
				}
				api=new CamApi(getContext(),cam.dipsid);

				{
					//確認當前排程狀態
					try{
						boolean open=checkSchedule(cam);
						// Mode 0 is off, 1 is on and 2 is scheduled; only mode 2 depends on the
						// current slot and starts a polling thread.
						if(cam.md_status==0){
							rb0.setChecked(true);
							lastCheck=rb0;
							status.setText("AI影像告警關閉中");
							status.setTextColor(status.getResources().getColor(R.color.colorWhite));
						}
						else if(cam.md_status==1){
							rb1.setChecked(true);
							lastCheck=rb1;
							status.setText("AI影像告警開啟中");
							status.setTextColor(status.getResources().getColor(R.color.colorWhite));
						}
						else if(cam.md_status==2){
							rb2.setChecked(true);
							lastCheck=rb2;
							if(open)status.setText("AI影像告警開啟中");
							else status.setText("AI影像告警關閉中");
							status.setTextColor(status.getResources().getColor(R.color.colorWhite));
							runCheckSchedule=true;
							new Thread(new ScheduleCheck()).start();
						}
					}catch (Exception e){e.printStackTrace();}
					// ScheduleClick's run override re-reads the camera and recomputes the status
					// text from checkSchedule.
					rootView.findViewById(R.id.textView3).setOnClickListener(new ScheduleClick(getActivity(), cam.dipsid) {
						@Override
						public void run() {
							Ipcam cam=new GetCam().schedule();
							if(checkSchedule(cam)){
								status.setText("AI影像告警開啟中");
								status.setTextColor(status.getResources().getColor(R.color.colorWhite));
							}else{
								status.setText("AI影像告警關閉中");
								status.setTextColor(status.getResources().getColor(R.color.colorWhite));
							}
						}
					});
					//捕獲選項改變...由於初始化會變更，故延遲0.5秒後啟動監聽器
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Waits so the setChecked calls made above fire no listener, which
								// would otherwise open the confirmation prompt.
								Thread.sleep(500);
							} catch (InterruptedException e) {e.printStackTrace();}
							rb0.setOnCheckedChangeListener(checkedChangeListener);
							rb1.setOnCheckedChangeListener(checkedChangeListener);
							rb2.setOnCheckedChangeListener(checkedChangeListener);
						}
					}).start();
				}

			}
		};
		// Without a cached camera list, setup runs only after IpcamListPost finishes; with one, it
		// runs synchronously here.
		if(MyApplication.IpcamAll==null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					new CamApi(getContext(),"").IpcamListPost(0,run);
				}
			}).start();
		}else{
			run.run();
		}

		((KbroActivity)getActivity()).showProgressDialog();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Clearing first keeps a recreated view from showing each alert twice.
				Item.clear();
				MsgPost(IndexNum,start_Time,end_Time,Read,"1");
			}
		}).start();

		//客服電話
		final Member member= MyApplication.LoginMember;
		TextView service_tel=(TextView)rootView.findViewById(R.id.textView4);
		// A null or empty service number hides the label.
		if(member.service_tel!=null && !member.service_tel.isEmpty()){
			service_tel.setText("客服專線："+member.service_tel);
			service_tel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						Intent phoneIntent;
						// From Lollipop on, ACTION_DIAL only opens the dialer with the number;
						// earlier versions use ACTION_CALL. Both paths still require the
						// CALL_PHONE permission checked above.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) phoneIntent = new Intent(Intent.ACTION_DIAL);
						else phoneIntent = new Intent(Intent.ACTION_CALL);

						phoneIntent.setData(Uri.parse("tel:" + member.service_tel));
						startActivity(phoneIntent);
					} else {
						Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.CALL_PHONEpermissionText), Toast.LENGTH_LONG);
						toast.setDuration(500);
						toast.show();
					}
				}
			});
		}else{
			service_tel.setVisibility(View.GONE);
		}

		return rootView;
	}

	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
			int buttonId=button.getId();
			Log.d("AppDemo", "CheckedChanged ["+isChecked+"] ");
			// With no api, the selection is reverted. That uncheck fires this listener again with
			// isChecked false, and it returns on the next line.
			if(isChecked && api==null)button.setChecked(false);
			// A radio switch also reports the old button becoming unchecked; only the newly
			// checked one is acted on.
			if(!isChecked || api==null)return;

			String tag="";
			switch (buttonId){
				case R.id.radioButton0:
					tag="0";
					// runCheckSchedule changes before confirmation, so choosing 0 or 1 stops a
					// running ScheduleCheck even if the prompt is later cancelled.
					runCheckSchedule=false;
					break;
				case R.id.radioButton1:
					tag="1";
					runCheckSchedule=false;
					break;
				case R.id.radioButton2:
					tag="2";
					runCheckSchedule=true;
					break;
			}
			final String finalTag=tag;
			//顯示告警，詢問中，使用者可以選擇要不要實行
			String msg=finalTag.equals("1")?getContext().getString(R.string.ai_switch_msg_1):
									(finalTag.equals("2")?getContext().getString(R.string.ai_switch_msg_2):getContext().getString(R.string.ai_switch_msg_0));
			// The first listener is the confirm action and the second is the cancel action.
			Tool.TwoChose(getContext(), msg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The success runnable makes the pressed button the new lastCheck and
							// updates the cached camera's md_status, so later checkSchedule calls
							// see the new mode.
							api.MotionDetect_Post(finalTag,lastCheck,checkedChangeListener,new Runnable() {
								@Override
								public void run() {
									lastCheck=button;
									Ipcam cam=new GetCam().schedule();
									cam.md_status=Integer.parseInt(finalTag);
									String statusInfo="",msg="";
									switch (finalTag){
										case "1":
											statusInfo="AI影像告警開啟中";
											msg="已開啟AI影像告警";
											break;
										case "0":
											statusInfo="AI影像告警關閉中";
											msg="已關閉AI影像告警";
											break;
										case "2":
											statusInfo="AI影像告警開啟中";
											msg="AI影像告警已開啟排程設定";
											// In scheduled mode the text says open only if the
											// current time falls in a slot.
											if(!checkSchedule(cam))
												statusInfo="AI影像告警關閉中";
											new Thread(new ScheduleCheck()).start();
											break;
									}
									status.setText(statusInfo);
									status.setTextColor(status.getResources().getColor(R.color.colorWhite));
									Toast toast = Toast.makeText(status.getContext(),msg , Toast.LENGTH_LONG);
									toast.setDuration(3000);
									toast.show();
								}
							});
						}
					}).start();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is detached while lastCheck is re-checked, so restoring it does
					// not prompt again.
					lastCheck.setOnCheckedChangeListener(null);
					lastCheck.setChecked(true);
					lastCheck.setOnCheckedChangeListener(checkedChangeListener);
				}
			});
		}
	};
	/**
	 * Polling loop for scheduled mode. It sleeps 60000 times for 1 ms, then re-reads the camera.
	 * Only while md_status is 2 does it recompute checkSchedule, and it updates the text on the UI
	 * thread when the result flips and the view is on screen.
	 */
	class ScheduleCheck implements Runnable{
		@Override
		public void run() {
			Ipcam cam=new GetCam().schedule();
			boolean open=checkSchedule(cam),newOpen;
			while (runCheckSchedule){
				for(int i=0;i<60000 && runCheckSchedule;i++){//等候超過1分鐘
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				if(runCheckSchedule){
					cam=new GetCam().schedule();
					if(cam.md_status==2){
						newOpen=checkSchedule(cam);
						if(newOpen!=open && viewOnScreen){
							final boolean ok=newOpen;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(ok)
										status.setText("AI影像告警開啟中");
									else
										status.setText("AI影像告警關閉中");
								}
							});
						}
						// The baseline is updated even when the text was not written, because the
						// view was off screen.
						open=newOpen;
					}
				}
			}
		}
	};

	/**
	 * Returns true when human_detect is not 1 or md_status is 1, and false for any mode other than
	 * 2. In mode 2 it returns true if any TimeSlot matches now. A schedule that fails to parse
	 * becomes an empty array, so mode 2 then yields false, as do exceptions.
	 */
	boolean checkSchedule(Ipcam cam){
		if(cam==null)return false;
		java.util.Calendar nwCal1 = java.util.Calendar.getInstance();
		java.util.Calendar s = java.util.Calendar.getInstance();
		java.util.Calendar e = java.util.Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7; subtracting 1 gives 0 to 6.
		int dw = nwCal1.get(java.util.Calendar.DAY_OF_WEEK) - 1;

		JSONArray ja;
		try {
			ja = new JSONArray(cam.schedule.toString());
		} catch (Exception w) {
			w.printStackTrace();
			Log.d("AppAiSetting","schdeuleError : "+cam.schedule.toString());
			ja = new JSONArray();
		}
		try {
			if (cam.human_detect() != 1)//先看設備禁用
				return true;
			if (cam.md_status == 1)
				return true;
			if (cam.md_status != 2)
				return false;
			//比較時間
			TimeSlot t = new TimeSlot();
			for (int i = 0; i < ja.length(); i++) {
				t.setData(ja.getJSONObject(i));
				if (t.isScheduled(dw, nwCal1, s, e))
					return true;
			}
		}catch (Exception ee){ee.printStackTrace();}
		return false;
	}

	private void MsgPost(int indexNum,String start_Time,String end_Time,String read,String hs){//讀取是否已讀的資料
		HttpURLConnection conn = null;
		final KbroActivity act=(KbroActivity)rootView.getContext(); // 離開畫面後 getActivity() 為 null
        try {
        	// A positive index is bumped by one (20 becomes 21); 0 stays 0, which is the only
        	// value this fragment passes.
        	if(indexNum>0)indexNum++;
        	{
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
			conn=(HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
			// The body is form-encoded by hand: dipsid is sent empty, the page size is fixed at
			// 20, and hs fills the human field.
			String POST="func=get_alert_list&"+
					"auth_key="+ Tool.SettingString(act, "USER", "auth_key")+"&"+
					"date1="+start_Time+"&"+
					"date2="+end_Time+"&"+
					"dipsid="+"&"+
					"read="+read+"&"+
					"index="+indexNum+"&"+
					"amount="+20+"&"+
					"human="+hs;
            Log.d("AppAiSetting", "AlertList Post Data : " + POST);
            OutputStream poststream = conn.getOutputStream();
            poststream.write(POST.getBytes());
            poststream.flush();
            poststream.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //讀取結果
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line of the response is read and parsed as one JSON object.
                String output = streamReader.readLine();
                JSONObject json = new JSONObject(output);
                final String msg = json.getString("msg");
                if (json.getString("status").equals("OK")) {
                    JSONArray ja = new JSONArray(json.getString("list"));
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, -5);//目的:只保留最近5分鐘內的資料

                    Calendar alertTime = Calendar.getInstance();
                    final String format = "yyyy/MM/dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);

                    for (int i = 0, imax = ja.length(); i < imax; i++) {
                        final JSONObject x = ja.getJSONObject(i);
                        alertTime.setTime(sdf.parse(x.getString("time")));
                        // An entry is kept only if it is strictly later than now minus five
                        // minutes: at 10:00:00, an alert at 09:55:00 is dropped and one at
                        // 09:55:01 is kept.
                        if (alertTime.after(cal)) {
                            // Each row shows the time, then a line break, then the content with
                            // the memo in red brackets.
                            Spanned text = Html.fromHtml(x.getString("time") + " <br/>" + x.getString("content") + "[<font color=\"#FF0000\">" + x.getString("memo") + "</font>]");
                            Item.add(text);
                        }
                    }

                    // The adapter is set on the UI thread because this method runs on a worker
                    // thread.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	//顯示出資料
                            ArrayAdapter adapter = new ArrayAdapter<Spanned>(act, android.R.layout.simple_list_item_1, android.R.id.text1, Item);
                            listView.setAdapter(adapter);
                        }
                    });

                    //update now alert count
                    new CamApi(act).AlertCountPost(null);

                } else {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Tool.OneChose(act,msg);
                        }
                    });
                }
            } else {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tool.OneChose(act, Tool.SettingString(act, "ERROR", "H101"));
                    }
                });
            }
        	}
        } catch (SocketTimeoutException e2) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Tool.OneChose(act, Tool.SettingString(act, "ERROR", "H111"));
                }
            });
        } catch (Exception e) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Tool.OneChose(act, Tool.SettingString(act, "ERROR", "H101"));
                }
            });
            e.printStackTrace();
        } finally {
        	// The progress dialog is closed only when a connection object was created.
        	if(conn!=null){
        		act.closeProgressDialog();
        		conn.disconnect();
        	}
        }
	}
}
