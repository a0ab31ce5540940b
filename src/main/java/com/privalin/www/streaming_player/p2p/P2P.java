/*
 * Opens P2P tunnels to a remote device through the KbrowebP2PManager singleton and maps the
 * device's HTTP and RTSP ports to local ports. startTunnel stores the listener and device id, then
 * creates a manager for that id; on success it records the mapped ports that the getters return.
 * This object is registered as the connection-lost listener of every manager it creates, so
 * onConnectionLost reports drops to the listener saved by the last startTunnel. checkUID_online
 * only tests whether a device answers.
 */
package com.privalin.www.streaming_player.p2p;

import android.content.Context;
import android.util.Log;

import com.zenvivio.liborbwebiot.KbrowebP2PManager;
import com.zenvivio.liborbwebiot.P2PManager;
import com.privalin.www.streaming_player.StreamerApp;

import java.util.ArrayList;
import java.util.List;

public class P2P implements P2PManager.P2P_OnConnectionLostListener {
    private static final String RDZ ="rdz.orbwebsys.com";
    private int mMappedHttpPort;
    private int mMappedRtspPort;

    /**
     * Both stay zero until a startTunnel connection succeeds, and they keep the last mapped ports
     * after the tunnel is stopped.
     */
    public int  getmMappedHttpPort(){ return mMappedHttpPort;  }
    public int  getmMappedRtspPort(){ return mMappedRtspPort;  }
    private int mClientTunnelConnType;
    /**
     * Queries the SDK on every call and caches the answer in mClientTunnelConnType.
     */
    public int  getClientTunnelConnType(String sid){
        mClientTunnelConnType = KbrowebP2PManager.getInstance().GetClientTunnelConnType(sid);
        return mClientTunnelConnType;
    }
    private OnConnectionReadyListener mReadyListener;
    /**
     * Recreates the SDK manager and returns a fresh P2P on each call, so the uid and listener held
     * by earlier instances are not carried over.
     */
    public static P2P getInstance(){
        // orbwebsdk reinitialize
        KbrowebP2PManager.getNewInstance();
        return new P2P();
    }

    private static final P2P myClass=new P2P();
    private static final P2P[] myClasss={
            myClass,new P2P()
    };
    static int Count=0;
    public int countIndex=0;
    /**
     * Each instance takes the current value of the shared static counter as its index and advances
     * the counter.
     */
    public P2P(){
        countIndex=Count++;
    }
    public void stopAllTunnel(){
        KbrowebP2PManager.getInstance().ReleaseAllP2PManager();
    }
    public String uid=null;
    /**
     * Where only tags the log line; nothing is removed when no manager is registered for the
     * current uid.
     */
    public void stopTunnel(String Where){
        if(KbrowebP2PManager.getInstance().getP2PManagerFromID(uid)==null){ Log.d("DevP2P","remove P2PManager ["+uid+"] abort -- "+Where); return; }
        boolean removed= KbrowebP2PManager.getInstance().removeP2PManagerByID(uid,0);
        Log.d("DevP2P","remove P2PManager ["+uid+"]:"+removed+" -- "+Where);
    }
    public void startTunnel(final String UID, final int httpPort, final int rtspPort, OnConnectionReadyListener mListener){
        mReadyListener = mListener;

        List<Integer> remotePortList = new ArrayList<>();
        remotePortList.add(rtspPort);
        remotePortList.add(httpPort);

        final Context ctx = StreamerApp.getAppContext();
        KbrowebP2PManager obmanager = KbrowebP2PManager.getInstance();

        // A manager left over from an earlier startTunnel on this object is freed before uid is
        // replaced.
        if(uid!=null){
            if(obmanager.getP2PManagerFromID(uid)!=null){
                obmanager.freeP2PManager(uid,0);
            }
        }
        uid= UID;
        obmanager.CreateP2PManagerFromID(ctx, UID,8, RDZ,
                remotePortList, new KbrowebP2PManager.P2P_OnConnectionReadyListener() {
                    @Override
                    public void onConnect(int errorcode, final P2PManager p2pmanager) {
                        Log.e("DevOrb",  "P2P i errorcode = "+errorcode);
                        // The listener hears the raw code first, before any port is read. On
                        // success it then gets onP2PType and a second onConnect(0) after the
                        // mapped ports are stored, so the getters hold the new ports only from
                        // that second call on.
                        mReadyListener.onConnect(errorcode);
                        if (errorcode == 0) {
                            Log.e("DevOrb",  "P2P type = " + p2pmanager.getCurrentP2PType());
                            mMappedHttpPort = p2pmanager.getLocalPort(httpPort);
                            mMappedRtspPort = p2pmanager.getLocalPort(rtspPort);
                            mReadyListener.onP2PType(p2pmanager.getCurrentP2PType());
                            mReadyListener.onConnect(errorcode);
                        }else{
                            // A failure is retried once with identical arguments, after the
                            // listener has already seen the failure code. A second failure reports
                            // its code again. A retry success stores the ports and calls
                            // onConnect(0), but not onP2PType.
                            obmanager.CreateP2PManagerFromID(ctx, UID, 8, RDZ,
                                    remotePortList, new KbrowebP2PManager.P2P_OnConnectionReadyListener() {
                                        @Override
                                        public void onConnect(int errorcode, final P2PManager p2pmanager) {
                                            if (errorcode != 0) {
                                                mReadyListener.onConnect(errorcode);
                                            }else {
                                                Log.e("WWW",  "P2P type = " + p2pmanager.getCurrentP2PType());
                                                mMappedHttpPort = p2pmanager.getLocalPort(httpPort);
                                                mMappedRtspPort = p2pmanager.getLocalPort(rtspPort);
                                                mReadyListener.onConnect(errorcode);
                                            }
                                        }
                                    },
                                    P2P.this);

                        }
                    }
                },
                this);
    }

    /**
     * Opens a manager to the fixed ports 10001 and 554 only to learn the result code, which the
     * listener gets either way; the manager is not recorded in uid.
     */
    public void checkUID_online(final String UID, final OnConnectionReadyListener listener){
        Log.e("WWW","checkUID_online = "+UID);
        if(UID==null) return;
        List<Integer> remotePortList = new ArrayList<>();
        remotePortList.add(10001);
        remotePortList.add(554);
        final Context ctx = StreamerApp.getAppContext();
        KbrowebP2PManager.getInstance().CreateP2PManagerFromID(ctx, UID,8, RDZ,
                remotePortList, new KbrowebP2PManager.P2P_OnConnectionReadyListener() {
            @Override
            public void onConnect(int errorcode, final P2PManager p2pmanager) {
                if(errorcode != 0){
                    listener.onConnect(errorcode);
                }else{
                    listener.onConnect(errorcode);
                }
            }
        },P2P.this);
    }
    @Override
    public void onConnectionLost(String sid, int type) {
        Log.e("DevP2P",  sid+" onConnectionLost!");
        if (mReadyListener == null) return; // a checkUID_online connection: no tunnel listener to tell
        KbrowebP2PManager obmanager = KbrowebP2PManager.getInstance();
        P2PManager p2pmanager = obmanager.getP2PManagerFromID(sid);
        // A loss on a manager that still has a mapped port is reported as code 3, meaning the
        // ports should be reread; any other loss is reported as code 2.
        if (p2pmanager != null && p2pmanager.isPortMapped()) { // detect if the mapped port changed
            Log.e("DevP2P",  sid+" port changed, please use new port instead.");
            Log.e("DevP2P",  sid+" "+p2pmanager.getCurrentP2PType()+" remote 8080 mapped to "+p2pmanager.getLocalPort(8080));
            mReadyListener.onConnect(3);
            return;
        }
        Log.e("DevP2P",  sid+" "+type+" connection lost");
        mReadyListener.onConnect(2);
    }
    /**
     * A string with no dot and at least 20 characters counts as a device id, so IP addresses and
     * hostnames count as URLs; a null argument throws NullPointerException.
     */
    public static boolean isUID(String uid_or_Url){
        if (!uid_or_Url.contains(".") && uid_or_Url.length() >= 20) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Applies the same test as isUID.
     */
    public static boolean isCamWithUID(String uid_or_Url){
        if (!uid_or_Url.contains(".") && uid_or_Url.length() >= 20) {
            return true;
        } else {
            return false;
        }
    }
}
