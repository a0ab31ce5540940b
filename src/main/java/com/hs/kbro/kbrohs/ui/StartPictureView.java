/*
 * Shows one remote image full screen and lets the user save it. onCreate reads the image address
 * from the launching intent, preferring a non-empty gif_url over jpg_url. It binds the three image
 * views through ItemLoading and hands the address to Glide. The download button checks both
 * storage permissions on each tap, and only when both are granted it runs downloadFile on a new
 * thread, which passes the address and a built file name to DownloadApi. download is a separate
 * path through the system DownloadManager, and CompleteReceiver reports when it finishes.
 */
package com.hs.kbro.kbrohs.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.api.DownloadApi;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class StartPictureView extends KbroActivity {
    ImageView Img_Back, Img_Download,Img_Picture;
    /**
     * url holds the image address chosen in onCreate; downloadFile reads it, and download
     * overwrites it with its own fixed address.
     */
    String Name,url;
    DownloadManager dm;
    /**
     * Id returned by DownloadManager.enqueue for the request queued in download.
     */
    long reference;
    CompleteReceiver completeReceiver;
    /**
     * Hold checkSelfPermission results, refreshed on every download tap before they are compared;
     * PERMISSION_GRANTED is 0, so the initial values are replaced before any check.
     */
    int READ_EXTERNAL_STORAGEpermission = 0,WRITE_EXTERNAL_STORAGEpermission = 0;
    /**
     * Taken from the intent extra location and used as the first part of the saved file name.
     */
    private String location;
    /**
     * Function : onCreate - ACTION
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Full Screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start_picture_view);

        Intent intent = this.getIntent();
        String jpgUrl = intent.getStringExtra("jpg_url");
        String gifUrl = intent.getStringExtra("gif_url");
        // The gif address wins only when it is non-null and non-empty; otherwise jpgUrl is used,
        // even if it is null as well.
        if (gifUrl != null && !gifUrl.isEmpty()) {
            url = gifUrl;
        } else {
            url = jpgUrl;
        }
        location = intent.getStringExtra("location");
        // Views must be bound here, before Glide and the click listeners below use Img_Picture,
        // Img_Back and Img_Download.
        ItemLoading();

        // Both callbacks return false, so Glide keeps its default handling: it puts the drawable
        // into Img_Picture on success and applies its own error handling on failure. The listener
        // only observes.
        Glide.with(this)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(Img_Picture);

        Img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartPictureView.this.finish();
            }
        });

        Img_Download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permissions are read at tap time rather than once in onCreate, so a grant made
                // after the screen opened is picked up.
                READ_EXTERNAL_STORAGEpermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                WRITE_EXTERNAL_STORAGEpermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (READ_EXTERNAL_STORAGEpermission == PackageManager.PERMISSION_GRANTED && WRITE_EXTERNAL_STORAGEpermission == PackageManager.PERMISSION_GRANTED) {
                    // The save runs on a plain worker thread; saveFile is called synchronously
                    // inside downloadFile and declares IOException and TimeoutException.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadFile();
                        }
                    }).start();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    // Without both permissions nothing is downloaded, and the user only sees the
                    // permission notice.
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.READ_WRITE_EXTERNAL_STORAGEpermissionText),
                            Toast.LENGTH_LONG);
                    toast.setDuration(500);
                    toast.show();
                }
            }
        });

    }

    /**
     * Function : ItemLoading - ACTION
     */
    private void ItemLoading() {
        Img_Picture = (ImageView) findViewById(R.id.Img_Picture);
        Img_Download = (ImageView) findViewById(R.id.Img_Download);
        Img_Back = (ImageView) findViewById(R.id.Img_Back);
    }

    public void downloadFile(){
        Log.d("downloadFile", url);
        // The file part is everything after the first filename= (9 characters), or failing that
        // after file= (5 characters). For ...&file=20180426121314.jpg this yields
        // 20180426121314.jpg. With neither marker the part stays empty and only the prefix names
        // the file.
        String file = "";
        if (url.contains("filename=")) {
            int fileIndex = url.indexOf("filename=");
            file = url.substring(fileIndex + 9, url.length());
        } else if (url.contains("file=")) {
            int fileIndex = url.indexOf("file=");
            file = url.substring(fileIndex + 5, url.length());
        }
        try {
            // The saved name is location, an underscore, the EventText string and the extracted
            // file part; the target folder is a subfolder of the public Downloads directory.
            new DownloadApi(StartPictureView.this, url, location + "_" + getResources().getString(R.string.EventText) + file)
                    .setView(null, null)
                    .saveFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/居家防護");
        } catch (IOException e) {
            // Failures are only printed, and the user gets no message from this path.
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers CompleteReceiver for download-complete broadcasts before anything is queued, so
     * the completion is not missed. It then builds a DownloadManager request for a fixed address
     * and shows the progress dialog.
     */
    public  void download() {
        completeReceiver = new CompleteReceiver();
        registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        url = "https://rec.sample-home.example/streaming1.php?key=KEY_PLACEHOLDER&file=20180426121314.jpg";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/居家防護",
                "事件"+url.substring(url.indexOf("filename=") + 9, url.length()));
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // After a 100 ms pause the request is enqueued back on the main thread, and
                    // reference keeps the returned id.
                    Thread.sleep(100);
                    StartPictureView.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reference = dm.enqueue(request);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reacts to any ACTION_DOWNLOAD_COMPLETE broadcast without comparing ids. It closes the
     * progress dialog opened by download and shows a one-button dialog with a fixed message.
     */
    class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StartPictureView.this.closeProgressDialog();
            Tool.OneChose(StartPictureView.this, "截圖已成功下載");
        }
    }
}
