/*
 * One image-button class serves the voice, play/pause and ten-second skip controls. It picks its
 * action from the clicked view's id and acts on the shared MediaPlayer from LiveCamService.
 */
package com.hs.kbro.kbrohs.fragment.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.View.LabeledImageView;
import com.hs.kbro.kbrohs.ui.FilePlayingInterface;

public class VideoPlayButtom extends LabeledImageView implements View.OnClickListener {
    public VideoPlayButtom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int nowTime ;
        // The context is cast without a check, so the button must sit in an activity that
        // implements FilePlayingInterface.
        FilePlayingInterface sv = (FilePlayingInterface) getContext();
        MediaPlayer mp = LiveCamService.Service().getMediaPlayer();
        // Clicks are ignored until the service has a player.
        if (mp == null) return;
        switch (id) {
            case R.id.Img_Voice:
                // The host's audio flag decides the toggle. When on, the click mutes to volume 0
                // and shows vc_01; when off, it restores volume 1 and shows vc_02.
                if ( sv.getVideoAudio() == true ) {
                    mp.setVolume( 0, 0 );
                    setImageResource( R.drawable.vc_01 );
                    sv.setVideoAudio( false );
                } else {
                    mp.setVolume( 1, 1 );
                    setImageResource( R.drawable.vc_02 );
                    sv.setVideoAudio( true );
                }
                break;

            case R.id.Img_10Back :
            case R.id.Img_10Forward :
                // The seek starts from the position tracked by the service, not the player's own.
                // Playback pauses during the seek and restarts afterwards.
                nowTime = LiveCamService.Service().nowtime();
                mp.pause();
                if ( id == R.id.Img_10Back) {
                    nowTime -= 10 * 1000;
                    // A back skip is clamped at 0, so 4000 ms becomes -6000 and then 0. A forward
                    // skip has no upper clamp here.
                    if (nowTime < 0) nowTime = 0;
                } else {
                    nowTime += 10 * 1000;
                }
                mp.seekTo(nowTime);
                mp.start();
                break;

            case R.id.Img_Play:
                if ( mp.isPlaying() ) {
                    mp.pause();
                    // The icon shows what the next click will do: a play icon while paused and a
                    // pause icon while playing.
                    setImageResource(R.drawable.btn_player_play_pressed);
                } else {
                    mp.start();
                    setImageResource(R.drawable.btn_player_pause_normal);
                }
                break;
            }
    }
}
