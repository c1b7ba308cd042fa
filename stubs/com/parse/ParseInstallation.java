/*
 * Stand-in for Parse's installation (push service SDK): its fields, "channels" among them, are
 * kept as JSON in the device's preferences; saveInBackground writes them.
 */
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields live only as JSON in this device's preferences; unlike Parse, whose saveInBackground
 * sends the installation to its server, saving here just writes them locally.
 */
public final class ParseInstallation {

    static ParseInstallation sCurrent;

    private final JSONObject mFields;

    private ParseInstallation(JSONObject fields) {
        mFields = fields;
    }

    private static SharedPreferences prefs() {
        return Parse.sContext.getSharedPreferences("com.parse.installation", Context.MODE_PRIVATE);
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            try {
                sCurrent = new ParseInstallation(new JSONObject(prefs().getString("installation", "{}")));
            } catch (JSONException e) {
                sCurrent = new ParseInstallation(new JSONObject());
            }
        }
        return sCurrent;
    }

    public void put(String key, Object value) {
        try {
            mFields.put(key, value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String key) {
        return mFields.isNull(key) ? null : mFields.optString(key);
    }

    JSONArray getChannels() {
        JSONArray channels = mFields.optJSONArray("channels");
        return channels != null ? channels : new JSONArray();
    }

    public void saveInBackground() {
        prefs().edit().putString("installation", mFields.toString()).apply();
    }
}
