package com.zenvivio.liborbwebiot;

import java.io.Serializable;

// A device registered to the user on the backend.
public class DeviceInfo implements Serializable ,Cloneable {
    /**
     * Serializable with no serialVersionUID, so changing the fields changes the serial form.
     */
    public String name;
    public String sid;
}
