/*
 * Runs the main screen shown after login. It holds a tab host of camera fragments, a side drawer
 * menu and an unread-warning badge, and it binds LiveCamService. onCreate either builds the UI or,
 * when MyApplication holds no logged-in member and operator, sends the user to Login and sets
 * Logout. onResume then finishes on Logout; otherwise CheckAutoLogin runs and its callback
 * refreshes the name, drawer and badge, then picks the starting tab. Several actions POST form
 * data to the gateway on worker threads and report through ToolDialogRunner dialogs, and most
 * shared state lives in static fields of MyApplication and this class.
 */
package com.hs.kbro.kbrohs.ui;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.CheckAutoLogin;
import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.CamApi;
import com.hs.kbro.kbrohs.core.Member;
import com.hs.kbro.kbrohs.data.MenuItem;
import com.hs.kbro.kbrohs.drawer.KbroDrawer;
import com.hs.kbro.kbrohs.drawer.KbroMenuItem;
import com.hs.kbro.kbrohs.fragment.AiSetting;
import com.hs.kbro.kbrohs.fragment.ProductInformation;
import com.hs.kbro.kbrohs.fragment.RealtimeVideo;
import com.hs.kbro.kbrohs.fragment.SecurityService;
import com.hs.kbro.kbrohs.fragment.VideoFile;
import com.hs.kbro.kbrohs.fragment.WarningHistory;
import com.hs.kbro.kbrohs.header.KbroTitle;
import com.hs.kbro.kbrohs.menuui.Account;
import com.hs.kbro.kbrohs.menuui.AiDetectSwitch;
import com.hs.kbro.kbrohs.menuui.DeviceActivity;
import com.hs.kbro.kbrohs.menuui.History;
import com.hs.kbro.kbrohs.menuui.Msg;
import com.hs.kbro.kbrohs.menuui.OtherRelative;
import com.hs.kbro.kbrohs.menuui.Relative;
import com.hs.kbro.kbrohs.menuui.Reset;
import com.hs.kbro.kbrohs.menuui.Urgent;
import com.kt.view.TimePicker;
import com.obdenor.SkyView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Extends KbroActivity, whose startKbroActivity, progress dialog helpers, lastCreate and
 * returnToLogin hook are used throughout.
 */
public class Main extends KbroActivity {

    /**
     * Static so it reaches any live Main instance. It is set true on logout or when onCreate finds
     * no session, read at the start of onResume to finish the screen, and reset to false only when
     * onCreate builds the UI.
     */
    public static boolean Logout;

    KbroDrawer menu_layout;
    KbroTitle title;
    /**
     * Text_Name shows the user name with a main or sub account suffix. The two Remindex views are
     * captured from the WarningHistory tab indicator by setupTab.
     */
    public TextView Text_Name, Text_Remindex;
    public RelativeLayout Layout_Remindex;
    private DrawerLayout mDrawerLayout;

    Intent service;
    /**
     * Starts true and is overwritten from MemberSetting (default false) each time the login check
     * in onResume succeeds.
     */
    public boolean Cb_Password = true;
    public SharedPreferences FirstSetting;
    RelativeLayout Layout_First;
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long mExitTime = 0;

    /**
     * Passed to CamApi.AlertCountPost as its callback and reads MyApplication.WarningNum. For
     * example, 0 hides the badge, 7 shows "7" and 150 shows "99+". The null checks cover the badge
     * views before setupTab has set them.
     */
    Runnable warningCount = new Runnable() {
        @Override
        public void run() {
            if (MyApplication.WarningNum > 0) {
                if (Layout_Remindex != null) Layout_Remindex.setVisibility(View.VISIBLE);
                if (Text_Remindex != null) {
                    if (MyApplication.WarningNum > 99)
                        Text_Remindex.setText("99+");
                    else
                        Text_Remindex.setText(MyApplication.WarningNum + "");
                }
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the tab indicator.
                if (Layout_Remindex != null) Layout_Remindex.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onBackPressed() {

        // Needs two presses within 2000 ms to exit. A press at 10000 ms shows the toast, and one
        // at 11500 ms gives 1500, which is not above 2000, so it exits; a second press at 13000 ms
        // would instead restart the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            // Re-enables auto login so the next launch can skip the login screen, then brings the
            // home screen to front before the process is killed.
            AppPreferences.getInstance(getApplicationContext()).setAutologin(true);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            // Resets the inherited lastCreate marker before the process ends.
            lastCreate = -1;
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Cleared on every onStop; nothing in this class sets it true.
     */
    public static boolean onfirst;

    @Override
    protected void onStop() {
        super.onStop();
        onfirst = false;
    }

    /**
     * Points ParentActivity back at Login and releases the binding made unconditionally in
     * onCreate.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        MyApplication.ParentActivity = Login.class;
        unbindService(serviceConnection);
    }

    /**
     * Records Main as ParentActivity before the Logout check, so it is set even when this instance
     * is about to finish.
     */
    @Override public void onResume() {
        super.onResume();
        MyApplication.ParentActivity = Main.class;
        // A Main left behind after logout closes here instead of running the login check again.
        if (Logout) {
            finish();
            return;
        }
        // Restores the shared default of the TimePicker's first picker on every resume.
        TimePicker.Picker1 = new int[] { 0, 0, 5 };
        // All UI refresh waits for CheckAutoLogin to call back, so nothing below runs if the login
        // check does not succeed.
        CheckAutoLogin.Check(this, new Runnable() {
            @Override public void run() {
                Cb_Password = MyApplication.MemberSetting.getBoolean("Cb_Password", false);
                // An empty sub_acc_id marks the main account (主帳號); any other value marks a sub
                // account (子帳號).
                if (Tool.SettingString(Main.this, "USER", "sub_acc_id").equals("")) {
                    Text_Name.setText(Tool.SettingString(Main.this, "USER", "user") + "(主帳號)");
                } else {
                    Text_Name.setText(Tool.SettingString(Main.this, "USER", "user") + "(子帳號)");
                }
                prepareListData();
                // The alert count request runs off the UI thread, and warningCount is handed over
                // so the badge can be updated from the result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new CamApi(Main.this).AlertCountPost(warningCount);
                    }
                }).start();
                // The AI branch is taken only once per Operater object, because AI_func_read is
                // set true on either path below.
                if(MyApplication.Operater.AI_func==1&&!MyApplication.Operater.AI_func_read){
                    // A saved firstPage other than "ai" opens tab 0 (RealtimeVideo) with the
                    // first-run overlay. An empty or "ai" value opens the AiSetting tab by its
                    // tag, since AiSetting's index changes with the optional SecurityService tab.
                    if(!MyApplication.FirstSetting.getString("firstPage", "").equals("")&&
                            !MyApplication.FirstSetting.getString("firstPage", "").equals("ai")){
                        mTabHost.setCurrentTab(0);
                        // The int argument is a focus direction; 2 matches View.FOCUS_FORWARD.
                        mTabHost.getTabWidget().requestFocus(2);
                        MyApplication.Operater.AI_func_read=true;
                        checkFirst();
                    }else{
                        mTabHost.setCurrentTabByTag("AiSetting");
                        mTabHost.getTabWidget().requestFocus(2);
                        MyApplication.Operater.AI_func_read=true;
                    }
                }else{
                    // Push routing: "warning" opens index 1, which is always WarningHistory. "new"
                    // opens the last tab, which is always ProductInformation because ItemLoading
                    // adds it last.
                    if(MyApplication.Push_Type.equals("warning")){
                        Log.d("Dev","msg:warning");
                        mTabHost.setCurrentTab(1);
                        mTabHost.getTabWidget().requestFocus(2);
                    }else if(MyApplication.Push_Type.equals("new")){
                        mTabHost.setCurrentTab(tabCount - 1);
                        mTabHost.getTabWidget().requestFocus(2);
                    }else{
                        checkFirst();
                    }
                }
                // Cleared so a push only steers the first resume after it arrives.
                MyApplication.Push_Type="";
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is bound before the session check, so it is bound in both branches and
        // onDestroy can always unbind it.
        service = new Intent(this, LiveCamService.class);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        // Both a logged-in member and an operator are required; either one missing goes to the
        // Login branch.
        if (MyApplication.LoginMember != null && MyApplication.Operater != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main);
            Logout = false;
            // Stores the screen size in static Tool fields for other screens to read.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Tool.vWidth = dm.widthPixels;
            Tool.vHeight = dm.heightPixels;
            // ItemLoading must run first because it assigns title, which the menu button listener
            // below uses. setUpDrawer assigns menu_layout and mDrawerLayout, which that listener
            // also uses.
            ItemLoading();
            setUpDrawer();
            title.Bt_Menu.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mDrawerLayout.openDrawer(menu_layout);
                }
            });
            // A non-empty notify_pwd is shown as a dialog whose "變更密碼" button goes through click,
            // which opens Reset.
            if (!Tool.SettingString(this, "USER", "notify_pwd").equals(""))
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Gives the worker thread a Looper before ToolDialogRunner is used on it.
                        Looper.prepare();
                        Log.d("DevDemo", "pwd change");
                        new ToolDialogRunner(Tool.SettingString(Main.this, "USER", "notify_pwd"), click).okText("變更密碼").done();
                    }
                }).start();
            }
            // A non-empty notify_continuous_rec is shown as the offer to enable continuous cloud
            // recording.
            if (!Tool.SettingString(this, "USER", "notify_continuous_rec").equals(""))
                IpcamCloud(Tool.SettingString(this, "USER", "notify_continuous_rec"));
            // Any value other than "0", including an empty one, starts the firmware update dialog
            // chain at step type 1.
            if (!Tool.SettingString(this, "USER", "notify_ipcamver").equals("0"))
                update(1, "", Tool.SettingString(this, "ERROR", "H904A"), R.string.Update, R.string.SKIP);
        } else {
            // No session: clears auto login, opens Login, and sets Logout so onResume finishes
            // this instance. It then clears the selected camera, the current camera and the
            // member.
            AppPreferences.getInstance(getApplicationContext()).setAutologin(false);
            startKbroActivity(Login.class, true);
            Logout = true;
            SkyView.whichipcam = 0;
            MyApplication.IpCam = null;
            MyApplication.LoginMember = null;
        }
    }

    /**
     * Builds a dialog chain driven by type and check. For example, with notify_ipcamver "1" the
     * steps are: type 1 (H904A), then type 0 (H904B), then upload. With "2" an extra type 0 step
     * with check "OK" (H904C) comes before the upload. Types other than 0 and 1 show nothing.
     */
    private void update(final int type, final String check, String Content, int yes, int cancel)
    {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The first step always leads to the H904B confirmation with YES and CANCEL
                // labels.
                if (type == 1) {
                    update(0, "", Tool.SettingString(Main.this, "ERROR", "H904B"), R.string.YES, R.string.CANCEL);
                } else {
                    // check is empty only on the first type 0 step, so the H904C prompt appears at
                    // most once per chain.
                    if (Tool.SettingString(Main.this, "USER", "notify_ipcamver").equals("2") && check.equals("")) {
                        update(0, "OK", Tool.SettingString(Main.this, "ERROR", "H904C"), R.string.YES, R.string.CANCEL);
                    } else {
                        // The progress dialog opened here is closed by UpdatePost's finally block.
                        showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    UpdatePost();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        };
        // ToolDialogRunner is called with the content first for type 0 and the listener first for
        // type 1.
        if (type == 0) {
            new ToolDialogRunner(Content, listener).done();
        } else if (type == 1) {
            new ToolDialogRunner(listener, Content).done();
        }
    }

    /**
     * Modal two-button dialog that cannot be dismissed by touching outside. Close only dismisses
     * it; "啟用" dismisses it, shows progress and runs CloudPost on a worker thread, and CloudPost
     * closes the progress dialog.
     */
    private void IpcamCloud(final String content) {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_twochose);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogStyle);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
        Button YES = (Button) dialog.findViewById(R.id.Bt_YES);
        Button Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
        Text_Content.setText(content);
        YES.setText("啟用");
        Cancel.setText(R.string.CLOSE);
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });
        YES.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                showProgressDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CloudPost();
                    }
                }).start();
            }
        });
    }

    /**
     * Fixes the tab order: 0 RealtimeVideo, 1 WarningHistory (the only tab with the badge), 2
     * CamVideoFile, then optional SecurityService and AiSetting, and ProductInformation last. For
     * example, with pkg "1" and AI on, SecurityService is 3, AiSetting 4 and ProductInformation 5;
     * with neither, ProductInformation is 3.
     */
    private void ItemLoading() {
        Layout_First = (RelativeLayout) findViewById(R.id.Layout_First);
        title = (KbroTitle) findViewById(R.id.kbro_title);
        Text_Name = (TextView) findViewById(R.id.Text_Name);
        // setup must run before any addTab; fragments go into the RealtabContent container.
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.RealtabContent);
        setupTab(RealtimeVideo.class, "RealtimeVideo", R.drawable.menu_icon_realtimevideo, false);//realtimevideo
        setupTab(WarningHistory.class, "WarningHistory", R.drawable.menu_icon_warninghistory, true);//warninghistory
        setupTab(VideoFile.class, "CamVideoFile", R.drawable.menu_icon_videofile, false);//video
        if (Tool.SettingString(this, "USER", "pkg").toString().equals("1")) {
            setupTab(SecurityService.class, "SecurityService", R.drawable.menu_icon_securityservice, false);//securityservice
        }
        if(MyApplication.Operater!=null&&MyApplication.Operater.AI_func==1){
            setupTab(AiSetting.class, "AiSetting", R.drawable.menu_icon_ai, false);//ai
            // With AI enabled and no saved firstPage, the next tab tap asks which page to use as
            // home.
            if(MyApplication.FirstSetting.getString("firstPage","").equals("")) settingFirstPage=true;
        }
        setupTab(ProductInformation.class, "ProductInformation", R.drawable.menu_icon_productinformation, false);//product information
    }

    /**
     * Shows the Layout_First overlay at most once per install. The flag is written with commit
     * before showing, so a crash or exit afterwards still counts it as shown.
     */
    void checkFirst(){
        FirstSetting=MyApplication.FirstSetting;
        if (FirstSetting.getString("first", "").equals(""))
        {
            FirstSetting.edit().putString("first", "NO").commit();
            Layout_First.setVisibility(View.VISIBLE);
            // Any touch hides the overlay with GONE and returns true, so the touch does not reach
            // the views beneath.
            Layout_First.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    Layout_First.setVisibility(View.GONE);
                    return true;
                }
            });
        }
    }

    /**
     * settingFirstPage is set in ItemLoading and cleared after the first tab tap shows the
     * question. tabCount counts the tabs added so far and is also the index the next tab gets.
     */
    boolean settingFirstPage=false;
    int tabCount = 0;

    /**
     * Inflates a fresh indicator per tab. Only the hasRemind tab stores its badge views in the
     * shared fields, so a second hasRemind tab would replace them.
     */
    private void setupTab(Class<?> ccls, String name, Integer icon, boolean hasRemind) {
        View view = LayoutInflater.from(this).inflate(R.layout.tabwidget_style, null);
        ImageView img = (ImageView) view.findViewById(R.id.Img_MEnu_Icon);
        if (hasRemind) Layout_Remindex = (RelativeLayout) view.findViewById(R.id.Layout_Remind);
        if (hasRemind) Text_Remindex = (TextView) view.findViewById(R.id.Text_Remind);
        img.setImageResource(icon);
        mTabHost.addTab(mTabHost.newTabSpec(name).setIndicator(view), ccls, null);
        // Puts TabClick on the indicator itself, so TabClick decides whether and how the tab
        // switches instead of the tab host.
        mTabHost.getTabWidget().getChildTabViewAt(tabCount).setOnClickListener(new TabClick(tabCount, name));
        Log.d("DevMain", "addTab(" + tabCount + ") :" + " " + name);
        // Incremented after addTab so the index passed to TabClick matches the tab's position.
        tabCount++;
    }

    /**
     * Remembers the tab's index and tag; job relies on ItemLoading's fixed order, such as index 0
     * being RealtimeVideo and 1 WarningHistory.
     */
    class TabClick implements View.OnClickListener {
        int index;
        String name;

        public TabClick(int id, String name) {
            this.index = id;
            this.name = name;
        }

        /**
         * Clears the push type with true on tab 0 and with false on a SecurityService tab at index
         * 3. Every tab except WarningHistory also refreshes the alert badge.
         */
        void job() {
            if (index == 0) {
                setCleanPushType(true);
            } else if (index == 3) {
                if (name.equals("SecurityService")) {
                    setCleanPushType(false);
                }
            }
            if (index != 1) new Thread(new Runnable() {
                @Override
                public void run() {
                    new CamApi(Main.this).AlertCountPost(warningCount);
                }
            }).start();
            // Tab 0 is also where the first-run overlay can appear.
            if (index == 0) checkFirst();
            // For SecurityService, pkg is read again at tap time. Any value other than "1" opens
            // the H982 address in a viewer app instead of switching tabs.
            if (name.equals("SecurityService")) {
                if (!Tool.SettingString(Main.this, "USER", "pkg").toString().equals("1")) {
                    String Url = Tool.SettingString(Main.this, "ERROR", "H982");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Url));
                    startActivity(intent);
                } else {
                    mTabHost.setCurrentTab(index);
                    mTabHost.getTabWidget().requestFocus(2);
                }
            } else {
                mTabHost.setCurrentTab(index);
                mTabHost.getTabWidget().requestFocus(2);
            }
        }

        @Override
        public void onClick(View v) {
            // When the home page has not been chosen, the question is asked before the tapped tab
            // opens. Every way out saves a choice and then calls job, so the tap is never lost.
            if(settingFirstPage){
                final Dialog dialog = new Dialog(Main.this, R.style.MyDialog);
                dialog.setContentView(R.layout.dialog_twochose);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                // Cancelling with the back key counts as choosing "realtime".
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        MyApplication.FirstSetting.edit().putString("firstPage","realtime").commit();
                        job();
                    }
                });
                dialog.show();
                TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
                Button YES = (Button) dialog.findViewById(R.id.Bt_YES);
                Button Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
                Text_Content.setText(R.string.HomePageRealtime);
                // The labels are set against the button ids: Bt_YES shows 否 and saves "ai", while
                // Bt_Cancel shows 是 and saves "realtime".
                YES.setText("否");
                Cancel.setText("是");
                YES.setBackgroundResource(R.drawable.box_btn053);
                YES.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                        MyApplication.FirstSetting.edit().putString("firstPage","ai").commit();
                        job();
                    }
                });
                Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                        MyApplication.FirstSetting.edit().putString("firstPage","realtime").commit();
                        job();
                    }
                });
                // Cleared as soon as the dialog is shown, so later taps go straight to job even if
                // this dialog is still open.
                settingFirstPage=false;
            }else {
                job();
            }
        }
    }

    private FragmentTabHost mTabHost;

    /**
     * menu_layout must be found before prepareListData uses it. The drawer starts closed with a
     * black scrim, and onResume calls prepareListData again to refresh the list.
     */
    private void setUpDrawer() {
        menu_layout = (KbroDrawer) findViewById(R.id.Layout_Menu);
        prepareListData();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.main_Black));
        mDrawerLayout.closeDrawer(menu_layout);
    }

    /**
     * Copies title, image and count (all ints) into a new MenuItem; only the MenuItem is returned.
     */
    MenuItem getMenuItem(int title, int img, int num) {
        MenuItem menuItem = new MenuItem();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("Title", title);
        data.put("Img", img);
        data.put("num", num);
        menuItem.title = title;
        menuItem.img = img;
        menuItem.num = num;
        return menuItem;
    }

    /**
     * op defaults to LoginMember and is replaced by Operater when one is set; the drawer receives
     * both.
     */
    private void prepareListData() {
        Member op = MyApplication.LoginMember;
        if (MyApplication.Operater != null) {
            op = MyApplication.Operater;
        }
        menu_layout.prepareListData(MyApplication.LoginMember, op).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // Item handling runs on a worker thread, so any step that builds views is posted
                // back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Dispatches on the item's title string resource id; titles not listed do
                        // nothing but still clear the back stack.
                        switch (((KbroMenuItem) parent.getItemAtPosition(position)).title) {
                            case R.string.ExA1Login:
                                startKbroActivity(Dstb.class);
                                break;
                            case R.string.ExListAi:
                                startKbroActivity(AiDetectSwitch.class);
                                break;
                            case R.string.ExListManagementRelative:
                            case R.string.ExListRelativeMe:
                                // Relative is shared by two menu entries, so the chosen title is
                                // stored statically before the screen starts.
                                Relative.Title = ((KbroMenuItem)parent.getItemAtPosition(position)).title;
                                startKbroActivity(Relative.class);
                                break;
                            case R.string.ExListDevice: // cam data
                                startKbroActivity(DeviceActivity.class);
                                break;
                            case R.string.ExListAccount:
                                startKbroActivity(Account.class);
                                break;
                            case R.string.ExListHistory:
                                startKbroActivity(History.class);
                                break;
                            case R.string.ExListOtherRelative:
                                startKbroActivity(OtherRelative.class, true);
                                break;
                            case R.string.ExListMsg:
                                // Msg is shared by the message and home page settings entries;
                                // Type selects the mode before start.
                                Msg.Type = Msg.Msg;
                                startKbroActivity(Msg.class);
                                break;
                            case R.string.ExListFirstPageSetting:
                                Msg.Type = Msg.HomePage;
                                startKbroActivity(Msg.class);
                                break;
                            case R.string.ExListUrgent:
                                startKbroActivity(Urgent.class);
                                break;
                            case R.string.ExListPersonalInfo:
                                // Sets the static title read by ProductInformation_web before it
                                // starts.
                                ProductInformation_web.title = R.string.PersonalInformation;
                                startKbroActivity(ProductInformation_web.class);
                                break;
                            case R.string.ExListLogout:
                                // The confirmation dialog is built on the UI thread because this
                                // code runs on the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Dialog dialog = new Dialog(Main.this, R.style.MyDialog);
                                        dialog.setContentView(R.layout.dialog_twochose);
                                        dialog.setCanceledOnTouchOutside(false);
                                        Window window = dialog.getWindow();
                                        window.setGravity(Gravity.CENTER);
                                        window.setWindowAnimations(R.style.DialogStyle);
                                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                        dialog.show();
                                        TextView Text_Content = (TextView) dialog.findViewById(R.id.Text_Content);
                                        Button YES = (Button) dialog.findViewById(R.id.Bt_YES);
                                        Button Cancel = (Button) dialog.findViewById(R.id.Bt_Cancel);
                                        Text_Content.setText(R.string.ExListLogoutDialog);
                                        Cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        YES.setOnClickListener(new View.OnClickListener() {
                                            @Override public void onClick(View v) {
                                                dialog.dismiss();
                                                // LogoutPost blocks on the network, so it runs on
                                                // its own thread. Local cleanup follows whatever the
                                                // server answers, matching onCreate's no-session
                                                // branch.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LogoutPost();
                                                        AppPreferences.getInstance(getApplicationContext()).setAutologin(false);
                                                        startKbroActivity(Login.class, true);
                                                        Logout = true;
                                                        SkyView.whichipcam = 0;
                                                        MyApplication.IpCam = null;
                                                        MyApplication.LoginMember = null;
                                                    }
                                                }).start();
                                            }
                                        });
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                        // Runs after every item, clearing the whole fragment back stack including
                        // the bottom entry.
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }).start();
                // Runs on the UI thread right after the worker starts, so the drawer closes
                // without waiting for the item's action.
                mDrawerLayout.closeDrawer(menu_layout);
            }
        });
    }

    /**
     * Posts func=ipcam_continuous_rec with the stored auth_key, an empty dipsid and mode=1, using
     * 30 s connect and read timeouts. Only the first response line is parsed as JSON.
     */
    private void CloudPost() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            String data = "func=ipcam_continuous_rec&auth_key=" + Tool.SettingString(this, "USER", "auth_key") + "&dipsid=&mode=1";
            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String result = in.readLine();
                JSONObject Result = new JSONObject(result);
                // An OK status shows the confirmation only when the current camera's
                // continuous_rec is 2; otherwise success is silent.
                if (Result.getString("status").equals("OK")) {
                    if (MyApplication.IpCam.continuous_rec == 2) {
                        new ToolDialogRunner("全時雲端已啟用").done();
                    }
                } else {
                    new ToolDialogRunner(Result.getString("msg")).done();
                }
            } else {
                // A non-200 reply shows the H101 text and a timeout the H111 text; other
                // exceptions are only logged.
                new ToolDialogRunner(Tool.SettingString(this, "ERROR", "H101")).done();
            }
        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(this, "ERROR", "H111")).done();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the progress dialog opened by IpcamCloud and drops the connection.
            if (conn != null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }
    }

    /**
     * Same request pattern as CloudPost with func=ipcam_upgrade_all. OK shows UpdateOK, any other
     * status shows the server's msg, and the finally block closes the progress dialog from update.
     */
    private void UpdatePost() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            String data = "func=ipcam_upgrade_all&auth_key=" + Tool.SettingString(this, "USER", "auth_key");
            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String result = in.readLine();
                JSONObject Result = new JSONObject(result);
                if (Result.getString("status").equals("OK")) {
                    new ToolDialogRunner(getString(R.string.UpdateOK)).done();
                } else {
                    new ToolDialogRunner(Result.getString("msg")).done();
                }
            } else {
                new ToolDialogRunner(Tool.SettingString(this, "ERROR", "H101")).done();
            }
        } catch (SocketTimeoutException e) {
            new ToolDialogRunner(Tool.SettingString(this, "ERROR", "H111")).done();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                closeProgressDialog();
                conn.disconnect();
            }
        }
    }

    /**
     * Blocks the calling thread while it runs. It shows no dialogs, ignores timeouts, and on an OK
     * status only resets the selected camera index.
     */
    private void LogoutPost() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BuildConfig.GATEWAY + "/api_gw/hs_app.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            String data = "func=logout&auth_key=" + Tool.SettingString(this, "USER", "auth_key");
            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String result = in.readLine();
                JSONObject Result = new JSONObject(result);
                if (Result.getString("status").equals("OK")) {
                    SkyView.whichipcam = 0;
                }
            }
        } catch (SocketTimeoutException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Overrides the base class hook and always answers true.
     */
    @Override
    public boolean returnToLogin() {
        return true;
    }

    /**
     * Once bound, the service is also started so it keeps running as a started service after
     * unbind. A lost connection stops it.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            startService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            stopService(service);
        }
    };

    /**
     * Used as the button listener of the notify_pwd dialog; only the Bt_YES button opens Reset.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.Bt_YES) {
                startKbroActivity(Reset.class);
            }
        }
    };
}
