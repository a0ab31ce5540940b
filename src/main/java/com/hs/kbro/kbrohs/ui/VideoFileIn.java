/*
 * Pages through recording lists one day per page, reaching continuous_rec_day days back from
 * today, with today as the last page. The adapter builds all the VideoFileList fragments at once
 * and keeps them in an ordered list and in a map keyed by date. Both are handed to SearchClick
 * with the pager, because swiping is turned off and that listener does the page jumps.
 * FilePlayingInterface exposes the pager and a video/audio flag kept on this activity.
 */
package com.hs.kbro.kbrohs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.fragment.VideoFileList;
import com.hs.kbro.kbrohs.ui.listener.SearchClick;
import com.obdenor.InformationPanel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class VideoFileIn extends KbroActivity implements FilePlayingInterface{
    ViewPager2 pager;
    InformationPanel informationPanel;
    /**
     * Set and read only through the interface methods below; it is held here so it outlives any
     * single page.
     */
    boolean video_audio = false;

    @Override
    public ViewPager2 getPager() {
        return pager;
    }

    @Override
    public void setVideoAudio(boolean video_audio) {
        this.video_audio = video_audio;
    }

    @Override
    public boolean getVideoAudio() {
        return video_audio;
    }

    Button bt_Back , bt_Search;
    ArrayList<Fragment> fs;
    HashMap<String,Fragment> fsMap;
    int days;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_file_list);
        Intent intent = this.getIntent();
        String BtonClick = intent.getStringExtra("BtonClick");
        String Location = intent.getStringExtra("location");
        informationPanel = findViewById(R.id.Layout_Information);
        bt_Back = findViewById(R.id.Bt_Back);
        bt_Search = findViewById(R.id.Bt_Search);
        informationPanel.setInformation(Location);


        // The BtonClick extra is required, because a null value throws here. "ShrinkTime" hides
        // search and puts the location in the title; any other value shows search and the full
        // title.
        if(BtonClick.equals("ShrinkTime")){
            bt_Search.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Text_Title)).setText(getResources().getString(R.string.VideoFileTitleShrink)+ "_" + Location);
        }else{
            bt_Search.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.Text_Title)).setText(getResources().getString(R.string.VideoFileTitleFull));
        }

        bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoFileIn.this.finish();
            }
        });

        // Today plus the extra's number of earlier days. For example, an extra of 7 gives 8 pages,
        // and a missing extra gives 1 page, today only.
        days = getIntent().getIntExtra("continuous_rec_day",0) + 1;
        pager = findViewById(R.id.View_Pager);
        // Swiping is turned off, so pages change only through code such as the search listener.
        pager.setUserInputEnabled(false);

        // The adapter's constructor fills fs and fsMap, so it must run before the next line reads
        // fs.size().
        pager.setAdapter(new VideoPageAdapter(this));
        // The last index holds today; false jumps there without a scroll animation.
        pager.setCurrentItem(fs.size() - 1, false);




        SearchClick searchClick = new SearchClick(this,fs,fsMap,pager);
        bt_Search.setOnClickListener(searchClick);
        // Receives the raw extra, not the days value with 1 added.
        searchClick.setContinuous_rec_day(getIntent().getIntExtra("continuous_rec_day",0));
    }

    @Override
    public boolean isList() {
        return true;
    }

    /**
     * Builds every page up front instead of on demand, so fs and fsMap are complete before the
     * pager asks for any fragment.
     */
    class VideoPageAdapter extends FragmentStateAdapter {
        public VideoPageAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            fs = new ArrayList<>();
            fsMap = new HashMap<>();
            // Trace with days = 3: i=0 is today at the current time, with pageIndex 2; i=1 is
            // yesterday at hour 23, with pageIndex 1; i=2 has pageIndex 0. For i>0 the minutes and
            // seconds keep the current values.
            for (int i = 0; i < days; i++) {
                var day = Calendar.getInstance();
                day.add(Calendar.DATE, -i);
                if(i>0)
                    day.set(Calendar.HOUR_OF_DAY, 23);
                VideoFileList videoFileList = new VideoFileList();
                Bundle bundle = new Bundle();
                bundle.putInt("pageCount", days);
                bundle.putInt("pageIndex", days - 1 - i);
                bundle.putSerializable("start_Calendar", day.getTime());
                // Calendar.MONTH is zero-based and nothing is padded, so the fifth of March gives
                // "<year>-2-5". Any lookup in fsMap must build its key the same way.
                String key = day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DATE);
                videoFileList.setArguments(bundle);
                // Inserting at the front leaves fs ordered oldest first, matching each fragment's
                // pageIndex.
                fs.add(0, videoFileList);
                fsMap.put(key, videoFileList);
            }

        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the instance built in the constructor, so the adapter hands back that same
            // object for a position rather than a new one.
            return fs.get(position);
        }

        @Override
        public int getItemCount() {
            return fs.size();
        }
    }
}
