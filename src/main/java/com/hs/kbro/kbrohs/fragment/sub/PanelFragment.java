/*
 * Builds one page of a paged live-view control panel for a camera, shown inside a ViewPager that
 * belongs to the activity. The static GetText splits the feature labels the current camera
 * supports into pages of up to six, and each page fragment receives its slice and page indexes
 * through its arguments. onViewCreated reads those arguments, chooses between the button grid and
 * the pan-tilt control layout, and wires the left and right paging arrows. It then calls setPanel,
 * which onResume calls again. The static skyView is passed to the button and audio listeners that
 * setPanel creates.
 */
package com.hs.kbro.kbrohs.fragment.sub;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.OperPost;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.fragment.KbroFragment;
import com.hs.kbro.kbrohs.ui.CameraSet;
import com.hs.kbro.kbrohs.ui.listener.CamPointClick;
import com.hs.kbro.kbrohs.ui.listener.CamTurnClick;
import com.dorbedor.transmitaudio.AudioTouch;
import com.obdenor.SkyView;

import java.util.ArrayList;

public class PanelFragment extends KbroFragment {

    /**
     * Empty public constructor, which Android uses when it recreates the fragment; all page state
     * arrives through the arguments instead.
     */
    public PanelFragment() {

    }

    View view;

    /**
     * String resource ids for this page's buttons, in slot order; read from the "list" argument
     * and matched to setPanel's six grid slots.
     */
    ArrayList<Integer> textList;
    /**
     * Looked up on the activity rather than this fragment's view, so the arrows can move the
     * shared pager.
     */
    public ViewPager viewPager;
    public ImageView Img_Left;
    public ImageView Img_Right;

    int position; //現在在第幾個畫面
    int total; //總共有幾個畫面
    boolean finalPage;

    int position2;   //該畫面位於第幾頁

    /**
     * Static, so every PanelFragment hands the same SkyView to its listeners.
     */
    public static SkyView skyView;

    /**
     * Created lazily in setPanel and reused by later setPanel calls on the same view;
     * onDestroyView clears it so the next view builds a new one.
     */
    AudioTouch audioTouch;

    public GetCam getCam = new GetCam();
    long lasttimeRecordHappened = -1L;
    String buff = new String();

    /**
     * Groups the feature labels the current camera supports into pages of at most six ids, in the
     * order of textList. A label is dropped when the camera flags rule it out: Alarm and REC when
     * cam.alarm is 0, and Microphone unless twoway_audio is nonzero, ptz is not 1 and p2p is 2.
     * With all eight labels kept, the result is a page of six and a page of two. With Alarm and
     * REC dropped and the rest kept, it is one page of six. If no camera is returned, the result
     * is a single empty page.
     */
    public static ArrayList<ArrayList<Integer>> GetText(SkyView skyView) {
        ArrayList<ArrayList<Integer>> itemlist = new ArrayList<>();
        ArrayList<Integer> sublist = new ArrayList<Integer>();
        int textList[] = {
                R.string.RealTimeVideoVoice,
                R.string.RealTimeMicrophone,
                R.string.RealTimeVideoCut,
                R.string.RealTimeVideoUrgentCall,
                R.string.RealTimeVideoAlarm,
                R.string.RealTimeVideoREC,
                R.string.RealTimeVideoResolution,
                R.string.RealTimeVideoBrightness,
        };

        Ipcam cam = new GetCam().get();
        if (cam != null) {
            for (int idx = 0; idx < textList.length; idx++) {
                int item = textList[idx];
                // A full page sets sublist to null, so a new page starts only when another label
                // is kept; a total that is an exact multiple of six leaves no empty trailing page.
                if (sublist == null) {
                    sublist = new ArrayList<Integer>();
                }

                if ((item == R.string.RealTimeVideoAlarm && cam.alarm == 0) ||
                        (item == R.string.RealTimeMicrophone && (cam.twoway_audio == 0 || cam.ptz == 1 || cam.p2p != 2)) ||
                        (item == R.string.RealTimeVideoREC && cam.alarm == 0) ||
                        (item == R.string.RealTimeMotionDetect && cam.human_detect == 0)

                        ) {
                    continue;
                }

                if (cam.ptz == 1 && item == R.string.RealTimeMicrophone) {
                    continue;
                }

                sublist.add(item);
                if (sublist.size() == 6) {
                    itemlist.add(sublist);
                    sublist = null;
                }
            }
        }

        // Adds the last partial page; this also runs when no camera was found, which is why that
        // case yields one empty page.
        if (sublist != null) {
            itemlist.add(sublist);
        }
        return itemlist;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the inherited finish flag is set, the panel is not bound again.
        if (finish) return;

        view = getView();
        setPanel(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass view when it returns one, and inflates the button panel layout only
        // as a fallback.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            v = inflater.inflate(R.layout.viewpager_realtimevideo_button, null);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (finish) return;

        this.view = view;
        // The arguments carry the page state: pos is the pager index, a pos2 of -1 selects the
        // control layout, finalPage hides the right arrow, and list holds the label ids built by
        // GetText.
        Bundle bl = getArguments();
        if (bl != null) {
            position = bl.getInt("pos");
            position2 = bl.getInt("pos2");
            total = bl.getInt("total");
            finalPage = bl.getBoolean("finalPage");

            textList = bl.getIntegerArrayList("list");
            this.buff = bl.getString("buff");
        }

        final Ipcam cam = getCam.get();

        final LinearLayout Layout_Content = (LinearLayout) view.findViewById(R.id.Layout_Content);
        final RelativeLayout layoutControlContent = (RelativeLayout) view.findViewById(R.id.Layout_ControlContent);
        final LinearLayout Layout_Microphone = (LinearLayout) view.findViewById(R.id.Layout_Microphone);

        Img_Left = (ImageView) view.findViewById(R.id.Img_Left);
        Img_Right = (ImageView) view.findViewById(R.id.Img_Right);
        viewPager = (ViewPager) getActivity().findViewById(R.id.View_Pager);

        // The control layout is shown only for a pan-tilt camera on the pos2 -1 page; every other
        // case shows the button grid, and the microphone layout starts hidden either way.
        if (cam.ptz == 1 && position2 == -1) { //旋转鏡頭
            Layout_Content.setVisibility(View.INVISIBLE);
            layoutControlContent.setVisibility(View.VISIBLE);
            Layout_Microphone.setVisibility(View.INVISIBLE);
        } else { //裝置
            Layout_Content.setVisibility(View.VISIBLE);
            layoutControlContent.setVisibility(View.INVISIBLE);
            Layout_Microphone.setVisibility(View.INVISIBLE);
        }

        Img_Left.setClickable(true);
        // On the first page the left arrow is a settings shortcut, shown only when cam.bill is
        // empty and care() is not 1; otherwise it is hidden and made unclickable so it cannot
        // fire.
        if (position == 0) {
            if (cam.bill.equals("") && cam.care() != 1) {
                Img_Left.setImageResource(R.drawable.main_btn031);
            } else {
                Img_Left.setVisibility(View.INVISIBLE);
                Img_Left.setClickable(false);
            }
            if (cam.ptz == 1 || cam.alarm == 1) {
                Img_Right.setImageResource(R.drawable.main_btn033);
            }
        } else if (position == 1 && cam.ptz == 1) {
            Img_Left.setImageResource(R.drawable.main_btn029);
            Img_Right.setImageResource(R.drawable.main_btn032);
        } else {
            Img_Left.setImageResource(R.drawable.main_btn030);
        }

        if (finalPage) {
            Img_Right.setVisibility(View.INVISIBLE);
            Img_Right.setClickable(false);
        } else {
            Img_Right.setClickable(true);
        }

        Img_Left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 0 the left arrow opens CameraSet through the activity, which must be a
                // KbroActivity; on any other page it moves the pager back one item.
                if (position == 0) {
                    ((KbroActivity) getActivity()).startKbroActivity(CameraSet.class);
                } else {
                    viewPager.setCurrentItem(position - 1);
                }
            }
        });
        Img_Right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null tag turns this click into a reset instead of a page turn: the tag is
                // cleared, the microphone layout is hidden, and the content is shown again. The
                // arrow then returns to its icon, or is hidden on the final page. Only an untagged
                // arrow advances the pager.
                if (v.getTag() != null) {
                    v.setTag(null);
                    Layout_Microphone.setVisibility(View.INVISIBLE);
                    Layout_Content.setVisibility(View.VISIBLE);
                    if (finalPage) {
                        v.setVisibility(View.INVISIBLE);
                        v.setClickable(false);
                    } else {
                        ((ImageView) v).setImageResource(R.drawable.main_btn032);
                    }
                } else {
                    viewPager.setCurrentItem(position + 1);
                }
            }
        });

        // Binding runs here and again in onResume, so setPanel has to tolerate being called more
        // than once on the same view.
        setPanel(view);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the AudioTouch lets setPanel build a new one bound to the next view.
        audioTouch = null;
    }

    /**
     * Binds the listeners for one page: a position2 of -1 gets the pan-tilt controls, and any
     * other value gets the six-slot grid plus the microphone switch. All lookups go through the
     * passed view, so it must be this fragment's inflated layout.
     */
    void setPanel(View v) {
        if (position2 == -1) {
            View Bt_Conttrol1 = v.findViewById(R.id.Bt_Conttrol1);
            View Bt_Conttrol2 = v.findViewById(R.id.Bt_Conttrol2);
            View Bt_Conttrol3 = v.findViewById(R.id.Bt_Conttrol3);
            View Bt_ConttrolSet = v.findViewById(R.id.Bt_ConttrolSet);

            Button Bt_ConttrolUp = (Button) v.findViewById(R.id.Bt_ConttrolUp);
            Button Bt_ConttrolDown = (Button) v.findViewById(R.id.Bt_ConttrolDown);
            Button Bt_ConttrolLeft = (Button) v.findViewById(R.id.Bt_ConttrolLeft);
            Button Bt_ConttrolRight = (Button) v.findViewById(R.id.Bt_ConttrolRight);

            Button Bt_ConttrolCenter = (Button) v.findViewById(R.id.Bt_ConttrolCenter);

            View Layout_ControlDown = v.findViewById(R.id.Layout_ControlDown);

            // Returning true marks every touch on this area as handled.
            Layout_ControlDown.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((ViewGroup) v).onInterceptTouchEvent(event);
                    return true;
                }
            });

            // Preset buttons 1 to 3 each pass their number to CamPointClick; the Set button opens
            // ControlButtonClick's dialog, whose buttons pass the same numbers together with
            // "set".
            Bt_Conttrol1.setOnClickListener(new CamPointClick("1", skyView));
            Bt_Conttrol2.setOnClickListener(new CamPointClick("2", skyView));
            Bt_Conttrol3.setOnClickListener(new CamPointClick("3", skyView));
            Bt_ConttrolSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControlButtonClick(v, "Set");
                }
            });

            Bt_ConttrolUp.setOnClickListener(new CamTurnClick("up", skyView));
            Bt_ConttrolDown.setOnClickListener(new CamTurnClick("down", skyView));
            Bt_ConttrolLeft.setOnClickListener(new CamTurnClick("left", skyView));
            Bt_ConttrolRight.setOnClickListener(new CamTurnClick("right", skyView));

            // Created once per view, so a repeated setPanel call from onResume keeps the existing
            // listener instead of replacing it.
            if(audioTouch == null) {
                audioTouch = new AudioTouch(getActivity(), v, skyView, getCam.get(), AudioTouch.AudioMode_1);
            }
            AudioCener = (ImageView) v.findViewById(R.id.Img_Control);
            Bt_ConttrolCenter.setOnTouchListener(audioTouch);
        } else {
            // Each row pairs a label id with a button id, one row per grid slot: the top row left
            // to right, then the bottom row.
            int textViewId[][] = {
                    {R.id.Text_Up_Left, R.id.Bt_Up_Left},
                    {R.id.Text_Up_Center, R.id.Bt_Up_Center},
                    {R.id.Text_Up_Right, R.id.Bt_Up_Right},
                    {R.id.Text_Down_Left, R.id.Bt_Down_Left},
                    {R.id.Text_Down_Center, R.id.Bt_Down_Center},
                    {R.id.Text_Down_Right, R.id.Bt_Down_Right},
            };

            for (int i = 0; textViewId.length > i; i++) {
                TextView text = (TextView) v.findViewById(textViewId[i][0]);
                PanelButton imgButton = (PanelButton) v.findViewById(textViewId[i][1]);
                imgButton.setButtonLeftAndRight(Img_Left, Img_Right);
                // Slots past the label count are hidden; a page with two labels shows slots 0 and
                // 1 and hides slots 2 to 5.
                if (i >= textList.size()) {
                    text.setVisibility(View.INVISIBLE);
                    imgButton.setVisibility(View.INVISIBLE);
                } else {
                    text.setText(textList.get(i));
                    imgButton.setCheckcode(this.getActivity(), skyView, textList.get(i));
                    // Each shown button becomes a square one sixth of Tool.vWidth wide; a vWidth
                    // of 1080 gives 180 by 180.
                    ViewGroup.LayoutParams param = imgButton.getLayoutParams();
                    param.height = Tool.vWidth / 6;
                    param.width = Tool.vWidth / 6;
                }
            }

            ((TextView) v.findViewById(R.id.Text_Microphone_Switch)).setText(R.string.RealTimeMicrophoneSwitch);
            // The microphone switch is configured on every grid page, whatever the label list
            // holds.
            PanelButton imgButton = (PanelButton) v.findViewById(R.id.Bt_Microphone_Switch);
            imgButton.setCheckcode(this.getActivity(), skyView, R.string.RealTimeMicrophoneSwitch);
            imgButton.setButtonLeftAndRight(Img_Left, Img_Right);
        }
    }

    /**
     * Only the "Set" check is handled; any other value does nothing.
     */
    private void ControlButtonClick(View v, String check) {
        if (check.equals("Set")) {
            final Dialog dialog = new Dialog(getActivity(), R.style.BrightnessDialog);
            dialog.setContentView(R.layout.dialog_camera_set);

            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);

            // With centered gravity, y moves the dialog down from the center by 15 percent of
            // Tool.vHeight; a vHeight of 2000 gives 300.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.y = (int) (Tool.vHeight * 0.15);

            window.setAttributes(lp);

            dialog.setCanceledOnTouchOutside(true);

            window.setWindowAnimations(R.style.DialogStyle);
            dialog.show();

            // The buttons are looked up after show(), in the content set above, and each passes
            // "set" and its number to CamPointClick.
            Button Bt_Set1 = (Button) dialog.findViewById(R.id.Bt_Set1);
            Button Bt_Set2 = (Button) dialog.findViewById(R.id.Bt_Set2);
            Button Bt_Set3 = (Button) dialog.findViewById(R.id.Bt_Set3);

            Bt_Set1.setOnClickListener(new CamPointClick("set", "1", skyView));
            Bt_Set2.setOnClickListener(new CamPointClick("set", "2", skyView));
            Bt_Set3.setOnClickListener(new CamPointClick("set", "3", skyView));
        }
    }

    /**
     * Static, so it holds the control image of whichever fragment last ran the control branch of
     * setPanel.
     */
    public static View AudioCener;
    public static OperPost post;
}
