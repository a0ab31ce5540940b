/*
 * One screen serves two settings modes, picked by the static Type field, which onCreate reads. In
 * HomePage mode the user chooses between the ai and realtime radio options, saved under firstPage.
 * Otherwise the screen toggles the msg_status flag. Both modes store their choice in
 * MyApplication.FirstSetting and hide the other mode's layout. Toggling msg_status asks for
 * confirmation in a two-choice dialog, flips the stored value and then starts Login.
 */
package com.hs.kbro.kbrohs.menuui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.View.RadioComplex;
import com.hs.kbro.kbrohs.ui.Login;

public class Msg extends KbroActivity {
    /**
     * Mode values for Type. Any value other than HomePage, including the default Msg, gives the
     * msg_status mode. Type is static, so the last value set stays in effect for later openings of
     * this screen.
     */
    public final static int Msg =100;
    public final static int HomePage =200;
    public static int Type =Msg;

    Button bt_Back;
    Button bt_Push;
    Button bt_Ok;
    TextView title;

    RadioComplex rc_realtime;
    RadioComplex rc_ai;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckAutoLogin.Check(this, null);
        //去除通知顯示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_msg);

        // Views must be bound before the mode branch below uses title, the radios and the buttons.
        ItemLoading();


        bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Msg.this.finish();
            }
        });
        if(Type ==HomePage)
        {
            title.setText(R.string.HomePageTitle);
            findViewById(R.id.Layout_Msg).setVisibility(View.GONE);

            // A stored value other than "ai", including a missing one read as the empty default,
            // selects realtime.
            String firstSetting = MyApplication.FirstSetting.getString("firstPage","");
            if(firstSetting.equals("ai")){
                rc_ai.setChecked(true);
            }else{
                rc_realtime.setChecked(true);
            }


            bt_Ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // commit() writes the preference synchronously before the toast. Only a thrown
                    // exception leads to the failure toast.
                    try{
                        if(rc_ai.isChecked()){
                            MyApplication.FirstSetting.edit().putString("firstPage", "ai").commit();
                        }else{
                            MyApplication.FirstSetting.edit().putString("firstPage", "realtime").commit();
                        }
                        showToast("設定成功");
                    }catch (Exception e){
                        e.printStackTrace();
                        showToast("設定失敗");
                    }

                }
            });
        }
        else{
            // The button background follows the stored flag: item_btn063 when msg_status is YES,
            // item_btn062 for any other or missing value.
            findViewById(R.id.Layout_HomePage).setVisibility(View.GONE);
            //===訊息按鈕狀態======
            if(MyApplication.FirstSetting.getString("msg_status","").equals("YES"))
                bt_Push.setBackgroundResource(R.drawable.item_btn063);
            else
                bt_Push.setBackgroundResource(R.drawable.item_btn062);
            bt_Push.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(Msg.this, R.style.MyDialog);
                    dialog.setContentView(R.layout.dialog_twochose);
                    dialog.setCanceledOnTouchOutside(false);
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.DialogStyle);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.show();

                    TextView Text_Content=(TextView)dialog.findViewById(R.id.Text_Content);
                    Button Bt_YES=(Button)dialog.findViewById(R.id.Bt_YES);
                    Button Bt_Cancel=(Button)dialog.findViewById(R.id.Bt_Cancel);

                    // The prompt string is chosen from the current msg_status in the same way as
                    // the button background.
                    if(MyApplication.FirstSetting.getString("msg_status","").equals("YES"))
                        Text_Content.setText(R.string.MsgChangeClose);
                    else
                        Text_Content.setText(R.string.MsgChangeOpen);

                    Bt_Cancel.setText(R.string.CANCEL);
                    Bt_YES.setText(R.string.YES);
                    Bt_Cancel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });
                    Bt_YES.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                            // Flips the flag: YES becomes NO, and anything else, including a
                            // missing value, becomes YES. Login is then started with true as the
                            // second argument.
                            if(MyApplication.FirstSetting.getString("msg_status","").equals("YES"))
                            {
                                MyApplication.FirstSetting.edit().putString("msg_status", "NO").commit();
                            }
                            else
                            {
                                MyApplication.FirstSetting.edit().putString("msg_status", "YES").commit();
                            }
                            startKbroActivity(Login.class, true);
                        }
                    });
                }
            });
        }


    }

    //==============================================
    private void ItemLoading()
    {

        //===ITEM宣告================
        bt_Back=(Button) findViewById(R.id.Bt_Back);
        bt_Push=(Button) findViewById(R.id.Bt_Push);
        // In this layout the OK button of the home-page mode has the id Bt_YES.
        bt_Ok=(Button) findViewById(R.id.Bt_YES);

        title = (TextView)findViewById(R.id.Text_Title);

        rc_ai = (RadioComplex)findViewById(R.id.radioButton0);
        rc_realtime = (RadioComplex)findViewById(R.id.radioButton1);

        rc_realtime.setImage(R.drawable.radio_icon_realtimevideo);
        rc_ai.setImage(R.drawable.radio_icon_ai);

        // Both radios receive the same two-element array through setGroup.
        RadioComplex[] group = new RadioComplex[]{rc_ai, rc_realtime};
        rc_ai.setGroup(group);
        rc_realtime.setGroup(group);
    }
}
