/*
 * Builds its screen from R.xml.preferences, and PreferenceActivity saves each change to the app's
 * default shared preferences.
 */
package com.alnolia.EEAKA;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
        * The notification settings that NotificationsMessagingService reads.
*/
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
