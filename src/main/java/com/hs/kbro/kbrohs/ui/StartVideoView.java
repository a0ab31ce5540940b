/*
 * Full-screen host for a video player fragment declared in the layout. onCreate copies nine string
 * extras from the launching intent into a Bundle under the same keys and sets that Bundle as the
 * fragment's arguments, so the fragment reads its settings from there. As a FilePlayingInterface
 * the activity reports that it has no pager and is not a list. It also keeps an audio flag that is
 * written through setVideoAudio and read through getVideoAudio.
 */
package com.hs.kbro.kbrohs.ui;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;

public class StartVideoView extends KbroActivity implements FilePlayingInterface {
    //Images, Layouts
    private RelativeLayout Layout_Up;
    //Button
    private Button Bt_Back;
    //TextView
    private TextView Text_Name;
    //自訂用
    String BtonClick;
    int totaltime, videoposition;

    /**
     * Audio state exposed through the interface; it starts false and changes only through
     * setVideoAudio.
     */
    boolean video_audio = false;

    @Override
    public void setVideoAudio(boolean b) {
        video_audio = b;
    }

    @Override
    public boolean getVideoAudio() {
        return video_audio;
    }

    /**
     * Function : onCreate - ACTION
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full Screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_view);

        // The fragment is looked up by its layout id, so setContentView must run before this line.
        Fragment mVodPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        Bundle bundle = new Bundle();

        // Each extra is forwarded unchanged; a missing extra is stored as a null value under its
        // key.
        bundle.putString("mp4_url", this.getIntent().getStringExtra("mp4_url"));
        bundle.putString("mp4_url_off", this.getIntent().getStringExtra("mp4_url_off"));
        bundle.putString("location", this.getIntent().getStringExtra("location"));
        bundle.putString("view", this.getIntent().getStringExtra("view"));
        bundle.putString("dipsid", this.getIntent().getStringExtra("dipsid"));
        bundle.putString("BtonClick", this.getIntent().getStringExtra("BtonClick"));
        bundle.putString("time", this.getIntent().getStringExtra("time"));
        bundle.putString("timeTag", this.getIntent().getStringExtra("timeTag"));
        bundle.putString("care", this.getIntent().getStringExtra("care"));

        mVodPlayerFragment.setArguments(bundle);
    }

    @Override
    public ViewPager2 getPager() {
        // This single-video screen has no ViewPager2, so null is returned.
        return null;
    }

    @Override
    public boolean isList() {
        // Reports to interface callers that the screen plays one file rather than a list.
        return false;
    }
}
