/*
 * Keeps client P2P tunnels per device SID in two maps by speed class, plus host-side managers by
 * SID, and lets concurrent requests for the same tunnel share one connection attempt.
 * CreateP2PManagerFromID checks the network and arguments and reuses a port-mapped tunnel if there
 * is one. Otherwise it stores a P2PManager, starts its connection once and queues each caller's
 * listener under a SID-plus-type key until the result arrives. The lookup, release and query
 * methods read the same maps; most mutating methods are synchronized on the instance, but
 * freeP2PManager(String,int) is not.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenvivio.m2m.P2PHostManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KbrowebP2PManager {
    private static KbrowebP2PManager instance = null;

    /**
     * Copied from ZenvivioIOTManager.DEBUG once when the class initializes; it is public and
     * non-final, so it can be toggled on its own afterwards.
     */
    public static boolean DEBUG = ZenvivioIOTManager.DEBUG;
    private final String TAG = "HsuKbrowebP2PManager";

    public static interface P2P_OnConnectionReadyListener {

        /**
         * errcode 0 comes with a port-mapped manager, and -1 with null means no network or bad
         * arguments. On a failed attempt the connect error code arrives with the manager that has
         * just been dropped from the maps.
         */
        void onConnect(int errcode, P2PManager p2pManager);
    }

    public KbrowebP2PManager() {
    }

    /**
     * Replaces the shared instance with a fresh one, so the old instance's tunnels and hosts drop
     * out of getInstance's view without being stopped.
     */
    public static KbrowebP2PManager getNewInstance() {
        instance = new KbrowebP2PManager();
        return instance;
    }

    /**
     * Lazy creation is unsynchronized, and the public constructor allows further instances that do
     * not share these maps.
     */
    public static KbrowebP2PManager getInstance() {
        if (instance == null) {
            instance = new KbrowebP2PManager();
        }
        return instance;
    }

    // mode 8 tunnels are kept in the high list, all other modes in the normal list
    private HashMap<String, P2PManager> mTunnelListHigh = new HashMap<String, P2PManager>();
    private HashMap<String, P2PManager> mTunnelListNormal = new HashMap<String, P2PManager>();
    /**
     * Pending connection attempts: the key is the SID followed by the manager's current P2P type,
     * and the value is the listeners waiting for that attempt's result. An entry exists only while
     * an attempt is running.
     */
    private HashMap<String, List<P2P_OnConnectionReadyListener>> mOnGoingP2PMamagerList = new HashMap<String, List<P2P_OnConnectionReadyListener>>();
    /**
     * Host managers by SID, added only after their connection reports errcode 0.
     */
    private HashMap<String, P2PHostManager> mP2PHostManagers = new HashMap<String, P2PHostManager>();

    public P2PManager getP2PManager(String strSID, int p2pMode) {
        P2PManager pm;
        if (p2pMode == P2PManager.P2PTYPE_SPEED_HIGH) {
            pm = mTunnelListHigh.get(strSID);
        } else {
            pm = mTunnelListNormal.get(strSID);
        }
        if (DEBUG) {
            Log.v(TAG, "getP2PManager " + strSID + " " + p2pMode + " " + pm);
        }
        return pm;
    }

    /**
     * Prefers the normal-speed tunnel and falls back to the high-speed one, returning only a
     * tunnel whose port is mapped. For example, an unmapped normal entry with a mapped high entry
     * returns high, and two unmapped entries return null.
     */
    public P2PManager getOnLineP2PManager(String strSID) {
        P2PManager pm = null;
        pm = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_NORMAL);
        if (pm == null || pm.isPortMapped() == false) {
            pm = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_HIGH);
            if (pm == null || pm.isPortMapped() == false) {
                pm = null;
                if (DEBUG) {
                    Log.v(TAG, "getOnLineP2PManager: null");
                }
            }
        }
        if (DEBUG && pm != null) {
            Log.v(TAG, "getOnLineP2PManager:" + strSID + " " + pm.getCurrentP2PType());
        }
        return pm;
    }

    private void putP2PManager(String strSID, int p2pMode, P2PManager pm) {
        if (DEBUG) {
            Log.v(TAG, "putP2PManager " + strSID + " " + p2pMode + " " + pm);
        }
        if (p2pMode == P2PManager.P2PTYPE_SPEED_HIGH) {
            if (pm == null) {
                mTunnelListHigh.remove(strSID);
            } else {
                mTunnelListHigh.put(strSID, pm);
            }
        } else {
            if (pm == null) {
                mTunnelListNormal.remove(strSID);
            } else {
                mTunnelListNormal.put(strSID, pm);
            }
        }
    }

    public synchronized void CreateP2PManagerFromID(final Context context, final String strSID, final int startmode, final String rdzServer, final List<Integer> listPort, P2P_OnConnectionReadyListener listener, final P2PManager.P2P_OnConnectionLostListener onDisconnect) {
        if (DEBUG) {
            Log.v(TAG, "CreateP2PManagerFromID " + strSID);
        }

        // Both early exits report -1 with a null manager and start nothing.
        if (checkNetwork(context) == false) {
            if (listener != null) {
                listener.onConnect(-1, null);
            }
            return;
        }


        if ((strSID == null) || (listPort == null) || (listPort.isEmpty()) || (startmode < 0) || (rdzServer == null)) {
            Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
            if (listener != null) {
                listener.onConnect(-1, null);
            }
            return;
        }
        // A mapped normal tunnel satisfies any startmode. Otherwise a high request switches to the
        // high entry (possibly null), while a normal request keeps the existing unmapped normal
        // manager and retries it rather than building a new one.
        P2PManager pm = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_NORMAL);
        if (pm == null || pm.isPortMapped() == false) {
            if (startmode == P2PManager.P2PTYPE_SPEED_HIGH) {
                pm = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_HIGH);
            }
        }
        if (pm == null) {
            if (DEBUG) {
                Log.v(TAG, "NEW_P2PManager" + startmode + " " + strSID);
            }
            // The new manager is stored under startmode before connecting, so later calls find it
            // and join the pending attempt instead of creating a duplicate.
            pm = new P2PManager(context.getApplicationContext(), strSID, startmode, rdzServer, listPort, onDisconnect);
            putP2PManager(strSID, startmode, pm);

        }
        if (pm.isPortMapped()) {
            if (DEBUG) {
                Log.v(TAG, "CreateP2PManagerFromSID connected:" + strSID);
            }

            // The latest caller's lost-connection listener replaces any earlier one on an already
            // connected tunnel.
            pm.mP2P_OnConnectionLostListener = onDisconnect;

            if (listener != null) {
                listener.onConnect(0, pm);
            }
        } else {
            final P2PManager finalpm = pm;
            // For example, SID "abc" with a current type of 8 gives key "abc8", so high and normal
            // attempts for one SID are tracked apart.
            final String key = strSID + String.valueOf(pm.getCurrentP2PType());
            if (DEBUG) {
                Log.v(TAG, "OnGoingP2PMamagerList.get:" + key);
            }
            List<P2P_OnConnectionReadyListener> list = mOnGoingP2PMamagerList.get(key);
            // No pending list means this caller starts the attempt; otherwise the branch below
            // only queues the listener onto the running attempt.
            if (list == null) {
                if (DEBUG) {
                    Log.v(TAG, "CreateP2PManagerFromSID StartConnectHost: " + strSID);
                }
                list = new ArrayList<P2P_OnConnectionReadyListener>();
                if (listener != null) {
                    list.add(listener);
                }
                mOnGoingP2PMamagerList.put(key, list);

                // Every listener queued under key before onConnectComplete runs is notified from
                // this single result.
                pm.StartConnectHost(new P2PManager.ConnectResultListener() {
                    @Override
                    public void onConnectComplete(boolean bSuccess, HashMap<Integer, Integer> mapPort, int errcode) {

                        if (ZenvivioP2PManager.DEBUG) {
                            Log.v(TAG, "CreateP2PManagerFromSID onConnectComplete: " + bSuccess);
                        }
                        // the attempt and a failed manager go first, so a listener that retries starts a new attempt
                        List<P2P_OnConnectionReadyListener> list = mOnGoingP2PMamagerList.remove(key);
                        if (bSuccess == false) {
                            // Removal uses the manager's current type rather than startmode and
                            // only resets its port; the failed manager is not stopped here.
                            removeP2PManagerByID(finalpm.strSID, finalpm.getCurrentP2PType());
                        }
                        if (list != null) {
                            for (P2P_OnConnectionReadyListener ls : list) {
                                ls.onConnect((bSuccess) ? 0 : errcode, finalpm);
                            }
                            if (ZenvivioP2PManager.DEBUG) {
                                Log.v(TAG, "OnGoingP2PMamagerList.remove:" + key);
                            }
                        }

                        // after a mode 8 attempt, also bring up a mode 7 tunnel if none exists
                        if (startmode == P2PManager.P2PTYPE_SPEED_HIGH) {
                            // This recursive call passes a null listener and runs whether the high
                            // attempt succeeded or failed, but only when no normal entry exists
                            // yet.
                            P2PManager pLowPM = getP2PManager(strSID, P2PManager.P2PTYPE_SPEED_NORMAL);
                            if (pLowPM == null) {
                                CreateP2PManagerFromID(context, strSID, P2PManager.P2PTYPE_SPEED_NORMAL, rdzServer, listPort, null, onDisconnect);
                            }
                        }
                    }
                });
            } else {
                if (DEBUG) {
                    Log.v(TAG, "CreateP2PManagerFromSID connecting:" + strSID);
                }

                if (listener != null) {
                    list.add(listener);
                }
                mOnGoingP2PMamagerList.put(key, list);
            }
        }
    }

    /**
     * Unlike getOnLineP2PManager, this falls back to the high entry without checking its mapping,
     * so it can return an unmapped high tunnel. It returns null when high is missing, even if an
     * unmapped normal one exists.
     */
    public synchronized P2PManager getP2PManagerFromID(String strSID) {
        if (DEBUG) {
            Log.v(TAG, "getP2PManagerFromID:" + strSID);
        }
        P2PManager pm = mTunnelListNormal.get(strSID);
        if (pm == null || pm.isPortMapped() == false) {
            pm = mTunnelListHigh.get(strSID);
        }
        return pm;
    }

    /**
     * Removes from the map matching the manager's current type, which may differ from p2pmode, and
     * only resets its port. Returns false when nothing was stored for p2pmode.
     */
    public synchronized boolean removeP2PManagerByID(String strSID, int p2pmode) {
        P2PManager pm = getP2PManager(strSID, p2pmode);
        Log.v(TAG, "removeP2PManager " + strSID + " " + p2pmode + " " + (pm != null));
        if (pm != null) {
            pm.resetPort();
            putP2PManager(strSID, pm.getCurrentP2PType(), null);
            return true;
        }
        return false;
    }

    /**
     * Stops every tunnel in both maps and clears them; pending listener lists in
     * mOnGoingP2PMamagerList are left as they are.
     */
    public synchronized void ReleaseAllP2PManager() {
        if (DEBUG) {
            Log.v(TAG, "ReleaseAllP2PManager ");
        }
        freeP2PManager(mTunnelListNormal);
        freeP2PManager(mTunnelListHigh);
    }

    private void freeP2PManager(HashMap<String, P2PManager> list) {
        for (Map.Entry<String, P2PManager> entry : list.entrySet()) {
            String strName = entry.getKey();
            P2PManager entryValue = entry.getValue();

            entryValue.StopConnectHost(true);

            if (DEBUG) {
                Log.v(TAG, "releaseAllP2PManager " + strName);
            }
        }
        list.clear();
    }

    /**
     * Takes the manager out of the map for p2pMode first, then stops it; an unknown SID does
     * nothing.
     */
    public void freeP2PManager(String strSID, int p2pMode) {
        if (DEBUG) {
            Log.v(TAG, "freeP2PManager " + p2pMode + " " + strSID);
        }
        P2PManager pm = null;
        if (p2pMode == P2PManager.P2PTYPE_SPEED_HIGH) {
            pm = mTunnelListHigh.get(strSID);
            if (pm != null) {
                mTunnelListHigh.remove(strSID);
            }
        } else {
            pm = mTunnelListNormal.get(strSID);
            if (pm != null) {
                mTunnelListNormal.remove(strSID);
            }
        }
        if (pm != null) {
            pm.StopConnectHost(true);
        }
    }

    /**
     * False when there is no active network or it is not connected.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns only hosts whose connection succeeded, since CreateP2PHostFromID stores them on
     * errcode 0.
     */
    public P2PHostManager getP2PHostManager(String strSID) {
        if (DEBUG) {
            Log.v(TAG, "getP2PHostManager " + strSID);
        }
        return mP2PHostManagers.get(strSID);
    }


    public static interface P2PHost_OnEventListener {
        void onConnect(int errcode);

        void onClientInComing(int p2pType, String peerIP, String clientID);

        void onMsg(String msg);
    }

    /**
     * Does nothing if a host for the SID is already stored. The host enters the map only when
     * onConnect reports 0, so a second call before then starts another host. listener must be
     * non-null because every event is forwarded to it.
     */
    public synchronized void CreateP2PHostFromID(final Context context, final String strSID, String rdzServer, final ZenvivioP2PManager.P2PHost_OnEventListener listener) {
        P2PHostManager pm = mP2PHostManagers.get(strSID);
        if (pm == null) {
            final P2PHostManager pHostpm = new P2PHostManager(context.getApplicationContext(), strSID, rdzServer);
            pHostpm.StartConnectHost(new ZenvivioP2PManager.P2PHost_OnEventListener() {
                @Override
                public void onConnect(int errcode) {
                    if (errcode == 0) {
                        mP2PHostManagers.put(strSID, pHostpm);
                    }
                    listener.onConnect(errcode);
                }

                @Override
                public void onClientInComing(int p2pType, String peerIP, String clientID) {
                    listener.onClientInComing(p2pType, peerIP, clientID);
                }

                @Override
                public void onMsg(String msg) {
                    listener.onMsg(msg);
                }
            });
        }
    }

    public synchronized void ReleaseP2PHostFromID(String strSID) {
        P2PHostManager pm = mP2PHostManagers.get(strSID);
        if (pm != null) {
            pm.StopConnectHost();
            mP2PHostManagers.remove(strSID);
        }
    }

    public synchronized void ReleaseAllP2PHostManager() {
        for (Map.Entry<String, P2PHostManager> entry : mP2PHostManagers.entrySet()) {
            String strName = entry.getKey();
            P2PHostManager entryValue = entry.getValue();

            entryValue.StopConnectHost();
            if (DEBUG) {
                Log.v(TAG, "ReleaseAllP2PHostManager " + strName);
            }
        }
        mP2PHostManagers.clear();
    }

    /**
     * Returns -1 when getP2PManagerFromID finds no mapped tunnel, otherwise the manager's
     * peerRealType.
     */
    public synchronized int GetClientTunnelConnType(String strSID) {
        final P2PManager pm = getP2PManagerFromID(strSID);
        if (pm == null || (pm.isPortMapped() == false)) {
            return -1;
        }

        return pm.peerRealType;
    }

    /**
     * Returns null under the same condition as GetClientTunnelConnType, otherwise the peer IP from
     * the mapped tunnel.
     */
    public synchronized String GetClientTunnelPeerAddress(String strSID) {
        final P2PManager pm = getP2PManagerFromID(strSID);
        if (pm == null || (pm.isPortMapped() == false)) {
            return null;
        }

        return pm.PeerIP;
    }
}
