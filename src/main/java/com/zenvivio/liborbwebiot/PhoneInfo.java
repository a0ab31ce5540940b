/*
 * Holds one phone registration record as public string fields, with a shallow clone and a text
 * form that puts one field on each line.
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;

public class PhoneInfo implements Serializable ,Cloneable {
	private final String TAG = getClass().getSimpleName();
    public String email;
    public String password;

	public String uuid;
	public String phone_name;
    public String pushtoken;
    public String platform;

    public String error;

    public String created_date;
    public String updated_date;


	@Override
	public PhoneInfo clone() {
		try {
			return (PhoneInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

    /**
     * Prints every field except error, one per line, with null fields shown as the text null.
     */
    public String toString()
    {
            return new StringBuilder().append(
                    "email:" + email + "\n").append(
                    "password:"+ password + "\n").append(
                    "uuid:" + uuid + "\n").append(
                    "phone_name:" + phone_name + "\n").append(
                    "pushtoken:"+ pushtoken + "\n").append(
                    "platform:"+ platform + "\n").append(
                    "created_date:"+ created_date + "\n").append(
                    "updated_date:"+ updated_date).toString();
    }
}
