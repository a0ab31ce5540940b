/*
 * Builds unsent HTTP POST connections for audio uploads, using the Authorization value and codec
 * number taken from a TransmitData at construction.
 */
package com.dorbedor.transmitaudio;

import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectingCreator {
    private String authorization;
    private int codecType;

    public ConnectingCreator(TransmitData transmitData){
        this.authorization = transmitData.authorization;
        this.codecType  = transmitData.mode;
    }
    /**
     * Sets up output-only chunked streaming with the default chunk size. On an exception it
     * returns what was assigned so far: null if the URL is rejected, otherwise a partly configured
     * connection.
     */
    public HttpURLConnection createConnection(String url) {

        HttpURLConnection connection = null;

        try {
            URL targetURL = new URL(url);
            connection = (HttpURLConnection) targetURL.openConnection();
            connection.setDoInput(false);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Transfer-Encoding",
                    "chunked");
            connection.setChunkedStreamingMode(0);
            // An empty authorization adds no header; codec 1 sends audio/basic, codec 2 sends
            // audio/32KADPCM, and other values add no Content-Type.
            if(!authorization.equals(""))
                connection.setRequestProperty("Authorization", authorization);
            if(codecType == 1) {
                connection.setRequestProperty("Content-Type", "audio/basic");
            }
            else if(codecType == 2){
                connection.setRequestProperty("Content-Type","audio/32KADPCM");
            }

        } catch (Exception e) {
            return connection;
        }
        return connection;
    }

}
