/*
 * Plain data holder for a camera's device-info reply: identity strings plus capability lists and
 * flags. The lists start empty rather than null, and the booleans default to false.
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;
import java.util.ArrayList;

// A camera's DEVICE_INFO reply: identity and capabilities.
public class CGIDeviceInfo implements Serializable ,Cloneable {
    public String DeviceType;
    public String DeviceName;
    public String SerialNum;
    public String HardwareVersion;
    public String SoftwareVersion;

    public ArrayList<String> PTZ = new ArrayList<String>();
    public ArrayList<String> VIDEO_QUALITY = new ArrayList<String>();
    public ArrayList<String> PICTURE_ADJUSTMENT = new ArrayList<String>();
    public boolean SUPPORT_NOTIFY;
    public boolean SUPPORT_PUSHTOTALK;
    public boolean SUPPORT_FISHEYE;
}
