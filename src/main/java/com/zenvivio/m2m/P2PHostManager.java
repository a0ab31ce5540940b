/*
 * Runs the host side of a P2P tunnel for one session ID. StartConnectHost starts a background task
 * that asks the native tunnel layer to host against the rendezvous server, retries once with a
 * shorter timeout, and hands the error code to the listener on the main thread. The public
 * listener field is also read by the shared callback in TunnelAPIs, which finds this manager by
 * session ID to pass on incoming clients and messages. StopConnectHost drops the listener and
 * stops the native host.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

public class P2PHostManager {
    private static final String TAG = "P2PHostManager";
    private static final boolean DEBUG = true;
    private final TunnelAPIs invoker = new TunnelAPIs();
    private Context mCtx;
    private P2PHostConnectAsyncTask mConnectHostAsyncTask;
    public String strSID = null;
    private String strRDZServer = null;
    /**
     * Public because the static callbacks in TunnelAPIs read it for incoming-client and message
     * events; when it is null, connect results and those events are dropped.
     */
    public ZenvivioP2PManager.P2PHost_OnEventListener mConnectResultListener = null;

    public P2PHostManager(Context ctx, String strSID, String strRDZServer) {
        Log.v(TAG, "Create P2PHostManager: " + invoker.getM2MVersion() + ":" + strSID);
        mCtx = ctx;
        this.strSID = strSID;
        this.strRDZServer = strRDZServer;
    }

    public void StartConnectHost(ZenvivioP2PManager.P2PHost_OnEventListener listener) {
        // The listener is replaced even when a task is already running, so that task's result goes
        // to the newest listener.
        mConnectResultListener = listener;
        if (mConnectHostAsyncTask != null) {
            Log.v(TAG, "StartConnectHost already in progress: " + strSID);
            return;
        }
        mConnectHostAsyncTask = new P2PHostConnectAsyncTask();
        // THREAD_POOL_EXECUTOR lets this blocking connect run in parallel with other tasks instead
        // of waiting behind them on the serial default executor.
        mConnectHostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void StopConnectHost() {
        // Cleared first so a task still in flight finishes without calling back.
        mConnectResultListener = null;

        if (invoker == null)
            return;

        int errorCode = invoker.stopConnHost(strSID);
        Log.v(TAG, "StopConnectHost: " + errorCode);
    }

    private class P2PHostConnectAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        private int errorcode = -1;
        private long dtMili;
        private boolean mCanceled = false;

        public P2PHostConnectAsyncTask() {
            Log.v(TAG, "ConnectHostAsyncTask " + strSID + " " + strRDZServer);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Log.v(TAG, "doConnectToHost ");
            if (invoker == null)
                return false;

            Log.v(TAG, "#####startConnClient " + strSID + "  10000 " + strRDZServer);
            // The first attempt uses a 10000 timeout, and a nonzero return is the native error
            // code.
            int errorCode = P2PHostManager.this.invoker.startConnHost(10000, strSID, strRDZServer);
            if (mCanceled) {
                P2PHostManager.this.invoker.stopConnHost(strSID);
                return false;
            }
            if (errorCode != 0) {

                Log.v(TAG, "#####RetryHost " + strSID + "  6000 " + strRDZServer);
                // One retry with 6000 follows a failure. Its code replaces the first, so errorcode
                // reports only the retry's result.
                errorCode = P2PHostManager.this.invoker.startConnHost(6000, strSID, strRDZServer);
            }

            Boolean mStatus = false;
            if (errorCode == 0) {
                Log.v(TAG, "ConnectHostAsyncTask success. " + strSID);
                mStatus = true;
                this.errorcode = 0;
            } else {
                this.errorcode = errorCode;
                Log.v(TAG, "ConnectHostAsyncTask fail. #errorCode: " + errorCode);
            }
            return mStatus;
        }

        @Override
        protected void onCancelled() {
            if (DEBUG) Log.v(TAG, "User canceled.");
            mCanceled = true;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean bResult) {
            if (mCanceled)
                return;

            if (DEBUG) Log.v(TAG, "Take " + (System.currentTimeMillis() - dtMili) + " to init host.");

            if (mConnectResultListener != null) {
                mConnectResultListener.onConnect(this.errorcode);
            }
            // Cleared only after a non-cancelled run delivers its result, which is what lets a
            // later StartConnectHost start a new task.
            mConnectHostAsyncTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dtMili = System.currentTimeMillis();
        }
    }

}
