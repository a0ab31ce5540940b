/*
 * Holds a sign-in result as public fields, with a shallow clone and a text form that puts one
 * field on each line.
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;

public class SignInStatus implements Serializable ,Cloneable {
	private final String TAG = getClass().getSimpleName();

    public String company;
    public String email;
    public String session_token;
    public String session_issued_at;

    public boolean is_verified;
    public boolean is_deleted;

	@Override
	public SignInStatus clone() throws CloneNotSupportedException {
		return (SignInStatus)super.clone();
	}
	public String toString()
	{
		return new StringBuilder().append(
			"company:"+ company + "\n").append(
			"email:" + email + "\n").append(
			"session_token:" + session_token + "\n").append(
			"session_issued_at:" + session_issued_at + "\n").append(
			"is_verified:" + is_verified + "\n").append(
			"is_deleted:" + is_deleted).toString();
	}
}
