/*
 * Returns an identifier that stays fixed per install: the first call stores a random UUID under
 * "UUID" in private preferences, and later calls read it back.
 */
package com.hs.kbro.kbrohs.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Uuid {

    public static String GetID(Context context, String value) {
        String UUID_value = UUID.randomUUID().toString();//app uid
        SharedPreferences uuid = context.getSharedPreferences("UUID", Context.MODE_PRIVATE);
        if (uuid.contains("UUID")) {
            UUID_value = uuid.getString("UUID", "");
        } else {
            if (UUID_value != null) {

                uuid.edit().putString("UUID", UUID_value).commit();
            }
        }

        return UUID_value;
    }
}
