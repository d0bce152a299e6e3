/*
 * Wraps Firebase Analytics: events are logged with one string stored under the key "value", and
 * screens are recorded against the given activity.
 */
package com.dalvera.filetransfer.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    FirebaseAnalytics firebaseAnalytics;

    public Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendEventAnalytics(String event, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);

        firebaseAnalytics.logEvent(event, params);
    }

    public void sendScreenAnalytics(Activity activity, String screenName) {
        // A null class override lets Firebase use the activity's own class name.
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }
}
