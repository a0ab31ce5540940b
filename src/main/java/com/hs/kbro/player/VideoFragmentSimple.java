/*
 * Shows a full-screen fragment that hands a TextureView surface to LiveCamService's player. While
 * resumed, a timer posts the registered UI runnable once a second if the service has a playing
 * media player. When the service has its error callback invoked, the fragment shows code H206 and
 * a retry button. The timer is created in onResume and cancelled in onPause and onDestroyView.
 * When the surface becomes available, the fragment shows the host's progress dialog if the
 * activity implements KbroProgessDialogInterface.
 */
package com.hs.kbro.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;

import java.util.Timer;
import java.util.TimerTask;

import ua.polohalo.zoomabletextureview.ZoomableTextureView;

public class VideoFragmentSimple extends Fragment implements TextureView.SurfaceTextureListener,MediaPlayer.OnVideoSizeChangedListener,MediaPlayerProvider {
    private TimerTask task;
    Timer timer01 ;
    Surface surface;
    ZoomableTextureView textureView;
    Runnable uiRun,error,showMsg;
    TextView warning;
    Button retry;
    final int loadingCountLimit = 60;
   boolean loading = true;
    View.OnTouchListener outsideTouch;

    public VideoFragmentSimple() {
    }

    public void setOutsideTouch(View.OnTouchListener outTouch) {
        outsideTouch = outTouch;
    }
public void onDestroy() {
        super.onDestroy();
        loading = false;
}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a running service no error callback is registered.
        if(LiveCamService.Service() == null)
            return;
        LiveCamService.Service().setMediaError(new Runnable() {
            @Override
            public void run() {
                // Runs later than onCreate, using warning and retry as found in onCreateView.
                warning.setVisibility(View.VISIBLE);
                warning.setText("H206");
                retry.setVisibility(View.VISIBLE);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only cancels the current timer task, so uiRun stops until the next
                        // onResume schedules a new one.
                        resetVideo();
                    }
                });
            }
        });
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(timer01!=null)
        timer01.cancel();
    }
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = super.onCreateView(inflater,container,savedInstanceState);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A Fragment built without a layout returns null here, so the layout is looked up by name
        // and inflated.
        if(v==null)
        v = inflater.inflate(getActivity().getResources().getIdentifier("fragment_video_view_simple","layout",getActivity().getPackageName()),null);
        Log.d("HsuDemo","PlayerFragment create");
        textureView= v.findViewById(getActivity().getResources().getIdentifier("texture","id",getActivity().getPackageName()));
        warning = v.findViewById(R.id.error_Text);
        retry = v.findViewById(R.id.Bt_RETRY);
        // Registering this fragment triggers onSurfaceTextureAvailable once the texture is ready.
        textureView.setSurfaceTextureListener(this);
        if(outsideTouch!=null)
        textureView.setOutsideTouchListener(outsideTouch);
        return v;
        }
    public void resetVideo() {
        if (task != null) {
            task.cancel();
        }
    }

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
      // Checks the activity's type but casts getContext(); for an attached fragment both are the
      // host activity.
      if (getActivity() != null && getActivity() instanceof KbroProgessDialogInterface) {
         ((KbroProgessDialogInterface)getContext()).showProgressDialog();
      }
       // Hands the new surface to the service's player for rendering.
       LiveCamService.Service().setPlayerSurface(surface);

   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false leaves releasing the SurfaceTexture to the app rather than the
        // TextureView.
        return false;
   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

   }

   @Override
   public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

   }

   @Override
      public void onPause(){
         super.onPause();
      if(timer01!=null)
         timer01.cancel();
      }
      @Override
      public void onResume(){

         super.onResume();
          // A new Timer is made each time because a cancelled Timer can't be scheduled again.
          timer01 =new Timer();
         if (task != null) {
            task.cancel();
         }
         task = new VideoTask();
         // First run is immediate, then every 1000 ms on the timer's thread.
         timer01.schedule(task, 0, 1000);
      }
      class VideoTask extends TimerTask {

         @Override
         public void run() {
            // Runs on the timer thread, so uiRun is posted to the UI thread; skipped while
            // detached or when no player is playing.
            if(uiRun!=null&& getActivity() != null && LiveCamService.Service().getPlayingMediaPlayer() != null) {

               getActivity().runOnUiThread(uiRun);

            }
         }
      }

   @Override
   public void setUiRunnable(Runnable run) {
      uiRun = run;
   }

   @Override
   public void setMediaError(Runnable run) {
    // Only stored; this class runs uiRun but never error or showMsg.
    error=run;
   }

   @Override
   public void setMediaMsg(Runnable run) {
    showMsg = run;
   }
}
