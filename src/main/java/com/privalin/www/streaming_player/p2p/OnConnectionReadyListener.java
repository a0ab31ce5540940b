/*
 * Callback through which P2P reports tunnel result codes and the connection type.
 */
package com.privalin.www.streaming_player.p2p;

public interface OnConnectionReadyListener {
    void onConnect(int errorcode);
    void onP2PType(int p2pType);
}
