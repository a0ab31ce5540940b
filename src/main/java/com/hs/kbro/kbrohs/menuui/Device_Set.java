/*
 * Lets the user rename a device. The screen gets a mac and a location through its launch Intent
 * and shows the location in an editable field. The Set button opens a yes/cancel dialog, and only
 * YES starts a background thread that calls NamePost. NamePost builds a form-encoded POST, reads a
 * one-line JSON reply and reports the outcome through ToolDialogRunner. The mac field stored in
 * onCreate is read later by NamePost, and the progress dialog shown before the thread starts is
 * closed from NamePost's finally block.
 */
package com.hs.kbro.kbrohs.menuui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Device_Set extends KbroActivity {
    //=======Button=================
    Button Bt_Back;
    Button Bt_Set;
    //=======EditText================
    EditText Edit_Name;
    /**
     * Device identifier taken from the launching Intent and sent as the mac parameter of the
     * rename request.
     */
    String mac;
    String location;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //去除通知顯示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device__set);

        // Views must be bound here, before the Intent value is written into Edit_Name below, or
        // Edit_Name would still be null.
        ItemLoading();

        Intent intent=getIntent();
        mac=intent.getStringExtra("mac");
        location=intent.getStringExtra("location");
        Edit_Name.setText(location);

        Bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Device_Set.this.finish();
            }
        });

        Bt_Set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The confirmation dialog is built again on each click, and
                // setCanceledOnTouchOutside(false) means it closes only through YES or Cancel.
                final Dialog dialog = new Dialog(Device_Set.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_twochose);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();

                TextView Text_Content=(TextView) dialog.findViewById(R.id.Text_Content);
                Button Bt_YES=(Button) dialog.findViewById(R.id.Bt_YES);
                Button Bt_Cancel=(Button) dialog.findViewById(R.id.Bt_Cancel);
                Text_Content.setText(R.string.RealTimeVideoCameraNameDialog);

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
                        // The request runs on a new thread because Android does not allow blocking
                        // network I/O on the main thread. The name is read from Edit_Name when the
                        // thread runs, after a 100 ms pause, not when YES is pressed.
                        showProgressDialog();
                        new Thread(new Runnable() {
                            public void run() {
                               
                                try {
                                    Thread.sleep(100);
                                    NamePost(Edit_Name.getText().toString());
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
            }
        });
    }

    private void ItemLoading()
    {

        Bt_Back=(Button) findViewById(R.id.Bt_Back);
        Bt_Set=(Button) findViewById(R.id.Bt_Set);

        Edit_Name=(EditText) findViewById(R.id.Edit_Name);
    }

    /**
     * Posts the new name for the current mac and reports the result. It runs on a worker thread,
     * so each branch below (status OK, server failure with msg, non-200 status, timeout, other
     * exception) ends in a ToolDialogRunner message instead of a return value.
     */
    private void NamePost(String set_location)
    {
        HttpURLConnection connection=null;
        try
        {
            URL url=new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            connection=(HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Both timeouts are 30*1000 = 30000 ms. Exceeding either one raises
            // SocketTimeoutException, which is caught before the generic Exception so that the
            // H111 message is shown instead of H101.
            connection.setReadTimeout(30*1000);
            connection.setConnectTimeout(30*1000);
            connection.setDoOutput(true);
            // Only location goes through URLEncoder with UTF-8, so a name such as "a b&c" is sent
            // as "a+b%26c" and its '&' cannot split the form fields. auth_key is looked up with
            // Tool.SettingString under USER.
            String content="func=cpe_location&auth_key="+Tool.SettingString(this, "USER", "auth_key")+"&mac="+mac+"&location="+URLEncoder.encode(set_location, "UTF-8");

            OutputStream out=connection.getOutputStream();
            out.write(content.getBytes());
            out.flush();
            out.close();
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK)
            {
                BufferedReader in=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                // Only the first line of the reply is parsed. If the JSON spans several lines or
                // is not JSON, parsing throws and the generic catch shows the H101 message.
                String result=in.readLine();
                JSONObject jsonobj=new JSONObject(result);
                // Only a status of exactly "OK" counts as success. Any other status shows the
                // server's msg text, and a reply without msg throws into the generic catch.
                if(jsonobj.getString("status").equals("OK"))
                {
                    //===成功==============
                    new ToolDialogRunner(getString(R.string.RealTimeVideoCameraNameOK));
                }
                else
                {
                    //===失敗=============
                    new ToolDialogRunner(jsonobj.getString("msg"));
                }
            }
            else
            {
                //====連線失敗===========
                new ToolDialogRunner(Tool.SettingString(this,"ERROR","H101"));
            }
        }
        catch(SocketTimeoutException e)
        {
            //連線逾時
            new ToolDialogRunner(Tool.SettingString(this,"ERROR","H111"));
        }
        catch(Exception e)
        {
            //====連線失敗===========
            new ToolDialogRunner(Tool.SettingString(this,"ERROR","H101"));
            e.printStackTrace();
        }
        finally
        {
            if(connection!=null)
            {
                closeProgressDialog();
                connection.disconnect();//關閉網路連線
            }
        }
    }
}
