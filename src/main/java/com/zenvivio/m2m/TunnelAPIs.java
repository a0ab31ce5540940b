/*
 * Java binding to the native orbwebm2m library, whose methods start and stop host and client
 * tunnels, add and remove port mappings and query a client tunnel's peer. Three public callback
 * methods receive tunnel events. The host one first records connection state on the instance, and
 * all three forward to one static listener shared by every instance. That listener takes the
 * session ID from the given ID, finds the matching P2PHostManager or P2PManager through the
 * ZenvivioP2PManager singleton, and passes the event to that manager's listener.
 */
package com.zenvivio.m2m;

import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

import org.json.JSONObject;

public class TunnelAPIs {
    private static final String TAG = "TunnelAPIs";
    private static final boolean DEBUG = true;

    static {
        // Runs once when the class is initialised, so the library is loaded before any native
        // method on any instance can be called.
        System.loadLibrary("orbwebm2m");
    }

    /**
     * Set by hostConnectionCB: status 0, plus the server ID and peer address of the last host
     * connection. The status stays -1 until then.
     */
    public int m_ntunnelStatus = -1;
    public String m_strP2PServerID = null;
    public String m_strPeerAddress = null;

    /**
     * P2PManager passes as the first argument the server ID it got from startConnClient.
     */
    public native int addClientPortMapping(String strP2PClientXferData, int localPort, int remotePort);


    public native int addHostPortMapping(String strServerID, String dnsName, int dPort, int sPort);

    public native String getM2MVersion();

    public native String GetClientTunnelPeerAddress(String strP2PClientXferData);

    public native int GetClientTunnelConnType(String strP2PClientXferData);

    public native int delClientPortMapping(String strP2PClientXferData, int localPort);

    public native int delHostPortMapping(String strP2PClientXferData, String dnsName, int sPort);

    public native int setConfigType(int ntype);

    public native int init(String strConfig);

    public native int setConfigPath(String strConfig);

    public native int startConnHost(int ntimeout, String strServerID, String strRDZ);

    public native int stopConnHost(String strServerID);

    public native int stopConnClient(String strServerID);

    /**
     * Returns "errorcode,P2PServerID", which P2PManager splits on the comma.
     */
    public native String startConnClient(int ntimeout, String strSessionID, String strRDZ);

    public void clientDisConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType) {
        // The static listener is read into a local before the null check.
        final ConnectCBListener listener = mConnectCBListener;

        Log.v(TAG, "clientDisConnectionCB " + strPeerAddress + " " + listener);

        if (listener != null) {
            listener.clientDisConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nP2PType) ;
        }
    }

    public void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType) {
        Log.v(TAG, "hostConnectionCB " + strPeerAddress);
        final ConnectCBListener listener = mConnectCBListener;

        // State is stored on this instance before forwarding, so it is set even when no listener
        // exists.
        m_ntunnelStatus = 0;
        m_strP2PServerID = strP2PServerID;
        m_strPeerAddress = strPeerAddress;

        if (listener != null) {
            listener.hostConnectionCB(strP2PClientID, strP2PServerID, strPeerAddress, nP2PType) ;
        }
    }

    public void notifyMsgCB(String msg) {
        Log.v(TAG, "notifyMsgCB " + msg);
        final ConnectCBListener listener = mConnectCBListener;
        if (listener != null) {
            listener.notifyMsgCB(msg);
        }
    }

    public static interface ConnectCBListener {
        public void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType);
        public void clientDisConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType);
        public void notifyMsgCB(String msg);
    }

    private static final ConnectCBListener mConnectCBListener = new ConnectCBListener() {
        @Override
        public void hostConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType) {
            if (DEBUG)
                Log.v(TAG, "hostConnectionCB: strP2PClientID "+ strP2PClientID);
            if (DEBUG)
                Log.v(TAG, "hostConnectionCB: strP2PServerID "+ strP2PServerID);
            if (DEBUG)
                Log.v(TAG, "hostConnectionCB: strPeerAddress "+ strPeerAddress);
            if (DEBUG)
                Log.v(TAG, "hostConnectionCB: nP2PType "+ nP2PType);
            String sSession = null;
            // The session is the part of the client ID before the first underscore. For example,
            // "S1_7" gives "S1", and an ID without underscores is used whole.
            String strParms[] = strP2PClientID.split("_");
            if(strParms != null)
                sSession = strParms[0];
            else
                sSession = "N/A";

            ZenvivioP2PManager mgr = ZenvivioP2PManager.getInstance();

            P2PHostManager p2p = null;
            p2p = mgr.getP2PHostManager(sSession);

            if (p2p != null) {
                if (p2p.mConnectResultListener != null) {
                    // Only a host manager that exists and has a listener hears of the incoming
                    // client; otherwise the event stops here.
                    p2p.mConnectResultListener.onClientInComing(nP2PType, strPeerAddress, strP2PClientID);
                }
            }
        }

        @Override
        public void clientDisConnectionCB(String strP2PClientID, String strP2PServerID, String strPeerAddress, int nP2PType) {
            Log.v(TAG, "clientDisConnectionCB: mConnectCBListener " + String.valueOf(TunnelAPIs.mConnectCBListener));
            String sSession = null;
            int nTunnelType = 0;
            String strParms[] = strP2PServerID.split("_");
            if(strParms != null)
                sSession = strParms[0];
            else
                sSession = "N/A";

            // Native types 1, 2 and 4 map to the normal tunnel type and 8 maps to the high-speed
            // one. Any other value leaves 0, which is used as-is in the lookup.
            if(nP2PType == 1 || nP2PType == 2 || nP2PType == 4) { nTunnelType = P2PManager.P2PTYPE_SPEED_NORMAL; }
            else if(nP2PType == 8) { nTunnelType = P2PManager.P2PTYPE_SPEED_HIGH; }

            ZenvivioP2PManager mgr = ZenvivioP2PManager.getInstance();
            P2PManager p2p = null;
            p2p = mgr.getP2PManager(sSession, nTunnelType);

            Log.v(TAG, "clientDisConnectionCB: " +sSession+" "+ nP2PType+"/"+nTunnelType);
            if (p2p != null) {
                // The manager is removed from the registry before its connection-lost listener is
                // told.
                mgr.removeP2PManagerByID(sSession, nTunnelType);

                if(p2p.mP2P_OnConnectionLostListener != null) {
                    Log.v(TAG, "mP2P_OnConnectionLostListener:");
                    p2p.mP2P_OnConnectionLostListener.onConnectionLost(sSession, nTunnelType) ;
                }
            }
        }

        @Override
        public void notifyMsgCB(String msg) {
            Log.v(TAG, "notifyMsgCB: " + msg );
            try {
                // Expects a JSON object with string fields SID and Msg. Bad JSON or a missing
                // field throws, is logged below, and the message is dropped.
                JSONObject jsonRoot = new JSONObject(msg);

                String sSession = jsonRoot.getString("SID");
                String strMsg = jsonRoot.getString("Msg");

                if(sSession != null) {
                    ZenvivioP2PManager mgr = ZenvivioP2PManager.getInstance();

                    P2PHostManager p2p = null;
                    p2p = mgr.getP2PHostManager(sSession);

                    if (p2p != null) {
                        if (p2p.mConnectResultListener != null) {
                            p2p.mConnectResultListener.onMsg(strMsg);
                        }
                    }
                }

            } catch (Exception e) {
                Log.v(TAG, "notifyMsgCB Exception: " + e.toString() );
            }
        }
    };

};
