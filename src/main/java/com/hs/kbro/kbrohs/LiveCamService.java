/*
 * Keeps the video players for a camera recording list and moves them onto a shared Surface as
 * files play. setMediaUri either reuses the player preloaded by setNextUri or prepares a new one.
 * It then starts that player at once if a Surface is set, or parks it in mPlayer until
 * setPlayerSurface supplies one. The static service field is set in onCreate; it lets other code
 * reach the running instance and is the Context that prepare passes to MediaPlayer.create. Callers
 * register the prepare, error and completion callbacks beforehand. Each time a player starts,
 * startPlayer applies the completion listener, the surface, any pending seek and zero volume.
 */
package com.hs.kbro.kbrohs;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.data.CamVideoFile;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.fragment.view.VideoContinusSwitch;
import com.hs.kbro.kbrohs.fragment.view.VideoFfwSwitch;
import com.hs.kbro.kbrohs.fragment.view.VideoSwitch;

import java.util.ArrayList;

public class LiveCamService extends Service{
    /**
     * Offset in milliseconds for the next started player to seek to; -1 means no seek, and
     * startPlayer resets it to -1 after one use.
     */
    int startPlayingPosition = -1;

    /**
     * mCreatingPlayer holds a player only while setMediaUri hands it over, mPlayingPlayer is the
     * one on screen, mNextPlayer is the preloaded follow-up, and mPlayer is a prepared player
     * waiting for a surface.
     */
    MediaPlayer mPlayer, mCreatingPlayer, mPlayingPlayer, mNextPlayer;
    Surface surface;
    Runnable mediaPrepare, error;
    MediaPlayer.OnCompletionListener completionListener;

    /**
     * Set in onCreate and returned by Service(), so it is null until the system has created the
     * service.
     */
    static LiveCamService service = null;
    public static LiveCamService Service(){
        return service;
    }
    Ipcam ipcam;

    public void setIpcam(Ipcam ipcam) {
        this.ipcam = ipcam;
    }
    public Ipcam getIpcam() {
        return ipcam;
    }

    public void setMediaError(Runnable error){
        this.error = error;
    }

    /**
     * Type codes accepted by setSwitchType; any other value leaves the previous videoSwitch in
     * place.
     */
    public final static int SwitchTypeUnknown = 1000;
    public final static int SwitchTypeFfw = 100;
    public final static int SwitchTypeContinus = 200;

    VideoSwitch videoSwitch;
    /**
     * Creates and stores the VideoSwitch variant that matches type; for an unrecognized type only
     * a log line is written, and the earlier switch, or null if none was ever set, is returned.
     */
    public VideoSwitch setSwitchType(Context cxt, int type , String server) {
        if (type == SwitchTypeContinus) {
            Log.d("HsuLiveCamService", "SwitchType Continus " + server);
            videoSwitch = new VideoContinusSwitch(cxt, server);
        } else if (type == SwitchTypeFfw) {
            Log.d("HsuLiveCamService", "SwitchType Ffw " + server );
            videoSwitch = new VideoFfwSwitch(cxt, server);
        } else if (type == SwitchTypeUnknown){
            Log.d("HsuLiveCamService", "SwitchType Unknown " + server);
            videoSwitch = new VideoSwitch(cxt, server);
        }else {
            Log.d("HsuLiveCamService", "Old Switch " + server);
        }
        return videoSwitch;
    }

    public void startNextPlayingPosition(int position){
        this.startPlayingPosition = position;
    }

    /**
     * Duration in milliseconds of the on-screen player, or -1 when there is none.
     */
    public int videoDuration(){
        if(mPlayingPlayer != null)
            return mPlayingPlayer.getDuration();
        return -1;
    }

    /**
     * playvideoposition is an index into FileItem, used by getPlayingFile and getNextFile.
     */
    int playvideoposition, nowtime;
    public void videoPosition(int position, String from){
        playvideoposition = position;
        Log.d("HsuLiveCamService", "set position[" + from + "] :" + playvideoposition);
    }

    public int videoPosition(){
        return playvideoposition;
    }

    public ArrayList<CamVideoFile> FileItem = new ArrayList<>();

    /**
     * Falls back to the first file when the index is past the end, e.g. index 5 with 3 files gives
     * file 0; returns null only for an empty list.
     */
    public CamVideoFile getPlayingFile(){
        if(FileItem.size() == 0)
            return null;
        else if(FileItem.size() > playvideoposition)
            return FileItem.get(playvideoposition);
        else
            return FileItem.get(0);
    }

    /**
     * Returns null when the current index is the last one, e.g. index 2 with 3 files gives null.
     */
    public CamVideoFile getNextFile(){
        if(FileItem.size() > playvideoposition + 1)
            return FileItem.get(playvideoposition + 1);
        return null;
    }

    public void nowtime(int time){
        nowtime = time;
    }
    public int nowtime(){
        return nowtime;
    }

    /**
     * Returns a prepared, non-looping player, or null if MediaPlayer.create throws or returns
     * null; errors from the player are reported by posting the error runnable to act's UI thread.
     */
    MediaPlayer prepare (Uri vidUri, final Activity act, String name){
        MediaPlayer m;
        try {
            m = MediaPlayer.create(LiveCamService.Service(), vidUri);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        if(m != null) {
            Log.d("HsuLCS", "MediaPlayer setLooping false");
            m.setLooping(false);
            m.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    // The branch is chosen from the extra code only; what is not inspected.
                    switch (extra) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        { // Unsupported Media (malformed)
                            Log.d("HsuVideoPlayer", "Error : 1 [SERVER_DIED/MALFORMED]");
                            break;
                        }
                        case MediaPlayer.MEDIA_ERROR_IO:
                        { // File Type Error (io)
                            Log.d("HsuVideoPlayer", "Error : 2 [IO]");
                            break;
                        }
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        default: {
                            Log.d("HsuVideoPlayer", "Error : 3 [???] (" + extra + ")");
                        }
                    }
                    if(error != null)
                        act.runOnUiThread(error);
                    // Returning false makes MediaPlayer go on to call the player's completion
                    // listener after the error.
                    return false;
                }
            });
            m.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                }
            });
        }
        return m;
    }

    public boolean isNextPrepared(){
        return mNextPlayer != null;
    }

    String nextUrl;
    public void setNextUri(String en_url, String name, Activity act){
        // A repeat of the last preloaded URL is ignored; a different URL first releases the old
        // preloaded player.
        if(en_url.equals(nextUrl))
            return;
        if(mNextPlayer != null) {
            mNextPlayer.release();
        }
        // The same suffix is added in setMediaUri, while nextUrl keeps the unsuffixed string, so
        // both methods compare plain en_url values.
        Uri vidUri = Uri.parse(en_url + "&a=1");
        nextUrl = en_url;
        mNextPlayer = prepare(vidUri, act, name);
    }

    public void setMediaUri(String en_url, String name, Activity act){
        Uri vidUri = Uri.parse(en_url + "&a=1");

        // Clearing the waiting slot first means a failed prepare below leaves no older player for
        // setPlayerSurface to start.
        mPlayer = null;

        if(FileItem != null && FileItem.size() > 0) {
            // Marks the current FileItem entry as the playing record; its view is updated on the
            // UI thread.
            CamVideoFile.RealtimeRecordPlaying = getPlayingFile();
            if(CamVideoFile.RealtimeRecordPlaying != null)
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CamVideoFile.RealtimeRecordPlaying.itemView != null)
                            CamVideoFile.RealtimeRecordPlaying.itemView.isFilePlaying("Service setMediaUri");
                    }
                });
            else
                Log.d("HsuRealDemo", "No RealtimeRecordPlaying");
        }
        // Taking the preloaded player avoids a second create for the same URL, and nulling
        // mNextPlayer moves ownership so setNextUri and onDestroy no longer release it.
        if(en_url.equals(nextUrl) && mNextPlayer != null) {
            mCreatingPlayer = mNextPlayer;
            mNextPlayer = null;
        }else{
            mCreatingPlayer = prepare(vidUri, act, name);
        }
        // act must be a KbroActivity here and on the success path, or the cast throws.
        if(mCreatingPlayer == null){
            if(((KbroActivity)act).isProgressDialogShowing())
                ((KbroActivity)act).closeProgressDialog();
            if(error != null)
                act.runOnUiThread(error);
            return;
        }
        // mediaPrepare must have been set through setMediaPrepare before this runs.
        act.runOnUiThread(mediaPrepare);
        if(surface != null){
            // The old on-screen player is stopped and released before the new one starts, so only
            // one player draws to the surface.
            if(mPlayingPlayer != null) {
                mPlayingPlayer.stop();
                mPlayingPlayer.release();
                mPlayingPlayer = null;
            }
            startPlayer(mCreatingPlayer, "creating");
            mPlayingPlayer = mCreatingPlayer;
            mCreatingPlayer = null;

            if(((KbroActivity)act).isProgressDialogShowing())
                ((KbroActivity)act).closeProgressDialog();
        }
        else {
            // no surface yet: keep the player until setPlayerSurface is called
            mPlayer = mCreatingPlayer;
            mCreatingPlayer = null;
        }
    }
    public MediaPlayer getMediaPlayer(){
        // Prefers the player being handed over, then the on-screen one, then the one waiting for a
        // surface; null when none exists.
        if(mCreatingPlayer != null) {
            return mCreatingPlayer;
        }
        if (mPlayingPlayer != null) {
            return mPlayingPlayer;
        }
        return mPlayer;
    }

    public MediaPlayer getPlayingMediaPlayer(){
        return mPlayingPlayer;
    }

    public void releasePlayingPlayer(){
        if (mPlayingPlayer != null) {
            mPlayingPlayer.release();
            mPlayingPlayer = null;
        }
    }

    public void setPlayingMediaPlayer(MediaPlayer MP){
        this.mPlayingPlayer = MP;
    }

    public void setPlayerSurface(Surface surface){
        this.surface = surface;
        // With no player waiting, the current player just moves to the new surface; with one
        // waiting, the current player is stopped and released and the waiting one starts instead.
        if(mPlayingPlayer != null && mPlayer == null){
            mPlayingPlayer.setSurface(surface); // 剛開始播放的影片改用新的畫面
        }else if(mPlayingPlayer != null){
            mPlayingPlayer.stop();
            mPlayingPlayer.release();
            mPlayingPlayer = null;
        }
        if(mPlayer != null) {
            startPlayer(mPlayer, "setSurface");
            mPlayingPlayer = mPlayer;
            mPlayer = null;
        }
    }

    void startPlayer(MediaPlayer player, String from){
        Log.d("HsuLCS", "start MediaPlayer(" + player.isLooping() + ") " + (completionListener != null) + " [" + from + "]");
        if(completionListener != null)
            player.setOnCompletionListener(completionListener);
        // The surface is attached before start, and seekTo runs only after start.
        player.setSurface(surface);
        player.start();
        if(startPlayingPosition != -1) {
            player.seekTo(startPlayingPosition);
            startPlayingPosition = -1;
        }
        player.setVolume(0,0); // the default muted play
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener, String from){
        Log.d("HsuLCS", "accept CompletionListener [" + from + "]");
        this.completionListener = listener;
    }

    public void setMediaPrepare(Runnable mediaPrepare){
        this.mediaPrepare = mediaPrepare;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        Log.d("HsuLCService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the on-screen and preloaded players are released here.
        if(mPlayingPlayer != null)
            mPlayingPlayer.release();
        if(mNextPlayer != null)
            mNextPlayer.release();
        Log.d("HsuLCService", "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
