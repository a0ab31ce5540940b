/*
 * Shows a swipeable pager of three recording lists: today, yesterday and the day before. Each
 * VideoFileList page is created when the pager asks for it and receives only a start date. The
 * BtonClick extra decides whether the search button is shown, and FileItem is a static list held
 * at class level, shared by all instances.
 */
package com.hs.kbro.kbrohs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.fragment.VideoFileList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class VideoFilePlayer extends StartVideoView {
    ViewPager2 pager;
    static public ArrayList<CamVideoFile> FileItem = new ArrayList<>();
    Button bt_Back , bt_Search;
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_file_list);
        Intent intent = this.getIntent();
        String BtonClick = intent.getStringExtra("BtonClick");
        bt_Back = (Button)findViewById(R.id.Bt_Back);
        bt_Search = (Button)findViewById(R.id.Bt_Search);

        // The BtonClick extra is required, because a null value throws here. "ShrinkTime" hides
        // search; any other value shows it.
        if(BtonClick.equals("ShrinkTime")){
            bt_Search.setVisibility(View.GONE);
        }else{
            bt_Search.setVisibility(View.VISIBLE);
        }
        bt_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoFilePlayer.this.finish();
            }
        });

        pager = findViewById(R.id.View_Pager);
        // The pager starts at position 0, which is today, and swiping stays enabled.
        pager.setAdapter(new VideoPageAdapter(this));
    }

    class VideoPageAdapter extends FragmentStateAdapter {
        ArrayList<Date> list = new ArrayList<>();
        public VideoPageAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);

            // Each entry keeps the current time of day, moved back i days, so the list order is
            // today, yesterday, then two days ago.
            for (int i = 0; i < 3; i++) {
                var day = Calendar.getInstance();
                day.add(Calendar.DATE , -i);
                list.add(day.getTime());
            }
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // A new fragment is created on each call, carrying only the start_Calendar argument
            // for that position.
            Fragment fragment = new VideoFileList();

            Bundle b = new Bundle();
            b.putSerializable("start_Calendar",list.get(position));
            fragment.setArguments(b);

            return fragment;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
