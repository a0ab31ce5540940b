/*
 * Sets up a peer-to-peer tunnel through TunnelAPIs and maps each requested remote port to a local
 * port. StartConnectHost launches ConnectHostAsyncTask, which resolves the rendezvous server,
 * starts the client connection, keeps the returned session id in clientP2PServerID and fills
 * mPortMapList with local ports before reporting to the ConnectResultListener. StopConnectHost
 * undoes the mappings and the connection and needs clientP2PServerID still set to do so.
 * ReadJsonFile and WriteJsonFile share the text and connTypeConfig fields, so a read must come
 * before a write.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.m2m.TunnelAPIs;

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

    private static final String TAG = "P2P_Manager";
    public static final String PREFIX_TAG = "pre";
    private final TunnelAPIs invoker = new TunnelAPIs();
    private Context mCtx;
    private String connTypeConfig = "";
    private JSONObject jsonRoot = null;
    String jsonFile;
    private String text = null;

    /**
     * Session id from a successful startConnClient; while it is null, StopPortMapping and
     * StopConnect do nothing.
     */
    private String clientP2PServerID = null;
    private ConnectResultListener mConnectResultListener = null;
    /**
     * This and peerRealType stay null and -1 until a connect succeeds, and StopConnectHost does
     * not clear them.
     */
    public String PeerIP = null;
    public int peerRealType = -1;
    private ConnectHostAsyncTask mConnectHostAsyncTask;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT = 3000;
    public static final int P2PTYPE_SPEED_NORMAL = 7;
    public static final int P2PTYPE_SPEED_HIGH = 8;
    private static final boolean DEBUG = true;

    private static final int LOCALPORT_START = 10100;
    private static int mPortCount = 0;

    public String strSID = null;
    private String strRDZServer = null;
    private int intP2ptype = -1;
    public P2P_OnConnectionLostListener mP2P_OnConnectionLostListener = null;


    /**
     * Keys are the requested remote ports; each value is the local port mapped to it, or -1 while
     * unmapped.
     */
    private HashMap< Integer, Integer > mPortMapList = new HashMap<Integer, Integer>();
    /**
     * portmap must not be null; duplicate ports collapse into one key, and every entry starts at
     * -1.
     */
    public P2PManager(Context ctx, String id, int type, String rdzserver, List< Integer> portmap, P2P_OnConnectionLostListener l_ConnectionLost){

        Log.v("DevP2PManager", "Create P2PManager: " +invoker.getM2MVersion() + ":" + id + " " + rdzserver);
        mCtx = ctx;
        strSID = id;
        intP2ptype = type;
        strRDZServer = rdzserver;
        mPortMapList.clear();
        for ( Integer port : portmap)
        {
            mPortMapList.put( port , -1);
        }
        mP2P_OnConnectionLostListener = l_ConnectionLost;

    }

    /**
     * Only forgets the local ports; unlike StopConnectHost(true) it asks the tunnel to remove
     * nothing.
     */
    public void resetPort()
    {
        Log.d("DevP2PManager", "resetPort");
        Iterator<Map.Entry<Integer, Integer>> entries = mPortMapList.entrySet().iterator();
        while (entries.hasNext())
        {
            HashMap.Entry<Integer, Integer> thisEntry = entries.next();

            Log.d("DevP2PManager", "resetPort : " + thisEntry.getKey() + " / " + thisEntry.getValue());
            thisEntry.setValue(-1);
        }
    }
    /**
     * True only when every value is above zero; an empty map also gives true.
     */
    public boolean isPortMapped()
    {
        Iterator<Map.Entry<Integer, Integer>> entries = mPortMapList.entrySet().iterator();
        while (entries.hasNext())
        {
            HashMap.Entry<Integer, Integer> thisEntry = entries.next();

            if (thisEntry.getValue() <= 0)
                return false;
        }
        return true;
    }

    /**
     * Returns -1 both for a port that was never requested and for one not yet mapped.
     */
    public int getLocalPort(int port)
    {
        Integer l_port = mPortMapList.get(port);

        Log.d("DevP2PManager", "getPort : " + port + " / " + l_port);

        return l_port == null ? -1 : l_port;
    }
    public void setConnectResultListener(ConnectResultListener lis)
    {
        mConnectResultListener = lis;
    }

    public void setConnectListener(ConnectResultListener lis)
    {
        mConnectResultListener = lis;
    }

    /**
     * The listener is replaced before the in-progress check, so a second call while a task runs
     * redirects that task's report to the new listener. jsonFile is logged and then cleared on
     * each call.
     */
    public void StartConnectHost(ConnectResultListener lis)
    {
        mConnectResultListener = lis;
        if( jsonFile != null)
            Log.d("DevJson", "Json: " +  jsonFile);

        jsonFile = null;

        if ( mConnectHostAsyncTask != null )
        {
            Log.v("DevP2PManager", "StartConnectHost already in progress: " + strSID);
            return;
        }

        mConnectHostAsyncTask = new ConnectHostAsyncTask( intP2ptype , strSID, strRDZServer);
        mConnectHostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

    }
    /**
     * With bStopAll false only the listener and session id are dropped, leaving the tunnel's
     * mappings and connection in place.
     */
    public void StopConnectHost(boolean bStopAll)
    {
        mConnectResultListener = null;

        if ( invoker == null)
            return;

        Log.v("DevP2P_Manager", "StopConnectHost: "+bStopAll );

        if ( strSID != null)
        {
            if ( bStopAll == true ) {
                // Mappings and the connection are removed before clientP2PServerID is cleared
                // below, since StopPortMapping and StopConnect need it.
                Iterator<Map.Entry<Integer, Integer>> entries = mPortMapList.entrySet().iterator();
                while (entries.hasNext()) {
                    HashMap.Entry<Integer, Integer> thisEntry = entries.next();

                    int port = thisEntry.getKey();
                    int allocport = thisEntry.getValue();
                    if(allocport > 0)
                        StopPortMapping(allocport);
                    thisEntry.setValue(-1);
                }
                StopConnect();
            }

        }

        clientP2PServerID = null;
    }

    /**
     * Tries local ports from start to start+99 in turn and keeps the first one the tunnel accepts;
     * for start 10100 it tries 10100 to 10199. Returns 0 when all hundred fail, which the caller
     * treats as failure.
     */
    private int StartPortMapping( String p2pid, int rPort, int start)
    {
        if ( invoker == null)
            return 0;

        int min = start;
        int max = start + 100;
        int port = 0;
        int retcode = 0;
        Log.v("DevP2P_Manager", "Port mapping start " + start + " " + rPort + " " + p2pid);
        for ( int i = min; i < max; i++)
        {
             retcode = invoker.addClientPortMapping(p2pid, i, rPort);
            if (retcode == 0) {
                port = i;
                Log.v("DevP2P_Manager", "Port mapping success " + port + ">" + rPort);
                break;
            }
                Log.v("DevP2P_Manager", "Port mapping error " + retcode + "[" + i + "]");
        }
        return port;
    }

    private boolean StopPortMapping( int p2pport)
    {
        if ( invoker == null)
            return false;

        boolean bret = false;
        if ( clientP2PServerID != null )
        {
            int retcode = invoker.delClientPortMapping( clientP2PServerID, p2pport);
            if (retcode == 0) {
                Log.v("DevP2P_Manager", "StopPortMapping success " + clientP2PServerID + " " + p2pport);
                bret = true;
            }
            else {
                Log.v("DevP2P_Manager", "StopPortMapping failed with P2PServerID:" + clientP2PServerID + ", #errorCode:" + Integer.toString(retcode));
            }
        }
        return bret;
    }

    private boolean StopConnect()
    {
        if ( invoker == null)
            return false;

        boolean bret = false;
        if ( clientP2PServerID != null )
        {
        	int retcode = invoker.stopConnClient(clientP2PServerID);
            if (retcode == 0) {
            	bret = true;
                Log.v("DevP2P_Manager", "StopConnect success " + clientP2PServerID + " " + intP2ptype);
            }
            else {
                Log.v("DevP2P_Manager", "StopConnect fail. #errorCode: " + Integer.toString(retcode));
            }
        }
        return bret;
    }

    /**
     * Gives 10100 plus the call count modulo 30000, so the first call gives 10100, the next 10101,
     * and the 30001st wraps back to 10100; Math.abs keeps the result in range once the counter
     * overflows to negative.
     */
    public static int getLocalPortCount()
    {
        int idx = Math.abs(mPortCount % 30000) + LOCALPORT_START;
        mPortCount++;
        return idx;
    }

    private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        private int errorcode = -1;
        private long dtMili;
        /**
         * Set from onCancelled and read by doInBackground after the blocking connect, so a cancel
         * during the connect tears the session down; onPostExecute reports only while it is false.
         */
        private boolean mCanceled = false;

        /**
         * Writes its arguments back into the outer manager's fields, which doInBackground then
         * reads.
         */
        public ConnectHostAsyncTask(int p2ptype, String id, String rdzserver) {
            intP2ptype = p2ptype;
            strSID = id;
            strRDZServer = rdzserver;
            Log.v("DevP2P_Manager", "ConnectHostAsyncTask " + strSID + " " + strRDZServer);

        }

        @Override
        protected void onCancelled() {
            Log.v("DevP2P_Manager", "User canceled.");
            mCanceled = true;
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dtMili = System.currentTimeMillis();

        }
        @Override
        protected void onPostExecute(Boolean success) {
            if ( mCanceled == false )
            {
                Log.v("DevP2PManager", "Take " + (System.currentTimeMillis()-dtMili) + " to connect host.");

                // The code sent is 0 on success; on failure it is the connect code, or -1 when the
                // connect worked but a port mapping failed, since errorcode is set only in the
                // connect-failure branch.
                if ( mConnectResultListener != null)
                    mConnectResultListener.onConnectComplete( success , mPortMapList, success ? 0 : errorcode);

                // Clearing the task lets the next StartConnectHost start a new one.
                mConnectHostAsyncTask = null;
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Log.v("DevP2PManager", "doConnectToHost ");

            if ( invoker == null)
                return Boolean.FALSE;

            boolean bResult = false;
            int timeout = DEFAULT_CONNECTION_TIMEOUT;

            // The high-speed type first tries with a 3000 ms timeout and, if that fails, once more
            // with 6000 ms below; other types get a single 10000 ms try.
            if ( intP2ptype == P2PTYPE_SPEED_HIGH )
            {
                Log.v("DevP2PManager", "startConnClient speedup...");
                invoker.setConfigType(P2PTYPE_SPEED_HIGH);
                timeout = DEFAULT_CONNECTION_TIMEOUT_SHORT;
            }
            else
            {
                invoker.setConfigType(P2PTYPE_SPEED_NORMAL);
            }

            Log.v("DevP2PManager", "#####startConnClient " + strSID + " " + intP2ptype  + " " + timeout  + " " + strRDZServer);

            // Resolves the rendezvous host to an address string; if the lookup fails the name is
            // passed on unchanged.
            String strRDZServerIP = strRDZServer;
            try {
                InetAddress i = InetAddress.getByName( strRDZServerIP);
                strRDZServerIP = i.getHostAddress();
                Log.v("DevP2PManager", "RDZ IP " + strRDZServerIP);
            } catch (UnknownHostException e) {
                Log.v("DevP2PManager", e.toString());
            }


            String strConnResult = invoker.startConnClient(timeout, strSID, strRDZServerIP);

            // A cancel during the blocking connect tears down whatever was set up, and
            // StopConnectHost also drops the listener.
            if ( mCanceled ) {
                StopConnectHost(true);
                return bResult;
            }
            // The reply is comma-separated: the first field is the result code, 0 on success, and
            // the second is the session id stored below.
            String[] lSessionID = strConnResult.split(",");
            int retcode = Integer.parseInt( lSessionID[0] );

            if ( retcode != 0 && intP2ptype == P2PTYPE_SPEED_HIGH )
            {
                Log.v("DevP2PManager", "#####RetryConnClient " + strSID + " " + intP2ptype  + " " + (6000)  + " " + strRDZServerIP);

                lSessionID = invoker.startConnClient(6000, strSID , strRDZServerIP).split(",");
                retcode = Integer.parseInt( lSessionID[0] );
            }

            if ( retcode == 0 ) {
                clientP2PServerID = lSessionID[1];
                peerRealType = invoker.GetClientTunnelConnType(clientP2PServerID );
                Log.v("DevP2PManager", "ConnectHostAsyncTask success. Nat type:" + Integer.toString(peerRealType) + " " + clientP2PServerID);
                PeerIP = invoker.GetClientTunnelPeerAddress(clientP2PServerID );

                bResult = true;

                // Maps each requested remote port in turn and writes its local port back into the
                // entry; setValue changes no map structure, so the iterator stays valid.
                Iterator<Map.Entry<Integer, Integer>> entries = mPortMapList.entrySet().iterator();
                while (entries.hasNext())
                {
                    HashMap.Entry<Integer, Integer> thisEntry = entries.next();

                    int port = thisEntry.getKey();

                    // local start ports come from the m2m library's own counter
                    port = StartPortMapping(clientP2PServerID,port , com.zenvivio.m2m.P2PManager.getLocalPortCount());
                    // On the first failure StopConnectHost(true) removes the mappings already made
                    // and resets every entry to -1 before the loop stops.
                    if ( port <= 0 ) {
                        bResult = false;
                        ConnectResultListener listener = mConnectResultListener; // the caller still hears of the failure
                        StopConnectHost(true);
                        mConnectResultListener = listener;
                        break;
                    }
                    thisEntry.setValue(port);
                } // Loop end
            }
            else
            {
                errorcode =  retcode;
                Log.v("DevP2PManager", "ConnectHostAsyncTask fail. #errorCode: " + retcode);
            }

            return Boolean.valueOf(bResult);
        }
    }

    public interface P2P_OnConnectionLostListener
    {
        public void onConnectionLost(String  id , int code );
    }
    public interface ConnectResultListener
    {
        public void onConnectComplete(boolean bResult, HashMap<Integer, Integer> lPort  , int code );
    }

    /**
     * Parses jsonFile, reads the P2PProxy entry and returns its P2PConnectionTypeConfig string, or
     * an empty string on any failure, including a null jsonFile. It keeps the raw text and the
     * config value in fields for WriteJsonFile.
     */
    public String ReadJsonFile(){
    	try{
    		try{
    			Log.d("DevJson", "Json: " +  jsonFile);
                text = new String(jsonFile);
                jsonRoot = new JSONObject(text);
				connTypeConfig = jsonRoot.get("P2PProxy").toString();

                String p2pConnTypeConfig=null;

                JSONObject p2pProxy = new JSONObject(connTypeConfig);
                if(p2pProxy !=  null){
                    p2pConnTypeConfig=p2pProxy.getString("P2PConnectionTypeConfig");
                }

                connTypeConfig=p2pProxy.getString("P2PConnectionTypeConfig");

                if(p2pConnTypeConfig !=  null){
                    return p2pConnTypeConfig;
                }
                else
                {
                    return "";
                }

			}catch (JSONException e) {
				Log.e("DevP2P_Manager" , "ErrorMsg JSON format error");
				return "";
			}
    	}
        catch (Exception e) {
           Log.e("DevP2P_Manager" , "Read FILE Exception:" + e.toString());
            return "";
        }
    }

    /**
     * Does nothing until ReadJsonFile has stored text and a non-empty config value; it then
     * replaces that value in the stored text with the new one and keeps the result in jsonFile,
     * which the next StartConnectHost clears.
     */
    public void WriteJsonFile(String p2pConnTypeConfig){
        if(null != text){
            if(connTypeConfig != null && !connTypeConfig.equals(""))
            {
                String newText= text.replace(connTypeConfig, p2pConnTypeConfig);
                Log.v("DevP2P_Manager", "WriteJsonFile " + newText);
                jsonFile = newText;
                Log.d("DevJson", "Json: " +  jsonFile);
            }
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of the first up interface in enumeration order,
     * or null when there is none or the interfaces cannot be listed.
     */
    public static synchronized String getActiveIpAddress() {
        try {
            if (NetworkInterface.getNetworkInterfaces() == null)
                return null;

            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                if ( intf.isUp()  == false )
                {
                    continue;
                }

                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address)
                            return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public int getCurrentP2PType()
    {
        return intP2ptype;
    }


}
