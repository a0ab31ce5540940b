/*
 * Holds a user's credentials, session token and error text as public fields, with a shallow clone
 * and a log dump.
 */
package com.zenvivio.liborbwebiot;

import android.util.Log;

import java.io.Serializable;

public class UserInfo implements Serializable ,Cloneable {
	private final String TAG = getClass().getSimpleName();
    public String email;
    public String password;
    public String new_password;

    public String session_token;
    public String error;

	@Override
	public UserInfo clone() {
		try {
			return (UserInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

    /**
     * Logs the email in full, but for the token and the error only whether each one is set.
     */
    public void dump()
    {
        Log.v(TAG , "email:" + email);
        Log.v(TAG , "session_token:" + (session_token != null));
        Log.v(TAG , "error:" + (error != null)); // after a sign-in it holds the reply, token included
    }

}
