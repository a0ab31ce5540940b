/*
 * Keeps one shared registry of P2P tunnels and P2P hosts, keyed by SID. CreateP2PManagerFromID
 * reuses a port-mapped tunnel or creates one and starts connecting it. Callers that arrive while
 * an attempt for the same SID and type is running are queued instead of starting a second attempt,
 * and all of them are answered when it completes. Each SID has at most one tunnel per speed map,
 * and lookups try the normal-speed tunnel first, then the high-speed one. Host managers are stored
 * only after they connect.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenvivio.m2m.P2PHostManager;
import com.zenvivio.m2m.P2PManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZenvivioP2PManager {

	/**
	 * On a parameter or network failure, CreateP2PManagerFromID passes -1 and a null manager; on a
	 * completed attempt it passes 0 or the tunnel's error code, with the manager.
	 */
	public interface P2P_OnConnectionReadyListener {
		void onConnect(int error, P2PManager p2pManager); //0:success, < 0: fail
	}

	public interface P2PHost_OnEventListener {
		void onConnect(int error); //0:success, < 0: fail
		void onClientInComing(int p2pType, String peerIP, String clientID);
		void onMsg(String msg);
	}

    public  static   boolean       DEBUG = ZenvivioIOTManager.DEBUG;
    private   final   String          TAG       = "OrbwebP2PManager";

    private      static ZenvivioP2PManager instance;
    /**
     * Tunnels keyed by SID, one per SID in each map; any type other than P2PTYPE_SPEED_HIGH is
     * stored in mTunnelListNormal.
     */
    private HashMap<String, P2PManager>   mTunnelListHigh = new HashMap<String, P2PManager>();
    private HashMap<String, P2PManager>   mTunnelListNormal = new HashMap<String, P2PManager>();
	/**
	 * Listeners waiting on a connection attempt, keyed by SID plus type; while a key is present,
	 * an attempt for that tunnel is in progress.
	 */
	private HashMap<String, List<P2P_OnConnectionReadyListener>>
			mOnGoingP2PMamagerList = new HashMap<String, List<P2P_OnConnectionReadyListener>>();
	/**
	 * Holds only hosts whose StartConnectHost reported success.
	 */
	private HashMap<String, P2PHostManager>        mP2PHostManagers = new HashMap<String, P2PHostManager>();

    public ZenvivioP2PManager(){ }

    public static ZenvivioP2PManager  getInstance()
    {
        // Created on first use; every later call returns the same registry.
        if(instance == null){
            instance = new ZenvivioP2PManager();
        }
        return instance;
    }

	//Returns whether there is a connected active network
	public static boolean checkNetwork(Context ctx){

		// Reports true only when there is an active network and it is connected.
		ConnectivityManager mgrConn  = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo             activeNetwork    = mgrConn.getActiveNetworkInfo();

		//check network
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			return false;
		}
		return true;
	}

	public synchronized void CreateP2PHostFromID(
	        final Context               ctx,
            final String                sid,
            final String                rdzServer,
            final P2PHost_OnEventListener listener)
    {
		P2PHostManager hostmanager = mP2PHostManagers.get(sid);

		// An already connected host is kept, and the listener is not called again.
		if(hostmanager != null) {
			return;
		}

		// Uses the application context, so the manager does not keep the caller's context alive.
		hostmanager = new P2PHostManager(ctx.getApplicationContext(), sid, rdzServer);

		final P2PHostManager hostmanager2= hostmanager;

		hostmanager.StartConnectHost(new P2PHost_OnEventListener() {
			@Override
			public void onConnect(int errorcode) {

				if(errorcode == 0)
				{
					// A failed host is not stored, so a later call for the same SID creates a new
					// one.
					mP2PHostManagers.put(sid, hostmanager2);
				}

				listener.onConnect(errorcode);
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

	public synchronized void CreateP2PManagerFromID(final Context ctx,
													final String sid,
													final int    p2ptype,
													final String rdzServer,
													final List<Integer>    remotePortList,
													final P2P_OnConnectionReadyListener listener,
													P2PManager.P2P_OnConnectionLostListener ConnLostListener)
	{
		if(DEBUG)
			Log.v(TAG, "CreateP2PManagerFromID " + sid);

		// Without a network no manager is created, and the listener gets -1 at once.
		if(!ZenvivioP2PManager.checkNetwork(ctx)) {
			if(listener != null)
				listener.onConnect(-1, null);
			return;
		}

		// An empty port list is rejected as well as null, so every created tunnel has at least one
		// remote port.
		if(sid == null
		   || p2ptype < 0
		   || rdzServer == null
		   || remotePortList == null
		   || remotePortList.isEmpty()
			) {
			Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
			if(listener != null)
				listener.onConnect(-1, null);
			return;
		}

		P2PManager p2PManager;

		//Check connection
		do{
			// The do/while(false) lets a break skip creation. A mapped normal tunnel satisfies
			// even a high-speed request, and a high request falls back to its own map only when
			// the normal tunnel is missing or unmapped.
			p2PManager = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_NORMAL);
			//Tunnel is connected?
			if(p2PManager != null && p2PManager.isPortMapped())
				break;

			//Find target tunnel
			if(p2ptype == P2PManager.P2PTYPE_SPEED_HIGH){
				p2PManager = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_HIGH);
				if(p2PManager != null && p2PManager.isPortMapped()) break;
			}

			//No tunnel
			if(p2PManager == null){
				//Create Manager
				if(DEBUG)
					Log.v(TAG, "NEW_P2PManager" + p2ptype + " " + sid);
				// Reached only when no entry exists for the chosen type. For example, a normal
				// request that finds an unmapped normal tunnel reuses it here instead of creating
				// another.
				p2PManager = new P2PManager(ctx.getApplicationContext(),
									   		   			 sid,
									   		   			 p2ptype,
									   		   			 rdzServer,
									   		   			 remotePortList,
									   		   			 ConnLostListener);
				// Save to list
				putP2PManager(sid, p2ptype, p2PManager);
			}

		}while(false);

		//Check again
		if(p2PManager != null && p2PManager.isPortMapped())
		{
			if(DEBUG)
				Log.v(TAG, "CreateP2PManagerFromSID connected:" + sid);

			// A reused tunnel takes the latest caller's lost-connection listener, replacing the
			// earlier one.
			p2PManager.mP2P_OnConnectionLostListener = ConnLostListener;
			if(listener != null)
				listener.onConnect(0, p2PManager);
		}
		else
		{
			// SID and type are joined as text: a SID "cam" with a type value of 1 gives "cam1".
			final String OnGoingP2PMamagerListID = sid + String.valueOf(p2PManager.getCurrentP2PType());
			if(DEBUG)
				Log.v(TAG, "OnGoingP2PMamagerList.get:" + OnGoingP2PMamagerListID);
			List<P2P_OnConnectionReadyListener> listenerList = mOnGoingP2PMamagerList.get(OnGoingP2PMamagerListID);
			if(listenerList == null) //No thread is activated
			{
				if(DEBUG)
					Log.v(TAG, "CreateP2PManagerFromSID StartConnectHost: " + sid);
				// The first caller registers the list and starts the attempt; later callers only
				// join it.
				listenerList = new ArrayList<P2P_OnConnectionReadyListener>();
				if(listener != null)
					listenerList.add(listener);
				mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, listenerList);

				final P2PManager responseManager = p2PManager;
				// Completion arrives later through this callback, after this method has returned.
				p2PManager.StartConnectHost(new P2PManager.ConnectResultListener() {

					@Override
					public void onConnectComplete(boolean flag, HashMap<Integer, Integer> peerDefinedport, int errorcode) {
						//complete connection
						if(DEBUG)
							Log.v(TAG, "CreateP2PManagerFromSID onConnectComplete: " + flag);
						//the attempt and a failed manager go first, so a listener that retries starts a new attempt
						List<P2P_OnConnectionReadyListener> listenerList = mOnGoingP2PMamagerList.remove(OnGoingP2PMamagerListID);
						if(!flag){ //release if the connection failed
							removeP2PManagerByID(responseManager.strSID, responseManager
									.getCurrentP2PType());
						}
						if (listenerList != null)
						{
							//prepare response
							for(P2P_OnConnectionReadyListener l : listenerList){
								// Every queued listener gets the same manager; success is reported
								// as 0 whatever the error code holds.
								l.onConnect(flag ? 0 : errorcode, responseManager);
							}

							//clean up it
							if(DEBUG)
								Log.v(TAG, "OnGoingP2PMamagerList.remove:" + OnGoingP2PMamagerListID);
						}

						// After a high-speed attempt, a normal tunnel with no listener is started
						// if none exists, so lookups that prefer normal can find one later.
						if(p2ptype == P2PManager.P2PTYPE_SPEED_HIGH){ //Start primary tunnel
							//no primary tunnel
							if(getP2PManager(sid, P2PManager.P2PTYPE_SPEED_NORMAL) == null) {
								CreateP2PManagerFromID(ctx,
													   sid,
													   P2PManager.P2PTYPE_SPEED_NORMAL,
													   rdzServer,
									   				   remotePortList,
									   				   null,
									   				   ConnLostListener);
							}
						}
					}
				});
			}
			else    //One thread is activated, add listener
			{
				if(DEBUG)
					Log.v(TAG, "CreateP2PManagerFromSID connecting:" + sid);

				// Joins the running attempt, so this listener is answered by that attempt's
				// result.
				if(listener != null)
					listenerList.add(listener);
				mOnGoingP2PMamagerList.put(OnGoingP2PMamagerListID, listenerList);
			}
		}
	}

	//return the peer connection type of the connected tunnel, or -1
	public synchronized int GetClientTunnelConnType(final String sid)
	{
		//find real connection
		P2PManager tunnel = getP2PManagerFromID(sid);
		// getP2PManagerFromID may return an unmapped high tunnel, so mapping is checked again
		// here.
		if(tunnel != null && tunnel.isPortMapped())
		{
		    return tunnel.peerRealType;
		}

		return -1;
	}

	public synchronized String GetClientTunnelPeerAddress(final String sid) {

		//find real connection
		P2PManager tunnel = getP2PManagerFromID(sid);
		if (tunnel != null && tunnel.isPortMapped())
		{
			return tunnel.PeerIP;
		}

		return null;
	}

	public synchronized void ReleaseAllP2PHostManager()
	{
		// Stops every stored host before the map is emptied.
		for (Map.Entry<String, P2PHostManager> entry: mP2PHostManagers.entrySet())
		{
			String sid = entry.getKey();
			P2PHostManager manager = entry.getValue();

			manager.StopConnectHost();

			if(DEBUG)
				Log.v(TAG, "ReleaseAllP2PHostManager " + sid);
		}

		mP2PHostManagers.clear();
	}

	private void freeP2PManager(HashMap<String, P2PManager> list)
	{
		for (Map.Entry<String, P2PManager> entry: list.entrySet())
		{
			String sid = entry.getKey();
			P2PManager manager = entry.getValue();
			// Each tunnel is stopped before the map is cleared.
			manager.StopConnectHost(true);
			if(DEBUG)
				Log.v(TAG, "releaseAllP2PManager " + sid);
		}

		list.clear();
	}

	public synchronized void ReleaseAllP2PManager()
	{
		if(DEBUG)
			Log.v(TAG, "ReleaseAllP2PManager ");

		// Both speed maps are emptied, including tunnels still connecting.
		freeP2PManager(mTunnelListNormal);
		freeP2PManager(mTunnelListHigh);
	}

	public synchronized void ReleaseP2PHostFromID(String sid)
	{
		P2PHostManager manager = mP2PHostManagers.get(sid);
		if(manager != null)
		{
			manager.StopConnectHost();
			mP2PHostManagers.remove(sid);
		}
	}

	/**
	 * Any type other than P2PTYPE_SPEED_HIGH removes from the normal map; the tunnel is stopped
	 * only if it was present.
	 */
	public void freeP2PManager(String sid, int p2ptype){

		if(DEBUG)
			Log.v(TAG, "freeP2PManager " + p2ptype + " " + sid);

		P2PManager manager = null;

		if(p2ptype == P2PManager.P2PTYPE_SPEED_HIGH)
		{
			manager = mTunnelListHigh.get(sid);
			if(manager != null) mTunnelListHigh.remove(sid);
		}
		else
		{
			manager = mTunnelListNormal.get(sid);
			if(manager != null) mTunnelListNormal.remove(sid);
		}

		if(manager != null) manager.StopConnectHost(true);
	}

	/**
	 * Returns a port-mapped tunnel, preferring normal over high, or null when neither is mapped.
	 */
	public P2PManager getOnLineP2PManager(String sid) {

		P2PManager manager = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_NORMAL);
		if( manager == null
		||  !manager.isPortMapped()){
			manager = getP2PManager(sid, P2PManager.P2PTYPE_SPEED_HIGH);
			if( manager == null
			||  !manager.isPortMapped()) {
				manager = null;
				if(DEBUG)
					Log.v(TAG, "getOnLineP2PManager: null");
			}
		}


		if(DEBUG && manager != null)
			Log.v(TAG, "getOnLineP2PManager:" +
				   sid + " " + manager.getCurrentP2PType());

		return manager;
	}

	public  P2PHostManager getP2PHostManager(final String sid)
	{
		P2PHostManager manager = mP2PHostManagers.get(sid);

		if(DEBUG)
			Log.v(TAG, "getP2PHostManager " + sid);
		return manager;
	}

	/**
	 * Plain lookup that does not check mapping; non-high types read the normal map.
	 */
	public P2PManager getP2PManager(String sid, int p2ptype){

		P2PManager manager = null;

		if(p2ptype == P2PManager.P2PTYPE_SPEED_HIGH)
		{
			manager = mTunnelListHigh.get(sid);
		}
		else
		{
			manager = mTunnelListNormal.get(sid);
		}

		if(DEBUG)
			Log.v(TAG, "getP2PManager " + sid + " " + p2ptype + " " + manager);

		return manager;
	}

	public synchronized P2PManager getP2PManagerFromID(String sid){

		P2PManager manager = null;

		if(DEBUG)
			Log.v(TAG, "getP2PManagerFromID:" + sid);

		// If the normal tunnel is missing or unmapped, the high entry is returned as is, whether
		// or not it is mapped.
		do {
			manager = mTunnelListNormal.get(sid);
			//Tunnel is connected?
			if (manager != null && manager.isPortMapped()) break;
			//Find
			manager = mTunnelListHigh.get(sid);
		}while(false);
		return manager;
	}

    /**
     * A null manager removes the SID from the map for that type instead of storing null.
     */
    private void   putP2PManager(String sid, int p2ptype, P2PManager manager){
        
        if(DEBUG)
            Log.v(TAG, "putP2PManager " + sid + " " + p2ptype + " " + manager);
        	
        if(p2ptype == P2PManager.P2PTYPE_SPEED_HIGH)
        { if(manager == null) mTunnelListHigh.remove(sid);
          else                mTunnelListHigh.put(sid, manager);
        }
        //Save to normal tunnel
        else{
            if(manager == null) mTunnelListNormal.remove(sid);
        	else                mTunnelListNormal.put(sid, manager);
        }
    }

	public synchronized boolean removeP2PManagerByID(String sid, int type){

		P2PManager manager = getP2PManager(sid, type);
		if(manager != null)
		{
			if(DEBUG)
				Log.v(TAG, "removeP2PManager " + sid + " " + type);

			// The port is reset before removal, and the manager's own current type picks the map.
			manager.resetPort();
			putP2PManager(sid, manager.getCurrentP2PType(), null);
		}

		// Returns true whether or not a tunnel was found.
		return true;
	}
}
