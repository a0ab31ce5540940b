package com.zenvivio.liborbwebiot;

import java.io.Serializable;
import java.util.HashMap;

// A camera's RTSPINFO reply: live url per channel id.
public class CGIRtspInfo implements Serializable ,Cloneable {
    public int MAX_Channels;
    public int STATUS;
    public HashMap<Integer, String> AliveUrls = new HashMap<Integer, String>();
}
