/*
 * Holds account, password, token, device name and pair key as public fields. copy returns a
 * shallow Object.clone copy, which works because the class implements Cloneable.
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;

public class RequestParams implements Serializable, Cloneable {
    private final String tag = this.getClass().getSimpleName();
    public String account;
    public String password;
    public String token;
    public String deviceName;
    public String pairKey;

    public RequestParams copy() throws CloneNotSupportedException {
        return (RequestParams) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
