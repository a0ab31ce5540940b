/*
 * Keeps a process-wide API key and builds REST URLs from a fixed site root:
 * get_restful_api_url("devices") yields root + "/api/v2/devices?api_key=" + key, with "null" as
 * the key if none was set.
 */
package com.privalin.www.streaming_player;

public class SkywatchAPI {

    private static String api_key;
    private static boolean is_p2p_enabled = true;

    public static void set_api_key(String key) {
        api_key = key;
    }

    public static String get_restful_api_url(String url) {
        return get_site_root() + "/api/v2/" + url + "?api_key=" + api_key;
    }

    public static boolean p2p_enable() {
      return is_p2p_enabled;
    }

    public static String get_site_root() {
        return "https://service.camera-cloud.example";
    }
}
