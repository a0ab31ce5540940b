package com.zenvivio.liborbwebiot;

import java.io.Serializable;

// The pairing key the backend hands out for adding a device.
public class DeviceParingInfo implements Serializable ,Cloneable {
    /**
     * The timestamps are plain strings; nothing here parses or compares them.
     */
    public String pairing_key;
    public String created_at;
    public String expired_at;

    public String error;
}
