/*
 * Manages the client side of a P2P tunnel to one session and the local ports forwarded over it.
 * The constructor registers each remote port with local port -1 (unmapped). StartConnectHost then
 * runs a background task that resolves the rendezvous server and opens the client tunnel with a
 * timeout picked by the speed type. The task maps every remote port to a free local port and
 * reports the map to the ConnectResultListener on the main thread. The server ID returned by the
 * native layer is kept in clientP2PServerID, which StopPortMapping and StopConnect need, and
 * StopConnectHost(true) uses both to tear everything down. ReadJsonFile and WriteJsonFile read and
 * rewrite one setting in the app-private client.json.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PManager {
    private static final String TAG = "P2PManager";
    private static final boolean DEBUG = true;

    /**
     * Passed to setConfigType and used with the session ID to look managers up. TunnelAPIs maps
     * native types 1, 2 and 4 to this value.
     */
    public static final int P2PTYPE_SPEED_NORMAL = 7;
    /**
     * With this type the first connect uses the short 3000 timeout, and one retry at 6000 follows
     * a failure.
     */
    public static final int P2PTYPE_SPEED_HIGH = 8;  //Speedup
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT = 3000;

    /**
     * Static, so one counter is shared by every instance, and each getLocalPortCount call advances
     * it.
     */
    private static int mPortCount = 0;
    private static final int LOCALPORT_START = 10100;

    private final TunnelAPIs invoker = new TunnelAPIs();
    private Context mCtx;

    public static final String PREFIX_TAG = "pre";
    private String connTypeConfig = "";
    /**
     * Set by ReadJsonFile. WriteJsonFile needs text and connTypeConfig from an earlier successful
     * read.
     */
    private JSONObject jsonRoot = null;
    private String text = null;

    /**
     * Server ID taken from a successful connect response. Null means there is no client tunnel to
     * unmap or stop.
     */
    private String clientP2PServerID = null;

    private ConnectHostAsyncTask mConnectHostAsyncTask;
    private ConnectResultListener mConnectResultListener = null;
    public interface ConnectResultListener {
        void onConnectComplete(boolean result, HashMap<Integer, Integer> mPortMapList, int errorcode);
    }

    /**
     * Both setters write the same field, and StartConnectHost and StopConnectHost also overwrite
     * it.
     */
    public void setConnectListener(ConnectResultListener listener) {
        mConnectResultListener = listener;
    }

    public void setConnectResultListener(ConnectResultListener listener) {
        mConnectResultListener = listener;
    }

    public String PeerIP = null;
    public int peerRealType = -1;
    public String strSID = null;
    private String strRDZServer = null;
    private int intP2ptype = -1;
    public P2P_OnConnectionLostListener mP2P_OnConnectionLostListener = null;
    /**
     * Keys are remote ports and values are the mapped local port, or -1 while unmapped. This same
     * map object is handed to the listener.
     */
    private HashMap<Integer, Integer> mPortMapList = new HashMap<Integer, Integer>();

    /**
     * Returns the first non-loopback IPv4 address of the first interface that is up, in
     * enumeration order. Returns null when there is none or the interface list cannot be read.
     */
    public static synchronized String getActiveIpAddress() {
        try {

            if (NetworkInterface.getNetworkInterfaces() == null)
                return null;

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            // if it is IPv4 address
                            if (inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int getLocalPortCount() {
        // Cycles through 10100 to 40099. For example, a counter of 0 gives 10100, 29999 gives
        // 40099, and 30000 wraps back to 10100. Math.abs keeps the result in range if the counter
        // overflows to a negative value.
        int port = Math.abs(mPortCount % 30000) + LOCALPORT_START;
        mPortCount++;
        return port;
    }

    /**
     * Tries up to 100 consecutive local ports from nLocalPort and returns the first one the native
     * layer accepts, or 0 if all fail. For example, a start of 10100 tries 10100 through 10199.
     */
    private int StartPortMapping(String strP2PServerID, int nRemotePort, int nLocalPort) {
        if (invoker == null)
            return 0;

        for (int i = nLocalPort; i < nLocalPort + 100; i++) {
            int nErrorcode = invoker.addClientPortMapping(strP2PServerID, i, nRemotePort);
            if (nErrorcode != 0) {
                if (DEBUG) Log.v(TAG, "Port mapping error " + nErrorcode + "[" + i + "]");
            } else {
                if (DEBUG)
                    Log.v(TAG, "Port mapping success " + i + ">" + nRemotePort);
                return i;
            }
        }

        return 0;
    }

    /**
     * Removes one local port mapping on the current client tunnel. Returns false without a native
     * call when no tunnel ID is held.
     */
    private boolean StopPortMapping(int localPort) {
        if (invoker == null || clientP2PServerID == null)
            return false;

        boolean success = false;
        int errorCode = invoker.delClientPortMapping(clientP2PServerID, localPort);
        if (errorCode == 0) {
            if (DEBUG) Log.v(TAG, "StopPortMapping success " + clientP2PServerID + " " + localPort);
            success = true;
        } else {
            Log.v(TAG, "StopPortMapping failed with P2PServerID:" + clientP2PServerID + ", #errorCode:" + Integer.toString(errorCode));
        }
        return success;
    }

    /**
     * Closes the client tunnel named by clientP2PServerID. It does not clear the ID;
     * StopConnectHost does that.
     */
    private boolean StopConnect() {
        if (invoker == null || clientP2PServerID == null)
            return false;

        boolean bStatus = false;
        int errorCode = invoker.stopConnClient(clientP2PServerID);
        if (errorCode == 0) {
            if (DEBUG)
                Log.v(TAG, "StopConnect success " + clientP2PServerID + " " + intP2ptype);
            bStatus = true;
        } else {
            Log.v(TAG, "StopConnect fail. #errorCode: " + Integer.toString(errorCode));
        }
        return bStatus;
    }

    public interface P2P_OnConnectionLostListener {
        void onConnectionLost(String sid, int type);
    }

    public P2PManager(Context ctx, String strSID, int intP2ptype, String strRDZServer, List<Integer> portMapList, P2P_OnConnectionLostListener listener) {

        Log.v(TAG, "Create P2PManager: " + invoker.getM2MVersion() + ":" + strSID);


        mCtx = ctx;
        this.strSID = strSID;
        this.intP2ptype = intP2ptype;
        this.strRDZServer = strRDZServer;
        mPortMapList.clear();
        // Every requested remote port starts at -1, and duplicate ports in the list collapse into
        // one entry.
        for (Integer port : portMapList) {
            mPortMapList.put(port, -1);
        }
        mP2P_OnConnectionLostListener = listener;
    }

    /**
     * Reads client.json from app-private storage, joining lines without separators, and returns
     * the P2PConnectionTypeConfig string inside the P2PProxy object. Returns an empty string on
     * any read or JSON error.
     */
    public String ReadJsonFile() {
        String resultString = "";
        BufferedReader bufferedReader = null;
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            fileInputStream = mCtx.openFileInput("client.json");
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            String str = "";
            while ((str = bufferedReader.readLine()) != null) {
                stringBuilder.append(str);
                Log.e(TAG, "ReadJsonFile:" + str);
            }
            bufferedReader.close();
            inputStreamReader.close();
            fileInputStream.close();
            try {
                // Keeps the raw text and the found value so WriteJsonFile can later swap the value
                // in place.
                text = new String(stringBuilder);
                jsonRoot = new JSONObject(text);
                // P2PProxy is taken in its string form and parsed again as its own object.
                connTypeConfig = jsonRoot.get("P2PProxy").toString();
                JSONObject p2pProxy = new JSONObject(connTypeConfig);
                connTypeConfig = p2pProxy.getString("P2PConnectionTypeConfig");
                resultString = p2pProxy.getString("P2PConnectionTypeConfig");
                return resultString;
            } catch (JSONException e) {
                Log.e(TAG, "ErrorMsg JSON format error");
            }
        } catch (IOException ioExcep) {
            Log.e(TAG, "Read JSON FILE IOException:" + ioExcep.toString());
            return resultString;

        }
        return resultString;
    }

    public void WriteJsonFile(String str) {
        try {
            // Writes nothing unless an earlier ReadJsonFile found a nonempty value.
            if (text != null && connTypeConfig != null && !connTypeConfig.equals("")) {
                // String.replace swaps every occurrence of the old value anywhere in the cached
                // text, not only the one under P2PProxy.
                String newText = text.replace(connTypeConfig, str);
                Log.v(TAG, "WriteJsonFile " + newText);
                FileOutputStream fileOutputStream = mCtx.openFileOutput("client.json", Context.MODE_PRIVATE);
                fileOutputStream.write(newText.toString().getBytes());
                fileOutputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void StartConnectHost(ConnectResultListener listener) {
        mConnectResultListener = listener;
        // client.json is removed before every connect request, including one turned away below
        // because a task is already running.
        mCtx.deleteFile("client.json");

        // Only one connect task runs at a time, so a second call only swaps in the new listener.
        if (mConnectHostAsyncTask != null) {
            Log.v(TAG, "StartConnectHost already in progress: " + strSID);
            return;
        }
        mConnectHostAsyncTask = new ConnectHostAsyncTask(intP2ptype, strSID, strRDZServer);
        mConnectHostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * With bStopAll it deletes every mapped local port, marks all ports -1 and closes the client
     * tunnel. Without it no native call is made, but the tunnel ID is still forgotten, so later
     * StopPortMapping and StopConnect calls return false.
     */
    public void StopConnectHost(boolean bStopAll) {
        mConnectResultListener = null;

        if (invoker == null)
            return;

        Log.v(TAG, "StopConnectHost: " + bStopAll);
        if (strSID != null && bStopAll) {
            Iterator it = mPortMapList.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry<Integer, Integer>) it.next();
                int remotePort = (int) pair.getKey();
                int localPort = (int) pair.getValue();
                // Ports still at -1 were never mapped, so no delete is attempted for them.
                if (localPort > 0) {
                    StopPortMapping(localPort);
                }
                pair.setValue(-1);
            }
            StopConnect();
        }

        clientP2PServerID = null;
    }

    /**
     * True only when every remote port has a positive local port. An empty map yields true.
     */
    public boolean isPortMapped() {
        Iterator it = mPortMapList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry<Integer, Integer>) it.next();
            int remotePort = (int) pair.getKey();
            int localPort = (int) pair.getValue();
            if (localPort <= 0)
                return false;
        }
        return true;
    }

    /**
     * Marks every port unmapped in memory only; no native mapping is deleted.
     */
    public void resetPort() {
        Iterator it = mPortMapList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry<Integer, Integer>) it.next();
            int remotePort = (int) pair.getKey();
            int localPort = (int) pair.getValue();
            pair.setValue(-1);
        }
    }

    /**
     * Returns the mapped local port, or -1 both while unmapped and for a port that was never
     * registered.
     */
    public int getLocalPort(int remotePort) {
        Integer port = mPortMapList.get(remotePort);
        if (port == null)
            return -1;
        return port;
    }

    public int getCurrentP2PType() {
        return this.intP2ptype;
    }

    private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        private int errorcode = -1;
        private long dtMili;
        private boolean mCanceled = false;

        /**
         * Writes its arguments back into the outer fields, and doInBackground reads intP2ptype,
         * strSID and strRDZServer from the manager.
         */
        public ConnectHostAsyncTask(int p2ptype, String strSID, String strRDZServer) {
            intP2ptype = p2ptype;
            P2PManager.this.strSID = strSID;
            P2PManager.this.strRDZServer = strRDZServer;
            Log.v(TAG, "ConnectHostAsyncTask " + P2PManager.this.strSID + " " + P2PManager.this.strRDZServer);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Log.v(TAG, "doConnectToHost ");
            if (invoker == null)
                return false;

            int timeout = DEFAULT_CONNECTION_TIMEOUT;
            // The high-speed type gets config type 8 and a 3000 timeout; every other type gets
            // config type 7 and 10000.
            if (intP2ptype == P2PTYPE_SPEED_HIGH) {
                Log.v(TAG, "startConnClient speedup...");
                invoker.setConfigType(P2PTYPE_SPEED_HIGH);
                timeout = DEFAULT_CONNECTION_TIMEOUT_SHORT;
            } else {
                invoker.setConfigType(P2PTYPE_SPEED_NORMAL);
                timeout = DEFAULT_CONNECTION_TIMEOUT;
            }

            Log.v(TAG, "#####startConnClient " + P2PManager.this.strSID + " " + intP2ptype + " " + timeout + " " + P2PManager.this.strRDZServer);
            String response = "0,";
            String rdzip = P2PManager.this.strRDZServer;
            try {
                // Resolves the rendezvous host name to an IP first. On failure the original name
                // is passed through unchanged.
                rdzip = InetAddress.getByName(strRDZServer).getHostAddress();
                Log.v(TAG, "RDZ IP " + rdzip);
            } catch (UnknownHostException e) {
                Log.v(TAG, e.toString());
            }
            response = P2PManager.this.invoker.startConnClient(timeout, P2PManager.this.strSID, rdzip);

            // A cancel seen after the blocking connect returns tears down whatever the native call
            // set up.
            if (mCanceled) {
                StopConnectHost(true);
                return false;
            }

            // The response has the form errorcode,P2PServerID. For example, "0,abc" gives code 0
            // and server ID abc.
            String strParms[] = response.split(",");
            int errorCode = Integer.parseInt(strParms[0]);
            // Only the high-speed type retries, with a 6000 timeout; the normal type fails on its
            // first error.
            if (errorCode != 0 && intP2ptype == P2PTYPE_SPEED_HIGH) {
                Log.v(TAG, "#####RetryConnClient " + P2PManager.this.strSID + " " + intP2ptype + " 6000 " + rdzip);
                response = P2PManager.this.invoker.startConnClient(6000, P2PManager.this.strSID, rdzip);
                strParms = response.split(",");
                errorCode = Integer.parseInt(strParms[0]);
            }

            Boolean mStatus = false;
            if (errorCode == 0) {
                // response is "errorcode,P2PServerID"
                clientP2PServerID = strParms[1];
                // The peer's connection type and address are read once the tunnel is up and
                // exposed through the public fields.
                peerRealType = invoker.GetClientTunnelConnType(clientP2PServerID);
                Log.v(TAG, "ConnectHostAsyncTask success. Nat type:" + Integer.toString(peerRealType) + " " + clientP2PServerID);

                PeerIP = invoker.GetClientTunnelPeerAddress(clientP2PServerID);
                Iterator it = mPortMapList.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry<Integer, Integer>) it.next();
                    int remotePort = (int) pair.getKey();
                    // Each remote port starts from a fresh value of the shared counter, and
                    // StartPortMapping may then move up to 99 ports past it.
                    int nLocalPort = getLocalPortCount();
                    nLocalPort = StartPortMapping(clientP2PServerID, remotePort, nLocalPort);
                    // One failed mapping aborts the whole connect: ports already mapped are
                    // deleted and the tunnel is closed.
                    if (nLocalPort > 0) {
                        pair.setValue(nLocalPort);
                    } else {
                        ConnectResultListener listener = mConnectResultListener; // the caller still hears of the failure
                        // StopConnectHost clears the listener, so it is saved before the call and
                        // restored after. onPostExecute then reports false with errorcode still at
                        // its initial -1.
                        StopConnectHost(true);
                        mConnectResultListener = listener;
                        return false;
                    }
                }

                this.errorcode = 0;
                mStatus = true;
            } else {
                this.errorcode = errorCode;
                Log.v(TAG, "ConnectHostAsyncTask fail. #errorCode: " + errorCode);
            }
            return mStatus;
        }

        @Override
        protected void onCancelled() {
            if (DEBUG) Log.v(TAG, "User canceled.");
            // Marks the task so onPostExecute skips the callback, and so doInBackground stops the
            // tunnel if it checks after this point.
            mCanceled = true;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean bResult) {
            if (mCanceled)
                return;

            if (DEBUG)
                Log.v(TAG, "Take " + (System.currentTimeMillis() - dtMili) + " to connect host.");

            if (mConnectResultListener != null) {
                // On success the error code sent is forced to 0. The map passed is the live field,
                // which StopConnectHost or resetPort can change later.
                mConnectResultListener.onConnectComplete(bResult, mPortMapList, (bResult ? 0 : errorcode));
            }
            // Cleared only after a delivered result, which is what lets a later StartConnectHost
            // start a new task.
            mConnectHostAsyncTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start time for the connect duration logged in onPostExecute.
            dtMili = System.currentTimeMillis();
        }
    }
}
