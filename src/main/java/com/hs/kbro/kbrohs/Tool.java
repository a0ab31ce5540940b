/*
 * Static helpers shared by the app: reading named SharedPreferences files, showing a toast, the
 * one-button, update, two-button and image dialogs, and reading a package version name. Static
 * fields hold login-related state that the dialog helpers read and write across screens. OneChose
 * checks the message text first. A message containing H109 or H110 turns off auto-login, stores
 * the text in ERROR_content and opens the Login screen instead of a dialog. OneChose and
 * ForceChose also open Login when Open_Status is false. Every dialog helper wraps its work so that
 * window or null errors are only printed.
 */
package com.hs.kbro.kbrohs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.bumptech.glide.Glide;
import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.ui.Login;

import java.util.HashMap;

public class Tool {
    public static final String GCM_ID="YOUR_GCM_SENDER_ID";
    static public HashMap<String, Object> UserMap = new HashMap<String, Object>();
    //(FOR SaveSession)
    public static final String SP_NAME = "LOGIN";
    public static final String SP_AUTH_KEY = "AUTH_KEY";

    //google-play-service
    public static String GCM_REGISTER_ID="";

    /**
     * When ERROR_logout is set, OneChose drops messages without H109 or H110 and shows nothing;
     * ERROR_content keeps the last H109/H110 message.
     */
    public static boolean ERROR_logout = false;
    public static String ERROR_content = null;
    /**
     * When false, OneChose and ForceChose start Login before showing their dialog.
     */
    public static Boolean Open_Status = false;
    public static int vHeight,vWidth;

    /**
     * Becomes true the first time SettingInt or SettingString is called with key H109 or H110; no
     * method in this class sets it back to false.
     */
    public static boolean isH109orH110 = false;

    //<editor-fold desc="Setting SharePreferences">
    public static int SettingInt(Context cxt, String title, String content)
    {
        // The H109/H110 check looks at the key name, not the stored value; the read then returns 0
        // when the key is absent.
        if(content.equals("H109") || content.equals("H110"))
            isH109orH110 = true;
        SharedPreferences pref = cxt.getSharedPreferences(title, Context.MODE_PRIVATE);
        return pref.getInt(content,0);
    }

    public static String SettingString(Context cxt, String title, String content)
    {
        // Same key check as SettingInt; a missing key yields an empty string.
        if(content.equals("H109") || content.equals("H110"))
            isH109orH110 = true;
        SharedPreferences pref = cxt.getSharedPreferences(title, Context.MODE_PRIVATE);
        return pref.getString(content,"");
    }

    public static String SettingString201(Context cxt, String title, String content)
    {
        // Unlike SettingString, a missing key returns the key itself, e.g. an absent key "abc"
        // gives "abc", and the H109/H110 flag is left alone.
        SharedPreferences pref = cxt.getSharedPreferences(title, Context.MODE_PRIVATE);
        return pref.getString(content, content);
    }
    //</editor-fold>

    //<editor-fold desc="Show Dialog">
    public static void OneToast(final Context cxt,final String content){
        Toast.makeText(cxt, content,Toast.LENGTH_LONG).show();
    }

    public static void OneChose(final Context cxt,final String content){
        // One-button dialog whose button only dismisses it.
        OneChose(cxt, content, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public static void OneChose(final Context cxt,final String content, final View.OnClickListener click){
        // H109/H110 errors send the user back to the login screen
        if((content.contains("H110") || content.contains("H109")) && !(cxt instanceof Login)) {
            // Auto-login is turned off before Login starts, so the user must sign in again; the
            // instanceof test keeps the Login screen from relaunching itself, and cxt must
            // otherwise be a KbroActivity for the cast.
            AppPreferences.getInstance(cxt).setAutologin(false);
            ERROR_content = content;
            ((KbroActivity)cxt).startKbroActivity(Login.class, true);
        }
        else {
            // With ERROR_logout set, no dialog is built for this message.
            if(ERROR_logout){
                ERROR_logout = true;
                return;
            }
            try{
                // Login is started first, and the dialog is still shown on cxt afterwards.
                if (!Open_Status){
                    ((KbroActivity)cxt).startKbroActivity(Login.class);
                }
                Log.d("Hsu","OneChose");
                // The layout must provide Bt_YES and Text_Content; a missing view raises a
                // NullPointerException caught below after the dialog is already shown.
                final Dialog dialog = new Dialog(cxt,R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_onechose);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                Button btn_cancel = (Button) dialog.findViewById(R.id.Bt_YES);
                TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
                Text_Content.setText(content);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed first, then the caller's listener runs.
                        dialog.dismiss();
                        click.onClick(v);
                    }
                });

            } catch (WindowManager.BadTokenException e) {
                // BadTokenException comes from showing a dialog for an Activity with no valid
                // window, such as one that is finishing; like the other exceptions, it is only
                // printed.
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as the dialog path of OneChose but with the dialog_update layout and without the
     * H109/H110 and ERROR_logout checks; touching outside does not close it.
     */
    public static void ForceChose(final Context cxt,final String content, final View.OnClickListener ok){
        try{
            if (!Open_Status){
                ((KbroActivity)cxt).startKbroActivity(Login.class);
            }
            Log.d("Hsu","OneChose");
            final Dialog dialog = new Dialog(cxt,R.style.MyDialog);
            dialog.setContentView(R.layout.dialog_update);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.DialogStyle);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.show();

            Button btn_cancel = (Button) dialog.findViewById(R.id.Bt_YES);
            TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
            Text_Content.setText(content);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ok.onClick(v);
                }
            });

        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void TwoChose(final Context cxt,final String content, final View.OnClickListener okClick){
        // Two-button dialog whose cancel button only dismisses it.
        TwoChose(cxt, content, okClick, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public static void TwoChose(final Context cxt,final String content,String okText, final View.OnClickListener okClick){
        // Custom OK label, the layout's cancel label, and a cancel button that only dismisses.
        TwoChose(cxt, content, okText, null, okClick, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    public static void TwoChose(final Context cxt,final String content, final View.OnClickListener okClick,final View.OnClickListener cancelClick){
        // Both buttons keep the labels defined in the layout.
        TwoChose(cxt, content, null, null, okClick, cancelClick);
    }

    /**
     * Builds the two-button dialog: a null oktext keeps the layout's OK label, and each button
     * dismisses the dialog before calling its listener.
     */
    public static void TwoChose(final Context cxt,final String content, final String oktext, final String canceltext, final View.OnClickListener okClick,final View.OnClickListener cancelClick){
        try{
            Log.d("Hsu","OneChose");
            final Dialog dialog = new Dialog(cxt,R.style.MyDialog);
            dialog.setContentView(R.layout.dialog_twochose);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.DialogStyle);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.show();

            Button btn_cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
            Button btn_YES = (Button) dialog.findViewById(R.id.Bt_YES);
            TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
            Text_Content.setText(content);
            if(oktext!=null)
                btn_YES.setText(oktext);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The overloads without a cancel listener pass an empty one, so this call has
                    // a listener to invoke.
                    cancelClick.onClick(v);
                }
            });
            btn_YES.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    okClick.onClick(v);
                }
            });
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the image at url in a one-button dialog; Glide loads asynchronously, so the dialog can
     * appear before the image does.
     */
    public static void OneImg(final Context cxt, final String url){
        try{
            Log.d("Hsu","OneChose");
            final Dialog dialog = new Dialog(cxt,R.style.MyDialog);
            dialog.setContentView(R.layout.dialog_oneimg);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.DialogStyle);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.show();

            Button btn_cancel = (Button) dialog.findViewById(R.id.Bt_YES);
            ImageView Text_Content = (ImageView) dialog.findViewById(R.id.Text_Content);
            Glide.with(cxt).load(url).into(Text_Content);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    //</editor-fold>

    public static String getAppVersionName(Context ctx) {
        // Looks up versionName for the fixed package name given below; "0" is returned if that
        // package is not found.
        String version = "0";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo("com.dorbedor.homesecurity", 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
}
