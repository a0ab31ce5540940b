/*
 * Shared codes that MediaPlayer stores as its status and returns from getCurrentStatus: small
 * values for connection state, 4xx values for failures, and 1xxx/2xxx values for error codes that
 * take precedence in renderNotify.
 */
package com.privalin.www.streaming_player;

public interface MediaStadus {

	int STATUS_CONNECTING = 0;
	int STATUS_CONNECTED = 1;
	int STATUS_DISCONNECTED = -1;
	int STATUS_EOF = -4;
	int STATUS_DECODE_ERROR = -2;
	int STATUS_TIME = -5;
	
	
    int STATUS_AUTH_FAILED = 401;
    int STATUS_DEVICE_NOT_FOUND = 402;
    int STATUS_DEVICE_ERROR = 412;
    int STATUS_TIMEOUT_ERROR = 413;
    int STATUS_HOST_ERROR = 414;
    int STATUS_PATH_ERROR = 415;
    int STATUS_AUTH_ERROR = 416;
    int STATUS_OTHER_ERROR = 417;

    int ERROR_H201 = 1201;
    int ERROR_H201T = 2201;
    int ERROR_H202 = 1202;
    int ERROR_H205 = 1205;
    int ERROR_H207 = 1207;

    int CAN_NOT_GET_CAMERA_INFO = 20;
    int RECONNECT_STREAM = 21;
}
