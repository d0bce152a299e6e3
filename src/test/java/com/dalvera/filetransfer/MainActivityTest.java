/*
 * Builds MainActivity from the package manager's launch intent, clicks each button and reads each
 * started intent from the activity shadow. A second test writes the feedback flag through one
 * SharedPreference and reads it back through fresh ones.
 */
package com.dalvera.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalvera.filetransfer.activity.AudioPickerActivity;
import com.dalvera.filetransfer.activity.ContactPickerActivity;
import com.dalvera.filetransfer.activity.FilePickerActivity;
import com.dalvera.filetransfer.activity.FileReceiveActivity;
import com.dalvera.filetransfer.activity.ImagePickerActivity;
import com.dalvera.filetransfer.activity.MainActivity;
import com.dalvera.filetransfer.activity.VideoPickerActivity;
import com.dalvera.filetransfer.preference.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's launcher is the home screen, and each of its buttons opens its screen.
 * Running this test starts the app in its host. Also the feedback flag that the app keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherHomeScreenOpensEachScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher entry from the merged manifest, so a wrong launcher activity fails
        // here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(app.getString(R.string.app_name), home.getSupportActionBar().getTitle());

        // Same order as MainActivity's BUTTONS and SCREENS; index i of one array pairs with index
        // i of the other.
        int[] buttons = {R.id.photos_button, R.id.videos_button, R.id.audio_button, R.id.files_button,
                R.id.contacts_button, R.id.receive_button};
        Class<?>[] screens = {ImagePickerActivity.class, VideoPickerActivity.class, AudioPickerActivity.class,
                FilePickerActivity.class, ContactPickerActivity.class, FileReceiveActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // intent from this click.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void feedbackFlagIsKeptAcrossInstances() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric starts each test with empty preferences, so the default must read false.
        assertFalse(new SharedPreference(app).getUserFeedback());
        new SharedPreference(app).setUserFeedback(true);
        // A new instance reads the flag, showing that it was stored rather than kept in the
        // writer's fields.
        assertTrue(new SharedPreference(app).getUserFeedback());
    }
}
