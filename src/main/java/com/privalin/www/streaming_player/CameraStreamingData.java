/*
 * Holds one camera's connection settings as public strings, filled either from a bare URL or from
 * a JSON object whose keys match the field names. The JSON constructor copies the object and reads
 * every key through getItem, so an absent key leaves its field null instead of aborting
 * construction.
 */
package com.privalin.www.streaming_player;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStreamingData {

	public String url;
    public String username;
	public String password;
	public String mac;
	public String host;
	public String port;
	public String ssl_port;
	
	public String rtmp_port;
	public String rtmp_ssl_port;
	public String max_width;
	public String max_height;
	public String live_stream;
	public String lan_live_stream;
	public String talk_available;
	public String talk_ping_available;
	
	/**
	 * Replaced in the JSON constructor by a new object parsed from data.toString(), so getItem
	 * reads a private copy that later edits to the caller's object don't reach.
	 */
	private JSONObject _camera_info_data = new JSONObject();

	public String _streamFormat;
	public int _streamProto;
	public String _streamHost;
	public int _streamPort;

    CameraStreamingData(String _url)
	{
		url = _url;
	}

	CameraStreamingData(JSONObject data) throws JSONException {
        _camera_info_data = new JSONObject(data.toString());

        username                = getItem("username");
        password                = getItem("password");
        mac                     = getItem("mac");
        host                    = getItem("host");
        port                    = getItem("port");
        ssl_port                = getItem("ssl_port");
        rtmp_port               = getItem("rtmp_port");
        rtmp_ssl_port           = getItem("rtmp_ssl_port");
        max_width               = getItem("max_width");
        max_height              = getItem("max_height");
        live_stream             = getItem("live_stream");
        lan_live_stream         = getItem("lan_live_stream");
        talk_available          = getItem("talk_available");
        talk_ping_available     = getItem("talk_ping_available");

        // Only the URL constructor sets a real url; this path leaves it empty rather than null.
        url = "";
    }

    // Returns null when the item is missing
    public String getItem(String _item){
        String value = null;
        try {
            // Every exception is swallowed, not only a missing key, so a null result can't tell
            // the causes apart.
            value = _camera_info_data.getString(_item) ;
        } catch (Exception e) {
        }
        return value;
    }

}
