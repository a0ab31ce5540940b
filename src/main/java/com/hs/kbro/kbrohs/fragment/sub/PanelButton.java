/*
 * A panel button whose behaviour is chosen by a string resource id. setCheckcode stores the
 * activity and SkyView and asks getImg for the background drawable; getImg also sets checkcode,
 * the internal state that ButtonClick dispatches on. Toggle codes (voice, microphone, resolution)
 * flip checkcode and the background in place, while the others open confirmation dialogs or start
 * activities. Camera requests through skyView.camApi run on new threads after a 100 ms sleep,
 * which keeps them off the UI thread. setCheckcode must run before any click, because ButtonClick
 * dereferences skyView.
 */
package com.hs.kbro.kbrohs.fragment.sub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.ui.Cutview;
import com.hs.kbro.kbrohs.ui.UrgentCall;
import com.dorbedor.transmitaudio.AudioTouch;
import com.obdenor.SkyView;

public class PanelButton extends Button implements View.OnClickListener, View.OnLongClickListener
{

	/**
	 * Internal checkcode values, separate from the resource ids passed in; paired values such as
	 * 10/11 and 21/22 are the two states of one toggle.
	 */
	final int VoiceCodeOff = 10;
	final int VoiceCodeOn = 11;
	final int Microphone = 20;
	final int MicrophoneCodeOff = 21;
	final int MicrophoneCodeOn = 22;
	final int Double = 30;
	final int AlarmCode = 40;
	final int UrgentCall = 50;
	final int VideoRecording = 60;
	final int ResolutionLowCode = 70;
	final int ResolutionHighCode = 71;
	final int Brightness = 80;
	final int MotionDetect = 90;
	/**
	 * Time in ms of the last confirmed recording request; -1 means none yet, so the first request
	 * passes the 150000 ms throttle in ButtonClick.
	 */
	long lasttimeRecordHappened = -1;
	Activity act;
	SkyView skyView;
	int checkcode;
	ImageView imgLeft, imgRight;
	/**
	 * Static handle to the most recent button configured with RealTimeVideoVoice, set in getImg; a
	 * later voice button replaces it.
	 */
	public static PanelButton Sound;
	public GetCam getCam;
	AudioTouch audioTouch;

	public PanelButton(Context context, AttributeSet attr)
	{
		super(context, attr);
		this.setClickable(true);
	}
	public void setButtonLeftAndRight(ImageView left, ImageView right){
		imgLeft = left;
		imgRight = right;
	}


	/**
	 * Must be called once after inflation and before any click. It stores the activity and SkyView
	 * that every branch of ButtonClick uses, then picks the background and checkcode through
	 * getImg, which reads skyView in the resolution case, so the assignments must come first.
	 */
	public void setCheckcode(Activity act, SkyView skyView, int code)
	{
		this.act = act;
		this.skyView = skyView;
		this.setBackgroundResource(getImg(code));
		// The microphone switch gets AudioTouch as its touch listener instead of the click
		// listener, built with the camera that GetCam resolves at this moment; every other code is
		// handled through onClick.
		if (code == R.string.RealTimeMicrophoneSwitch)
		{// audio transmit
			getCam = new GetCam();
			audioTouch = new AudioTouch(act, skyView, getCam.get(), AudioTouch.AudioMode_2);
			this.setOnTouchListener(audioTouch);
		}
		else
		{
			this.setOnClickListener(this);
		}

	}

	/**
	 * Maps a resource id to a drawable and sets checkcode as a side effect; an id that matches no
	 * case leaves checkcode unchanged and returns the default main_btn020.
	 */
	public int getImg(int code)
	{
		int ResourseID = R.drawable.main_btn020;
		switch (code)
		{
			case R.string.RealTimeVideoVoice:// Open or Close Voice
				Sound = this;
				// The voice button starts in the state SkyView.Voice() reports, so its background
				// matches audio that is already open.
				if (SkyView.Voice())
				{
					checkcode = VoiceCodeOn;
					ResourseID = R.drawable.main_btn019;
				}
				else
				{
					checkcode = VoiceCodeOff;
				}
				break;
			case R.string.RealTimeMicrophone:
				checkcode = Microphone;
				ResourseID = R.drawable.main_btn050;
				break;
			case R.string.RealTimeMicrophoneSwitch:
				checkcode = MicrophoneCodeOff;
				ResourseID = R.drawable.button_microphone_action_normal;
				break;

			case R.string.RealTimeVideoCut:// Cut
				checkcode = Double;
				ResourseID = R.drawable.main_btn021;
				break;
			case R.string.RealTimeVideoResolution:
				// stream_index 0 maps to ResolutionHighCode and 1 to ResolutionLowCode, the same
				// mapping the dialog buttons write back.
				if (skyView.sky.stream_index == 0)
				{
					checkcode = ResolutionHighCode; // High
				}
				else
				{
					checkcode = ResolutionLowCode; // Low
				}
				ResourseID = R.drawable.main_btn027;
				break;
			case R.string.RealTimeVideoAlarm: // Ring
				checkcode = AlarmCode;
				ResourseID = R.drawable.main_btn022;
				break;
			case R.string.RealTimeVideoUrgentCall:
				checkcode = UrgentCall;
				ResourseID = R.drawable.main_btn024;
				break;
			case R.string.RealTimeVideoREC:
				checkcode = VideoRecording;
				ResourseID = R.drawable.main_btn026;
				break;
			case R.string.RealTimeVideoBrightness:
				checkcode = Brightness;
				ResourseID = R.drawable.main_btn028;
				break;
			case R.string.RealTimeMotionDetect:
				checkcode = MotionDetect;
				ResourseID = R.drawable.main_btn040;
				break;
		}
		return ResourseID;
	}

	@Override
	public boolean onLongClick(View arg0)
	{
		return true;
	}

	@Override
	public void onClick(View v)
	{
		ButtonClick(v);
	}

	private void ButtonClick(View v)
	{
		// When the camera's bill string is non-empty, every code except Double returns here
		// without effect.
		if(!skyView.sky.cam.bill.equals("")&&this.checkcode != Double){
			return;
		}
		if (checkcode == VoiceCodeOff)
		{ // Open Voice
			this.setBackgroundResource(R.drawable.main_btn019);
			skyView.openAudio();
			checkcode = VoiceCodeOn;
		}
		else if (checkcode == VoiceCodeOn)
		{ // Close Voice
			this.setBackgroundResource(R.drawable.main_btn020);
			skyView.closeAudio();
			checkcode = VoiceCodeOff;
		}
		else if (checkcode == MicrophoneCodeOff)
		{
			this.setBackgroundResource(R.drawable.main_btn019);
			checkcode = MicrophoneCodeOn;
		}
		else if (checkcode == MicrophoneCodeOn)
		{
			this.setBackgroundResource(R.drawable.main_btn020);
			checkcode = MicrophoneCodeOff;
		}
		else if (checkcode == Double)
		{ // llCut
			// Audio is closed before Cutview is started.
			skyView.closeAudio();
			((KbroActivity) act).startKbroActivity(Cutview.class);
		}
		else if (checkcode == ResolutionHighCode || checkcode == ResolutionLowCode)
		{ // change
			// Resolution
			Dialog dialog = new Dialog(act, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_update);
			dialog.setCanceledOnTouchOutside(true);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setWindowAnimations(R.style.DialogStyle);
			dialog.show();
			TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
			Button Bt_Yes = (Button) dialog.findViewById(R.id.Bt_YES);
			Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
			// The two dialog buttons swap backgrounds according to which resolution is current.
			if (checkcode == ResolutionHighCode)
			{
				Bt_Cancel.setBackgroundResource(R.drawable.box_btn051_2);
				Bt_Yes.setBackgroundResource(R.drawable.box_btn050);
			}
			else
			{
				Bt_Cancel.setBackgroundResource(R.drawable.box_btn050);
				Bt_Yes.setBackgroundResource(R.drawable.box_btn051_2);
			}
			Text_Content.setGravity(Gravity.CENTER);
			Text_Content.setText(R.string.RealTimeVideoResolutionContent);
			Bt_Yes.setText(R.string.RealTimeVideoResolutionHight);
			Bt_Cancel.setText(R.string.RealTimeVideoResolutionLow);
			Bt_Yes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					dialog.dismiss();
					// Choosing the resolution already in use only dismisses the dialog. Otherwise
					// the stream index changes, the player is closed, the progress bar is shown
					// and a new live view is started, in that order, so the old player is gone
					// before the reconnect.
					if (checkcode != ResolutionHighCode)
					{
						checkcode = ResolutionHighCode;
						skyView.sky.stream_index = 0;
						skyView.sky.offstart2 = 1;

						skyView.close_player("switch to Hight");
						skyView.showProgressBar("PanelButton1");
						skyView.Connect_LiveView_Start(skyView.sky.getIpcam(), "BtHigh");
					}
				}
			});
			Bt_Cancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					dialog.dismiss();
					if (checkcode == ResolutionHighCode)
					{// Low
						checkcode = ResolutionLowCode;
						skyView.sky.stream_index = 1;
						skyView.sky.offstart2 = 1;

						skyView.close_player("switch to Low");
						skyView.showProgressBar("PanelButton2");
						skyView.Connect_LiveView_Start(skyView.sky.getIpcam(), "BtLow");
					}
				}
			});
			Button Bt_Cancel2 = (Button) v.findViewWithTag("Bt_Up_Left" + 0);
		}
		else if (checkcode == AlarmCode)
		{ // Ring
			final Button Bt = (Button) v;
			// If the current camera reports RingCode 1 and the stored USER setting pkg is "1", a
			// click calls Close_RingPost directly with no dialog; otherwise a confirmation dialog
			// must be accepted before RingPost is sent.
			if (new GetCam().get().RingCode == 1
					&& Tool.SettingString(act, "USER", "pkg").equals("1"))
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// Runs on its own thread, so the 100 ms pause and the request do not
							// block the UI thread.
							Thread.sleep(100);
							skyView.camApi.Close_RingPost(PanelButton.this);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
			}
			else
			{
				final Dialog dialog = new Dialog(act, R.style.MyDialog);
				dialog.setContentView(R.layout.dialog_realtimevideo_alarm);
				dialog.setCanceledOnTouchOutside(false);
				Window window = dialog.getWindow();
				window.setGravity(Gravity.CENTER);
				window.setWindowAnimations(R.style.DialogStyle);
				dialog.show();
				Button Bt_Yes = (Button) dialog.findViewById(R.id.Bt_YES);
				Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
				Bt_Cancel.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						dialog.dismiss();
					}
				});
				Bt_Yes.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									Thread.sleep(100);
									skyView.camApi.RingPost(Bt);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}).start();
					}
				});
			}
		}
		else if (checkcode == UrgentCall)
		{ // Urgent
			((KbroActivity) act).putExtra("user_id", skyView.sky.getIpcam().user_id);
			((KbroActivity) act).startKbroActivity(UrgentCall.class);
		}
		else if (checkcode == VideoRecording)
		{ // REC
			// Recording requests are throttled to one per 150000 ms (2.5 minutes): a click 60000
			// ms after the last confirmed request gives 60000 < 150000 and returns with no dialog.
			if ((System.currentTimeMillis()
					- lasttimeRecordHappened) < 150000L)
				return;
			// The button handed to RECPost is looked up by tag in v and its descendants, not taken
			// as v itself.
			final Button Bt = (Button) v
					.findViewWithTag("Bt_Down_Center" + 0);
			final Dialog dialog = new Dialog(act, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_twochose);
			dialog.setCanceledOnTouchOutside(false);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setWindowAnimations(R.style.DialogStyle);
			dialog.show();
			TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
			Button Bt_Yes = (Button) dialog.findViewById(R.id.Bt_YES);
			Button Bt_Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
			Text_Content.setGravity(Gravity.CENTER);
			Text_Content.setText(R.string.RealTimeVideoRECContent);
			Bt_Yes.setText(R.string.YES);
			Bt_Cancel.setText(R.string.CANCEL);
			Bt_Cancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					dialog.dismiss();
				}
			});
			Bt_Yes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// The timestamp is taken when Yes is confirmed and before the
								// request, so the throttle counts from confirmation even if
								// RECPost throws.
								lasttimeRecordHappened = System.currentTimeMillis();
								Thread.sleep(100);
								skyView.camApi.RECPost(Bt);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}).start();
				}
			});
		}
		else if (checkcode == Brightness)
		{
			Dialog dialog = new Dialog(act, R.style.BrightnessDialog);
			dialog.setContentView(R.layout.dialog_brightness);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams p = window.getAttributes();
			// Shifts the centred dialog down by 15% of Tool.vHeight; with a vHeight of 1000 the
			// offset is 150 pixels.
			p.y = (int) (Tool.vHeight * 0.15d);
			window.setAttributes(p);
			dialog.setCanceledOnTouchOutside(true);
			window.setWindowAnimations(R.style.DialogStyle);
			dialog.show();
			Button Bt_Set1 = (Button) dialog.findViewById(R.id.Bt_Set1);
			Button Bt_Set2 = (Button) dialog.findViewById(R.id.Bt_Set2);
			Button Bt_Set3 = (Button) dialog.findViewById(R.id.Bt_Set3);
			Button Bt_Set4 = (Button) dialog.findViewById(R.id.Bt_Set4);
			Button Bt_Set5 = (Button) dialog.findViewById(R.id.Bt_Set5);
			Button Bt_Set6 = (Button) dialog.findViewById(R.id.Bt_Set6);
			Button Bt_Set7 = (Button) dialog.findViewById(R.id.Bt_Set7);
			Button Bt_Set8 = (Button) dialog.findViewById(R.id.Bt_Set8);
			Button Bt_Set9 = (Button) dialog.findViewById(R.id.Bt_Set9);
			// Nine buttons send brightness levels from "-4" to "4" as strings, one step apart.
			Bt_Set1.setOnClickListener(new BrightnessButtonClick("-4"));
			Bt_Set2.setOnClickListener(new BrightnessButtonClick("-3"));
			Bt_Set3.setOnClickListener(new BrightnessButtonClick("-2"));
			Bt_Set4.setOnClickListener(new BrightnessButtonClick("-1"));
			Bt_Set5.setOnClickListener(new BrightnessButtonClick("0"));
			Bt_Set6.setOnClickListener(new BrightnessButtonClick("1"));
			Bt_Set7.setOnClickListener(new BrightnessButtonClick("2"));
			Bt_Set8.setOnClickListener(new BrightnessButtonClick("3"));
			Bt_Set9.setOnClickListener(new BrightnessButtonClick("4"));
		}
		else if (checkcode == MotionDetect)
		{
			// motion detect has no action on click
		}
		else if (checkcode == Microphone)
		{
			// Hides the content and control panels in the hosting activity and shows the
			// microphone layout. It then shows imgRight as a clickable control tagged
			// "Microphone", so setButtonLeftAndRight must have been called first.
			LinearLayout Layout_Content = (LinearLayout) act.findViewById(R.id.Layout_Content);
			RelativeLayout Layout_ControlContent = (RelativeLayout) act.findViewById(R.id.Layout_ControlContent);
			LinearLayout Layout_Microphone = (LinearLayout) act.findViewById(R.id.Layout_Microphone);
			Layout_Content.setVisibility(View.INVISIBLE);
			Layout_ControlContent.setVisibility(View.INVISIBLE);
			Layout_Microphone.setVisibility(View.VISIBLE);

			imgRight.setVisibility(View.VISIBLE);
			imgRight.setClickable(true);
			imgRight.setImageResource(R.drawable.main_btn051);
			imgRight.setTag("Microphone");




		}
	}
	/**
	 * Listener for one brightness level: a click starts this object as a thread, which waits 100
	 * ms and then sends its level through Light_Post.
	 */
	class BrightnessButtonClick implements OnClickListener , java.lang.Runnable
	{
		String index;
		BrightnessButtonClick(String index)
		{
			this.index = index;
		}
		@Override
		public void onClick(View arg0)
		{
			new Thread(this).start();
		}
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(100);
				skyView.camApi.Light_Post(index);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
