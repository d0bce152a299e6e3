/*
 * Checks VideoPickerActivity's banner and analytics behaviour under Robolectric by counting
 * ShadowLog messages. One test drives the screen through a failed banner load and then an offline
 * resume. The other seeds one video row, picks it and confirms, then reads the first and last
 * analytics log lines.
 */
package com.dalvera.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalvera.filetransfer.activity.VideoPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/**
 * Ads and analytics as the screens run them, over the stand-ins in stubs/: the banner has no ad to
 * load, and analytics goes to the log.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

    /**
     * Counts exact message matches under one tag; a line with any extra text is not counted.
     */
    private static int count(String tag, String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) n++;
        }
        return n;
    }

    @Test
    public void bannerHidesWhenItsLoadFailsAndRetriesEveryTenSecondsOffline() {
        ActivityController<VideoPickerActivity> controller = Robolectric.buildActivity(VideoPickerActivity.class).setup();
        View banner = controller.get().findViewById(R.id.adView);
        // setup() runs create, start and resume, so by this point exactly one banner load is
        // expected to have failed.
        assertEquals(1, count("Ads", "onAdFailedToLoad: No fill"));
        assertEquals(View.GONE, banner.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to code that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after the first idle, so only the recalls of the next ten seconds are compared.
        int recalls = count("Ads", "Recall");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Exactly one more recall after ten seconds, with the failure count still at one, shows
        // retries running while offline without another failed load.
        assertEquals(recalls + 1, count("Ads", "Recall"));
        assertEquals(1, count("Ads", "onAdFailedToLoad: No fill"));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void screenAndTapReachTheAnalyticsLog() {
        // Registers TableProvider for the MediaStore authority, so the picker's query sees the row
        // inserted below.
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        ContentValues video = new ContentValues();
        video.put(MediaStore.MediaColumns.DATA, "/sdcard/Movies/clip.mp4");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        VideoPickerActivity screen = Robolectric.buildActivity(VideoPickerActivity.class).setup().get();

        ((RecyclerView) screen.findViewById(R.id.videos_view)).getLayoutManager().findViewByPosition(0).performClick();
        screen.findViewById(R.id.choose_icon).performClick();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The screen event comes first because onCreate logs it, and the confirm event is expected
        // as the latest line.
        assertTrue(logs.get(0).msg.startsWith("screen Video Picker Screen"));
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("event Videos Selected Bundle[{value=Confirm Button Tapped}]"));
    }
}
