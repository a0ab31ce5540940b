/*
 * Downloads one file through the inherited getInputStream helper and writes it into a given
 * directory, with the file id as the file name. It then posts a notification that opens the file
 * as MP4 video. The setters return this, so a caller can chain header settings and optional views
 * before calling saveFile. When the transfer ends, or no stream comes back, it removes the id from
 * the shared download list. It then shows the icon view and hides the text view on the UI thread.
 */
package com.hs.kbro.kbrohs.api;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;

import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.Informations.Informations;
import com.hs.kbro.kbrohs.download.NotificationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

public class DownloadApi extends Api {
    /**
     * Name of the file written inside the target directory, and also the key removed from
     * Informations.DownloadFile_List when saveFile finishes.
     */
    private String str_fileid;

    /**
     * Only stores the URL and id in fields; no request is made until saveFile runs.
     */
    public DownloadApi(Context context, String url, String str_fileid) {
        super(context);
        this.url = url;
        this.str_fileid = str_fileid;
        save = true;
        requestMethod = null;
    }
    /**
     * Optional views that saveFile resets when it finishes; either may stay null, and the
     * UI-thread block checks each one before using it.
     */
    View Img_Download;
    View txt_Download;
    /**
     * Returns this so the call can be chained straight after the constructor.
     */
    public DownloadApi setView(View img_Download, View txt_Download) {
        Img_Download = img_Download;
        this.txt_Download = txt_Download;
        return this;
    }

    /**
     * These overrides only narrow the return type to DownloadApi, so chained calls keep the
     * subclass type.
     */
    @Override
    public DownloadApi setContent_type(String content_type) {
        super.setContent_type(content_type);
        return this;
    }

    @Override
    public DownloadApi setAccept(String accept) {
        super.setAccept(accept);
        return this;
    }

    @Override
    public DownloadApi setUserAgent(boolean useragent) {
        super.setUserAgent(useragent);
        return this;
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together under request code 1, and the grant result
     * goes to the Activity's onRequestPermissionsResult, not back into this class.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Does blocking stream and file I/O and ends with Looper.prepare, which throws on a thread
     * that already has a looper such as the main thread, so this must run on a fresh worker thread
     * whose context is an Activity.
     */
    public void saveFile(final String dirPath) throws IOException, TimeoutException {
        Log.d("HsuApi","saveFile... ");
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("HsuApi","saveFile...grant permission");
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    (Activity) context,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            // Returns without downloading or resetting the views, so the caller has to call
            // saveFile again once access is granted.
            return;
        }

        Log.d("HsuApi","Get Stream "+url);
        // A null stream skips the whole save block and leads to the failure toast on the UI thread
        // below.
        final Stream stream = getInputStream(url,null,"POST");
        if(stream != null) {
            File path = new File(dirPath);
            Log.d("HsuDownloadApi", "Dir : "+dirPath);
            // mkdir creates only the last path segment, so the parent directories must already
            // exist; the second call repeats the same attempt.
            if(!path.exists()){
                path.mkdir();
                if(!path.exists()){
                    path.mkdir();
                }
            }
            Log.d("HsuDownloadApi", "FileName : " + dirPath + "/" + str_fileid);
            // An existing file with the same id is overwritten, because FileOutputStream truncates
            // it on open.
            File savefile = new File(dirPath + "/" + str_fileid);
            if(!savefile.exists()){
                savefile.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(savefile);
            InputStream is = stream.inputStream;
            int size = 0;
            // Copies 16 bytes per read until read returns -1; for example, a 1,000-byte body takes
            // 63 reads that carry data plus one final read.
            byte[] buf = new byte[16];
            while (-1 != (size = is.read(buf))) {
                fos.write(buf, 0, size);
            }
            fos.close();
            is.close();
            stream.conn.disconnect();
            Log.d("Hsu", "FileCallBack :"+url);
            Log.e("Hsu", "OkHttp onResponse :" + savefile.getAbsolutePath());
            Log.e("Hsu", "OkHttp onResponse :" + savefile.getName());
            // On success it clears the global downloading flag and drops the saved file's name
            // from the in-memory list and from the stored preferences; that name equals str_fileid
            // when the id holds no slash.
            Informations.downloading = false;
            Informations.DownloadFile_List.remove(savefile.getName());
            AppPreferences.getInstance(context).remove_DownloadFile_ID(savefile.getName());
            Log.e("Hsu", "DownloadFile_ListonResponse :" + Informations.DownloadFile_List);
            // Parsing a bare absolute path gives a URI with no scheme, and the view intent pairs
            // it with the video/mp4 type.
            Uri uri = Uri.parse(savefile.getAbsolutePath());
            Log.e("Hsu", "DownloadFile_ListonResponse :" + uri.toString());
            Log.e("Hsu", "DownloadFile_ListonResponse :" + url);

            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setDataAndType(uri, "video/mp4");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(notificationIntent);

            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationUtils notificationUtils = new NotificationUtils(context);

            notificationUtils.sendNotification(savefile.getName(),
                    "下載完成。",
                    pendingIntent);

            Log.e("HsuVD", "onResponse :" + Informations.downloading);
            Log.e("HsuVD", "onResponse :" + dirPath);
            Log.e("HsuVD", "onResponse :" + str_fileid);
        }
        // Runs on both paths, so the id leaves the list even when no stream was obtained.
        Informations.DownloadFile_List.remove(str_fileid);
        Looper.prepare();
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stream is final so this runnable can read it, and null here means the download
                // never started.
                if(stream == null){
                    Toast.makeText(context, "下載失敗，無法取得完整資料。", Toast.LENGTH_LONG).show();
                }
                // Both branches do the same reset: the download icon comes back and the text view
                // hides.
                try {
                    if(Img_Download!=null)
                        Img_Download.setVisibility(View.VISIBLE);
                    if(txt_Download!=null)
                        txt_Download.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    if(Img_Download!=null)
                        Img_Download.setVisibility(View.VISIBLE);
                    if(txt_Download!=null)
                        txt_Download.setVisibility(View.GONE);
                }
            }
        });
    }

}
