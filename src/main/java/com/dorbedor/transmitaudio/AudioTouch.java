/*
 * Turns press-and-hold on a microphone control into live talk-back to a camera, with delays that
 * filter out brief taps and brief releases. onTouch sets the shared touched flag and starts a
 * worker thread for each change: the opening worker waits 400 ms and the closing one 2000 ms, and
 * each checks touched again before acting. If the press state flipped back in the meantime, that
 * worker does nothing. AudioMode_1 streams through a MicrophonePlayer, while AudioMode_2 mutes the
 * music stream and feeds a RehearsalAudioRecorder tied to the camera player.
 */
package com.dorbedor.transmitaudio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.selvetix.common.MicrophonePlayer;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.fragment.sub.PanelButton;
import com.hs.kbro.kbrohs.ui.StartFullView;
import com.obdenor.SkyView;
import com.privalin.www.streaming_player.RehearsalAudioRecorder;

public class AudioTouch implements View.OnTouchListener{
    View audioBt;
    RehearsalAudioRecorder extAudioRecorder;
    /**
     * MOVE and EXIT are the hover actions, not ACTION_MOVE, so an ordinary finger drag is not in
     * the release list and does not end a hold.
     */
    final int DOWN   = MotionEvent.ACTION_DOWN;
    final int UP     = MotionEvent.ACTION_UP;
    final int OUT     = MotionEvent.ACTION_OUTSIDE;
    final int CANCEL     = MotionEvent.ACTION_CANCEL;
    final int EXIT     = MotionEvent.ACTION_HOVER_EXIT;
    final int MOVE     = MotionEvent.ACTION_HOVER_MOVE;

    /**
     * True from the start of transmission until the closing worker stops it, so a re-press during
     * the 2000 ms grace period does not start the microphone a second time.
     */
    boolean startMic=false;
    public static final int AudioMode_1 = 100;
    public static final int AudioMode_2 = 110;
    public static final int AudioMode_3 = 120;
    private MicrophonePlayer mMicrophonePlayer;
    String post_type = "AudioTransmit";
    Activity act;
    View view;
    PanelButton button;
    Button talk;
    ImageView control;
    SkyView skyView;
    Ipcam cam;
    boolean firstTimeTransAudio=true;
    boolean loadedok = true;
    /**
     * Read only in the constructors, so granting the permission later still leaves onTouch showing
     * the permission toast for this instance.
     */
    int RECORD_AUDIOpermission =0;
    int audioMode =-1;
    /**
     * Constructor for a layout holding an Img_Control image; control stays null when the view
     * lacks it, and every use checks for that.
     */
    public AudioTouch(Activity _act,View _curView,SkyView _skyView, Ipcam _cam,int _audioMode){
        act=_act;
        view=_curView;
        skyView=_skyView;
        cam=_cam;
        control = view.findViewById(R.id.Img_Control);
        RECORD_AUDIOpermission = ActivityCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO);
        this.audioMode = _audioMode;
        // Only AudioMode_1 gets a MicrophonePlayer, and onTouch calls start and stop only in that
        // mode.
        if (_audioMode == AudioMode_1) {
            getMicrophonePlayer(_act);
        }

        if (act instanceof StartFullView) {
            if(control!=null)control.setBackgroundResource(R.drawable.button_microphone_fs_action_normal);
        }
    }
    /**
     * Looks up Bt_Talk in the activity and falls back to Bt_Microphone_Switch only when it is
     * absent, so at most one of talk and button is non-null.
     */
    public AudioTouch(Activity _act,SkyView _skyView, Ipcam _cam,int _audioMode){
        act=_act;
        skyView=_skyView;
        cam=_cam;
        talk = act.findViewById(R.id.Bt_Talk);
        if(talk==null) {
            button = act.findViewById(R.id.Bt_Microphone_Switch);
        }

        RECORD_AUDIOpermission = ActivityCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO);
        this.audioMode = _audioMode;
        if (_audioMode == AudioMode_1) {
            getMicrophonePlayer(_act);
        }

        if (act instanceof StartFullView) {
            if(talk!=null)talk.setBackgroundResource(R.drawable.button_microphone_fs_action_normal);
            if(button!=null)button.setBackgroundResource(R.drawable.button_microphone_fs_action_normal);
        }

    }

    void getMicrophonePlayer(Activity act){
        mMicrophonePlayer = new MicrophonePlayer(act);
    }

    /**
     * Whether a press is held; onTouch writes it and the worker threads read it again after their
     * sleep.
     */
    boolean touched = false;
    /**
     * Each flag is set while a worker of that kind is alive, so repeated events do not start a
     * second opening or closing worker.
     */
    boolean openMicThreadActivated=false;
    boolean closeMicThreadActivated=false;

    Runnable touchThread = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            if(!touched){
                Log.d("HsuKbroAudioTouch","abort 001");
                act.runOnUiThread(changeButtonUI);
                return;
            }
            act.runOnUiThread(changeButtonUI);
            if(loadedok){
                skyView.sky.getIpcam().dipsid.contains("AM");
            }
        }
    };


    /**
     * Redraws from touched as it is when this runs, not when it was posted. A hold with loadedok
     * shows red or pressed icons and a toast, a hold without loadedok shows only the error toast,
     * and no hold restores the normal icons.
     */
    Runnable changeButtonUI = new Runnable() {
        @Override
        public void run() {
            Log.d("HsuKbroAudioTouch","changeButtonUI "+touched);
            if(touched){
                if(loadedok){
                    if(control!=null)control.setImageResource(R.drawable.main_control045_red);
                    if(button!=null)button.setBackgroundResource(R.drawable.button_microphone_action_pressed);
                    if(talk!=null){

                        if ( AudioMode_2 == audioMode) {
                            talk.setBackgroundResource(R.drawable.button_microphone_fs_action_press);
                        } else {
                            talk.setBackgroundResource(R.drawable.button_microphone_fs_action_press);
                        }

                    }

                    Toast toast = Toast.makeText(act, act.getString(R.string.RealTimeVideoAudioText), Toast.LENGTH_LONG );
                    toast.setDuration(500);
                    toast.show();
                }else{

                    Toast toast = Toast.makeText(act, act.getString(R.string.RealTimeVideoAudioErrorText), Toast.LENGTH_LONG );
                    toast.setDuration(500);
                    toast.show();
                }

            }else{
                if(control!=null)control.setImageResource(R.drawable.main_control045);
                if(button!=null)button.setBackgroundResource(R.drawable.button_microphone_action_normal);
                if(talk!=null){

                    if ( AudioMode_2 == audioMode) {
                        talk.setBackgroundResource(R.drawable.button_microphone_fs_action_normal);
                    } else {
                        talk.setBackgroundResource(R.drawable.button_microphone_fs_action_normal);
                    }
                }
            }

        }
    };
    /**
     * Returns true only when it ignores a repeated DOWN, a DOWN while an opening worker runs, or a
     * release while a closing worker runs; every other path returns false.
     */
    @Override
    public boolean onTouch(final View bt, MotionEvent event) {

        if(audioBt==null)audioBt = bt;
        int action = event.getAction();


        if(action == DOWN) {

            // touched is set before the permission check, so a denied press still counts as held
            // until a release arrives.
            if(touched){
                return true;
            }
            touched = true;

            if(RECORD_AUDIOpermission == PackageManager.PERMISSION_GRANTED){
                if (openMicThreadActivated) {
                  return true;
                }
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openMicThreadActivated = true;
                            try {
                                // Filters taps: with DOWN at 0 ms and UP at 150 ms, touched is
                                // false on waking, so this worker exits without starting audio or
                                // redrawing.
                                Thread.sleep(400);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if(!touched){
                                openMicThreadActivated = false;

                                return;
                            }

                            // The recorder uses 8000 Hz mono 16-bit PCM and is built only when
                            // none exists. The closing worker nulls it, so each hold after a
                            // completed release builds a fresh one, and any exception here is
                            // swallowed.
                            if (AudioMode_2 == audioMode && null ==extAudioRecorder) {

                                try {
                                    extAudioRecorder = new RehearsalAudioRecorder(MediaRecorder.AudioSource.MIC,
                                            8000,
                                            AudioFormat.CHANNEL_IN_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT, skyView.sky.camPlayer);
                                    extAudioRecorder.prepare();
                                    extAudioRecorder.start();
                                }catch (Exception e){
                                }
                            }

                            // Skipped when a re-press lands inside the 2000 ms closing delay and
                            // startMic is still true; the microphone stays live and only the UI is
                            // refreshed.
                            if (!startMic) {
                                startMic = true;

                                if (audioMode == AudioMode_1) {
                                    mMicrophonePlayer.start(cam.ip, cam.port, cam.account, cam.passwd, "ontouch1");
                                } else if (AudioMode_2 == audioMode) {
                                    try {
                                        // Mutes the music stream while talking, using
                                        // adjustStreamVolume on API 23 and above and setStreamMute
                                        // below that; failures are ignored.
                                        AudioManager amanager=(AudioManager)act.getApplicationContext().getSystemService(act.AUDIO_SERVICE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                        } else {
                                            amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                        }
                                    }catch (Exception e){}

                                    if (extAudioRecorder != null) extAudioRecorder.setEnable(true);
                                }

                            }
                            act.runOnUiThread(changeButtonUI);

                            openMicThreadActivated = false;

                        }
                    }).start();

            }else{
                Toast toast = Toast.makeText(act, act.getString(R.string.RECORD_AUDIOpermissionText), Toast.LENGTH_LONG );
                toast.setDuration(500);
                toast.show();
            }
        }else if(action == UP || action ==MOVE || action == EXIT || action == OUT || action == CANCEL) {


           // touched is cleared before the guard, so a running closing worker still sees that the
           // press has ended.
           if(touched) {
               touched = false;
               if (closeMicThreadActivated) {
                   return true;
               }
               closeMicThreadActivated = true;

               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       try {
                           // Grace period: with UP at 0 ms and DOWN at 1500 ms, touched is true
                           // again, so this worker exits with startMic still true.
                           Thread.sleep(2000);
                       } catch (InterruptedException e) {
                           e.printStackTrace();
                       }

                       if(touched){
                           closeMicThreadActivated = false;
                           return;
                       }

                       act.runOnUiThread(changeButtonUI);
                       // Stop work runs only if an opening worker actually started transmission;
                       // releasing after a denied or filtered press only redraws the button.
                       if (startMic) {
                           startMic = false;

                           if (audioMode == AudioMode_1) {
                               mMicrophonePlayer.stop(true);
                           } else if (AudioMode_2 == audioMode) {
                               try {
                                   AudioManager amanager=(AudioManager)act.getApplicationContext().getSystemService(act.AUDIO_SERVICE);
                                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                       amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                   } else {
                                       amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                   }
                               }catch (Exception e){
                                   e.printStackTrace();
                               }

                               // Disables, releases and drops the recorder, then flushes the
                               // camera player's talk buffer; an exception at any step ends the
                               // block and is logged.
                               try{
                                   extAudioRecorder.setEnable(false);
                                   extAudioRecorder.release();
                                   extAudioRecorder = null;
                                   try{
                                       skyView.sky.camPlayer.flush_talk_buffer();
                                   }catch (Exception e){
                                       e.printStackTrace();
                                   }
                               }catch (Exception e){
                                    e.printStackTrace();

                               }
                           }
                       }

                       closeMicThreadActivated = false;


                   }
               }).start();
           }

        }
        return false;
    }
}
