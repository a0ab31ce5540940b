/*
 * Callback pair that bundle calls with the parsed reply: ok when status is OK, fail otherwise.
 */
package com.hs.kbro.kbrohs.api;

import org.json.JSONObject;

public interface HandlePost {
    public void ok(JSONObject json);
    public void fail(JSONObject json);
}
