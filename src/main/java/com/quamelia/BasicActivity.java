/*
 * Base for activities that fill themselves with loaded data: subclasses supply how to set up a
 * result, whether data is present and a background file name, and the base checks whether stored
 * credentials exist.
 */
package com.quamelia;

import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.storage.AppPreferences;

public abstract class BasicActivity extends AppCompatActivity {

    protected abstract void setupData(String result);

    protected abstract boolean hasData();

    protected abstract String getBackgroundFileName();

    protected boolean isCredentialAvailable() {
        AppPreferences prefs = new AppPreferences(this);
        // Both stored strings must be non-empty, and the preferences return an empty string for a
        // key never written, so a device that never saved a login counts as having no credentials.
        return prefs.getUsername().length() > 0 && prefs.getPassword().length() > 0;
    }
}
