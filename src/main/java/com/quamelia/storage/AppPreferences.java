/*
 * Wraps one private SharedPreferences file that holds the device registration id, the login
 * username and password, a session id and the emergency contact number. Every getter returns an
 * empty string when its key was never written, so callers test for length zero rather than null.
 * Every setter uses apply(), so a later read in the same process sees the new value at once while
 * the write to disk happens in the background.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * The tests open this same file name directly to seed and check values, so renaming it or any
     * key below breaks them.
     */
    private static final String PREFS_NAME = "app_preferences";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SID = "sid";
    private static final String KEY_EMERGENCY_CONTACT_NUMBER = "emergencyContactNumber";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getRegId() {
        return prefs.getString(KEY_REG_ID, "");
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, "");
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, "");
    }

    public String getSID() {
        return prefs.getString(KEY_SID, "");
    }

    public void setSID(String sid) {
        prefs.edit().putString(KEY_SID, sid).apply();
    }

    public void updateUsernamePassword(String username, String password) {
        // Username and password go into a single edit, so they are applied together and a reader
        // never sees one updated without the other.
        prefs.edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply();
    }

    public void setEmergencyContactNumber(String number) {
        prefs.edit().putString(KEY_EMERGENCY_CONTACT_NUMBER, number).apply();
    }
}
