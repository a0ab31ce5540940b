package com.selvetix.vsviewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hs.kbro.kbrohs.CrashHandler;
import com.hs.kbro.kbrohs.CustomProgressDialog;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.header.KbroTitle;
import com.hs.kbro.player.KbroProgessDialogInterface;

// 所有畫面的基底: 讀取中視窗、帶參數開畫面、提示訊息
public class KbroActivity extends AppCompatActivity implements KbroProgessDialogInterface {
    public static long lastCreate;
    private CustomProgressDialog progressDialog;
    private Bundle extras = new Bundle();
    private boolean cleanPushType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static, so it holds the time of the latest onCreate of any screen.
        lastCreate = System.currentTimeMillis();
        CrashHandler.getInstance().initCrashHandler(this, returnToLogin());
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, so a showing dialog is not leaked.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    // 當機時是否回到登入頁
    public boolean returnToLogin() {
        return false;
    }

    public void setCleanPushType(boolean clean) {
        cleanPushType = clean;
    }

    public KbroTitle getKbroTitle() {
        return (KbroTitle) findViewById(R.id.kbro_title);
    }

    public void showProgressDialog() {
        // Callable from any thread. The check and the creation both run on the UI thread, so two
        // calls cannot make two dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isProgressDialogShowing()) return;
                progressDialog = CustomProgressDialog.createCustomDialog(KbroActivity.this);
                progressDialog.show();
            }
        });
    }

    public void closeProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Harmless when nothing is showing. Clearing the field lets showProgressDialog
                // create a fresh dialog.
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }

    public boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void putExtra(String key, String value) {
        extras.putString(key, value);
    }

    public void putExtra(String key, int value) {
        extras.putInt(key, value);
    }

    // 整包參數併入下一個畫面的 extras
    public void putExtra(String key, Bundle value) {
        // key is ignored: every entry of value is merged at top level and replaces the same keys.
        extras.putAll(value);
    }

    public void startKbroActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.putExtras(extras);
        // Extras are used once; a new Bundle keeps them from reaching the next screen started.
        extras = new Bundle();
        startActivity(intent);
    }

    public void startKbroActivity(Class<?> cls, boolean finish) {
        startKbroActivity(cls);
        if (finish) finish();
    }

    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(KbroActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void openDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tool.OneChose(KbroActivity.this, msg);
            }
        });
    }

    @Override
    public void openDialog(final String msg, final View.OnClickListener retry, final View.OnClickListener cancel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tool.TwoChose(KbroActivity.this, msg, retry, cancel);
            }
        });
    }

    // 在畫面執行緒顯示訊息視窗; 建立後即排入顯示 (二選一等 done(), 好先設 okText), done() 可重複呼叫
    public class ToolDialogRunner implements Runnable {
        private final String msg;
        private final View.OnClickListener ok;
        private final int type;
        private String okText;
        private boolean shown;

        public ToolDialogRunner(String msg) {
            this(msg, null, 0);
        }

        // 二選一
        public ToolDialogRunner(String msg, View.OnClickListener ok) {
            this(msg, ok, 2);
        }

        // 更新提示
        public ToolDialogRunner(View.OnClickListener ok, String msg) {
            this(msg, ok, 1);
        }

        public ToolDialogRunner(String msg, View.OnClickListener ok, int type) {
            this.msg = msg;
            this.ok = ok;
            this.type = type;
            // Types 0 and 1 post themselves to the main thread at once. Type 2 waits for done(),
            // so okText can be set before it shows.
            if (type != 2) new Handler(Looper.getMainLooper()).post(this);
        }

        public ToolDialogRunner okText(String text) {
            okText = text;
            return this;
        }

        public void done() {
            runOnUiThread(this);
        }

        @Override
        public synchronized void run() {
            // run() is synchronized and guarded by shown, so the post and any number of done()
            // calls show the dialog only once.
            if (shown) return;
            shown = true;
            // A no-op listener stands in wherever no listener was given.
            View.OnClickListener none = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };
            // Type 2 passes null as the cancel text. Type 1 labels its buttons Update and SKIP.
            if (type == 2)
                Tool.TwoChose(KbroActivity.this, msg, okText, null, ok, none);
            else if (type == 1)
                Tool.TwoChose(KbroActivity.this, msg, getString(R.string.Update), getString(R.string.SKIP), ok, none);
            else
                Tool.OneChose(KbroActivity.this, msg, ok == null ? none : ok);
        }
    }
}
