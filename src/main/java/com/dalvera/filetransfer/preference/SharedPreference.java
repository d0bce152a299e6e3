/*
 * Persists one boolean user-feedback flag in the private share_data_preference file, using a
 * reader and a single editor, both created in the constructor.
 */
package com.dalvera.filetransfer.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    private static final String PREF_NAME = "share_data_preference";
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    private static final String USER_FEEDBACK = "user_feedback";

    public SharedPreference(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = sharedPreferences.edit();
    }

    public void setUserFeedback(boolean store) {
        editor.putBoolean(USER_FEEDBACK, store);
        // commit writes synchronously, so the flag is saved before this returns.
        editor.commit();
    }

    public boolean getUserFeedback() {
        // An unset flag reads as false.
        return sharedPreferences.getBoolean(USER_FEEDBACK, false);
    }

}
