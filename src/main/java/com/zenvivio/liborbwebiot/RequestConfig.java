/*
 * Holds what DeviceRequestTask reads: command code, local port, file path for 1003, and listener.
 */
package com.zenvivio.liborbwebiot;

public class RequestConfig {
    public int command;
    public int port;
    public String filePath;
    public DeviceRequestTask.RequestListener2 listener;
}
