/*
 * A seek bar that copies its progress into LiveCamService's nowtime as it changes. When a drag
 * ends, it seeks the shared MediaPlayer to that stored time.
 */
package com.hs.kbro.kbrohs.fragment.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.hs.kbro.kbrohs.LiveCamService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPlaySeekbar  extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * Last progress value, used as milliseconds.
     */
    int nowtime;
    public VideoPlaySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnSeekBarChangeListener( this );
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        MediaPlayer mp = LiveCamService.Service().getMediaPlayer();
        // Seeks to the service value that onProgressChanged last wrote from this bar. No seek
        // happens without a player.
        if (mp != null) mp.seekTo( LiveCamService.Service().nowtime() );
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
        // Every change writes into the service, including changes where fromUser is false.
        nowtime = progresValue;
        Date date = new Date( nowtime );
        SimpleDateFormat formatter = new SimpleDateFormat( "mm:ss" );
        LiveCamService.Service().nowtime( nowtime );
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


}
