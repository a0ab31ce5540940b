/*
 * Provides an image button that saves the selected recording into the public Downloads folder. A
 * caller first uses one of the setDownload overloads to store the source URL, a local file name
 * and a download id. The four-argument overload derives the name and id from the button mode and
 * LiveCamService's shared file list. On click, the button checks storage permissions, then checks
 * free space on a worker thread and calls downloadFile. downloadFile drops ids already in
 * Informations.DownloadFile_List, stores that list as JSON, swaps the button for the fragment's
 * progress text and hands the transfer to DownloadApi.
 */
package com.hs.kbro.kbrohs.fragment.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.UrlQuerySanitizer;
import android.os.Environment;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.google.gson.Gson;
import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.Informations.Informations;
import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.View.LabeledImageView;
import com.hs.kbro.kbrohs.api.DownloadApi;
import com.hs.kbro.kbrohs.fragment.VideoPanelFragment;
import com.hs.kbro.kbrohs.ui.FilePlayingInterface;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

public class VideoDownloadButtom extends LabeledImageView  implements View.OnClickListener {
    /**
     * url is the download source, name is the saved file name, and id is the key that blocks a
     * second download of the same file. All three stay null until a setDownload overload runs.
     */
    String name, id, url;
    /**
     * These hold the permission results of the latest click and are rewritten on each click.
     */
    int READ_EXTERNAL_STORAGEpermission = 0, WRITE_EXTERNAL_STORAGEpermission = 0;
    public VideoDownloadButtom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * Fills name and id from the mode in BtonClick. The parameter name is only the prefix for id,
     * while this.name receives the file name. p is clamped to the file list: with 5 items, a
     * position of 5 becomes 0 and a position of -1 becomes 4.
     */
    void setFileName(String file, String BtonClick, String name, String cid){
        int p = LiveCamService.Service().videoPosition();
        if (p >= LiveCamService.Service().FileItem.size()){
            p = 0;
        } else if (p < 0 ) {
            p = (LiveCamService.Service().FileItem.size() - 1);
        }

        if (BtonClick.equals("ShrinkTime")) {
            // With an empty list the method returns before id is set, so name and id keep their
            // earlier values.
            if (LiveCamService.Service().FileItem.size() == 0 ) return;
            String time = LiveCamService.Service().FileItem.get(p).all;
            // Time-lapse names remove every slash from the item's all value and add .mp4, so a/b/c
            // becomes abc.mp4.
            this.name = time.replace("/", "") + ".mp4";
        } else if (BtonClick.equals("EventTime")) {
            // Event mode reads the filename query parameter and falls back to file. If both are
            // absent, name stays null.
            final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(file);
            this.name = sanitizer.getValue("filename");
            if ( this.name == null )
                this.name = sanitizer.getValue("file");
        } else {
            // Other modes prefer the filename parameter. Otherwise the item's time has its slashes
            // and colons removed and its spaces turned into underscores, so x/y z:w becomes
            // xy_zw.mp4.
            this.name = (new UrlQuerySanitizer(file)).getValue("filename");
            if ( this.name == null ) {
                if (LiveCamService.Service().FileItem.size() == 0 ) return;
                String time = LiveCamService.Service().FileItem.get(p).time;
                this.name = time.replace("/", "");
                this.name = this.name.replace(" ", "_");
                this.name = this.name.replace(":", "") + ".mp4";
            }
        }

        new SimpleDateFormat("yyyyMMdd_KKmmss");
        new Date(System.currentTimeMillis());
        if (BtonClick.equals("ShrinkTime")) {
            // id joins the caller's prefix, a fixed mode marker and the file name. The same file
            // therefore gets different ids in different modes or under different prefixes.
            this.id = name + "_縮時" + this.name; //位置號碼
        } else if (BtonClick.equals("EventTime")) {
            // Only event mode drops the leading separator when the prefix is empty.
            if ("".equals(name)) {
                this.id = "事件" + this.name; // 位置號碼
            } else {
                this.id =  name + "_事件" + this.name; //位置號碼
            }
        } else {
            this.id = name + "_全時" + this.name; // 位置號碼
        }
        Log.d("AppSVV", "fileName :" + this.name + "|" + this.id + " [" + cid +"] " + file);
    }

    /**
     * Stores all three values as given with no derivation. cid becomes the id used for the
     * duplicate check.
     */
    public void setDownload(String file, String name, String cid) {
        this.url = file;
        this.name = name;
        this.id = cid;
    }

    /**
     * Stores the URL and derives name and id through setFileName. There, cid is only logged.
     */
    public void setDownload(String file, String BtonClick, String name, String cid) {
        this.url = file;
        setFileName(file, BtonClick, name, cid);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks do nothing until a setDownload overload has stored a URL.
        if (url == null) return;
        Context context = getContext();
        // Only hosts that implement FilePlayingInterface can start a download. Other contexts
        // ignore the click.
        if (context instanceof FilePlayingInterface) {
            FilePlayingInterface sv = (FilePlayingInterface) context;

            MediaPlayer mp = LiveCamService.Service().getMediaPlayer();
            READ_EXTERNAL_STORAGEpermission = ActivityCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            WRITE_EXTERNAL_STORAGEpermission = ActivityCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both permissions must be granted. Otherwise a toast shows the permission text and no
            // download starts.
            if (READ_EXTERNAL_STORAGEpermission != PackageManager.PERMISSION_GRANTED || WRITE_EXTERNAL_STORAGEpermission != PackageManager.PERMISSION_GRANTED) {
                Toast toast = Toast.makeText(getContext().getApplicationContext(), getContext().getString(R.string.READ_WRITE_EXTERNAL_STORAGEpermissionText), Toast.LENGTH_LONG);
                toast.setDuration(500);
                toast.show();
            } else {
                // The free-space check and the download run off the UI thread. downloadFile posts
                // its view changes back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run () {
                        StatFs stat = new StatFs(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                        long blockSize =  stat.getBlockSizeLong();
                        long availableBlocks = stat.getAvailableBlocksLong();
                        // Free bytes are turned into megabytes by dividing by 1024 twice. For
                        // example, 4096-byte blocks times 7000 free blocks gives 27, which is
                        // under the 30 floor, so the not_space dialog opens instead of a download.
                        if (blockSize*availableBlocks/1024/1024 < 30) {
                            ((KbroActivity) getContext()).openDialog( getContext().getString(R.string.not_space));
                            return;
                        }
                        downloadFile();
                    }
                }).start();
            }
        }
    }

    /**
     * Must be called from inside a VideoPanelFragment's view hierarchy, because findFragment
     * locates the fragment and the cast requires that type.
     */
    void downloadFile() {
        VideoPanelFragment f = (VideoPanelFragment) FragmentManager.findFragment(this);
        Log.d("AppVideoView", "downloadFile " + name  + " [" + id + "]");
        Informations.downloading = true;
        Gson gson = new Gson();
        // An id already in the shared list stops here. A repeated click for the same file starts
        // no second transfer and leaves the button visible.
        for (String s:  Informations.DownloadFile_List) {
            if( s.equals(id)) {
                Log.e("Img_Download Cancel", "downloading already:" + id);
                return;
            }
        }

        Informations.DownloadFile_List.add(id);
        // The whole list is written to AppPreferences as a JSON array after each addition.
        AppPreferences.getInstance(getContext()).setDownloadFile_ID(gson.toJson(Informations.DownloadFile_List));
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // View changes are posted to the UI thread because this method runs on the worker
                // thread started in onClick.
                setVisibility(GONE);

                f.txt_Download.setVisibility(View.VISIBLE);
            }
        });

        try {
            // Saves under a fixed subfolder of the public Downloads directory. IO and timeout
            // failures are only printed.
            new DownloadApi(getContext(),url,id)
                    .setView(VideoDownloadButtom.this,f.txt_Download)
                    .saveFile( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/居家防護");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }
}
