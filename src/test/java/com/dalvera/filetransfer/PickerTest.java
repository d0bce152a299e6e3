/*
 * Opens each picker the way a user does, through a home-screen button, after seeding rows into
 * TableProvider and real files on Robolectric's external storage. Helpers scroll to a row by
 * position and read the intent that confirm starts. Each test then checks list order, shown text,
 * the pick limit, duplicates and the extras handed to FileSendActivity or ContactSendActivity.
 * Rows are fetched again after clicks because a RecyclerView may rebind or replace row views.
 */
package com.dalvera.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.filetransfer.activity.ContactSendActivity;
import com.dalvera.filetransfer.activity.FileSendActivity;
import com.dalvera.filetransfer.activity.MainActivity;
import com.dalvera.filetransfer.model.ContactPickerModel;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The pickers, each opened from the home screen, over MediaStore and contacts rows that
 * TableProvider holds and real files under external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both authorities go to TableProvider, so picker queries for media and for phone contacts
        // reach the rows inserted by the tests.
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        // The manifest's PicassoProvider, which Robolectric does not start by itself
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
    }

    /**
     * Makes a real file of exactly size bytes and creates its parent folders; the length is what
     * the pickers show as the size, and the contents are never written.
     */
    private static File file(String path, long size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /**
     * Inserts one MediaStore row whose DATA column is the new file's absolute path, plus one extra
     * column. It returns that path so it can be compared with the sent extra.
     */
    private String media(Uri uri, String path, long size, String column, long value) throws IOException {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file(path, size).getPath());
        row.put(column, value);
        app.getContentResolver().insert(uri, row);
        return row.getAsString(MediaStore.MediaColumns.DATA);
    }

    /**
     * Inserts a phone row with a display name and number, the two fields that ContactPickerModel
     * compares.
     */
    private void contact(String name, String number) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
    }

    /** Opens a screen with the home screen's button, as a user does. */
    private Activity open(int button) {
        // A fresh home screen on each call, so tests that open several pickers never read another
        // click's intent.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity screen = (Activity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
        // Runs any work the new screen posted to the main thread, so the screen has settled before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a bad class name into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The row at a position, scrolled to and laid out as the next frame shows it. */
    private static View row(Activity screen, int list, int position) {
        RecyclerView view = screen.findViewById(list);
        // Scrolls, then idles so the row gets laid out; findViewByPosition returns null for rows
        // that are not laid out.
        view.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return view.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent confirm(Activity screen) {
        screen.findViewById(R.id.choose_icon).performClick();
        // Returns null when the click starts nothing, as happens when nothing is selected.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void photosNewestFirstPickTwoAndSend() throws IOException {
        // The DATE_TAKEN values 1000 and 2000 set the order; the newer photo is expected at
        // position 0.
        String older = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/old.jpg", 10, MediaStore.Images.Media.DATE_TAKEN, 1000);
        String newer = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/new.jpg", 10, MediaStore.Images.Media.DATE_TAKEN, 2000);
        Activity screen = open(R.id.photos_button);

        // Taps go to the image view inside each row, not to the row itself.
        row(screen, R.id.images_view, 0).findViewById(R.id.image_view).performClick();
        row(screen, R.id.images_view, 1).findViewById(R.id.image_view).performClick();
        // Row 0 is fetched again after the taps, so the check sees its current binding.
        assertEquals(View.VISIBLE, row(screen, R.id.images_view, 0).findViewById(R.id.selected_image_view).getVisibility());
        Intent send = confirm(screen);
        assertEquals(FileSendActivity.class.getName(), send.getComponent().getClassName());
        // Row 0 and then row 1 were tapped, giving newer and then older.
        assertEquals(Arrays.asList(newer, older), send.getStringArrayListExtra("files_path_array"));
    }

    @Test
    public void videosShowSizePickTwoAndSend() throws IOException {
        // 3000 bytes is expected to show as 2KB: 3000 / 1024 = 2.93, with the fraction dropped.
        String first = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/a.mp4", 3000, "is_music", 0);
        String second = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/b.mp4", 20, "is_music", 0);
        Activity screen = open(R.id.videos_button);

        assertEquals("a.mp4", text(row(screen, R.id.videos_view, 0), R.id.video_name));
        assertEquals("2KB", text(row(screen, R.id.videos_view, 0), R.id.video_size));
        // Confirm with nothing picked starts nothing and shows the video toast; the null intent it
        // returns is ignored.
        confirm(screen);
        assertEquals("Please select a video", ShadowToast.getTextOfLatestToast());
        // Tapping row 1 before row 0 checks that the sent list keeps tap order, not list order.
        row(screen, R.id.videos_view, 1).performClick();
        row(screen, R.id.videos_view, 0).performClick();
        Intent send = confirm(screen);
        assertEquals(FileSendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(Arrays.asList(second, first), send.getStringArrayListExtra("files_path_array"));
    }

    @Test
    public void audioListsMusicOnlyPickTwoAndSend() throws IOException {
        String song = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", 500, MediaStore.Audio.Media.IS_MUSIC, 1);
        // IS_MUSIC is 0 for this row, and the count below expects it to be left out.
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Ringtones/ring.ogg", 500, MediaStore.Audio.Media.IS_MUSIC, 0);
        String tune = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/tune.mp3", 5000, MediaStore.Audio.Media.IS_MUSIC, 1);
        Activity screen = open(R.id.audio_button);

        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.audios_view)).getAdapter().getItemCount());
        assertEquals("tune.mp3", text(row(screen, R.id.audios_view, 1), R.id.audio_name));
        // 500 bytes is under 1024, so it is expected to show in bytes as 500B.
        assertEquals("500B", text(row(screen, R.id.audios_view, 0), R.id.audio_size));
        row(screen, R.id.audios_view, 0).performClick();
        row(screen, R.id.audios_view, 1).performClick();
        assertEquals(Arrays.asList(song, tune), confirm(screen).getStringArrayListExtra("files_path_array"));
    }

    @Test
    public void documentsPickTwoAndSend() throws IOException {
        String report = file("Documents/report.pdf", 10).getPath();
        String slides = file("Documents/slides.ppt", 10).getPath();
        Activity screen = open(R.id.files_button);

        // The rows are tapped in either order because the listing order of the files is not
        // asserted.
        row(screen, R.id.files_view, 1).performClick();
        row(screen, R.id.files_view, 0).performClick();
        ArrayList<String> picked = confirm(screen).getStringArrayListExtra("files_path_array");
        // The size check catches a repeated path that the set comparison below would hide.
        assertEquals(2, picked.size());
        assertEquals(new HashSet<>(Arrays.asList(report, slides)), new HashSet<>(picked));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void contactsPickTwoAndSend() {
        contact("Bo", "555-0102");
        contact("Ana", "+34 600 000 001");
        Activity screen = open(R.id.contacts_button);

        // Ana was inserted second yet is expected at row 0, so the list is not in insertion order.
        assertEquals("Ana", text(row(screen, R.id.contacts_view, 0), R.id.contact_name));
        assertEquals("+34 600 000 001", text(row(screen, R.id.contacts_view, 0), R.id.contact_number));
        row(screen, R.id.contacts_view, 0).performClick();
        row(screen, R.id.contacts_view, 1).performClick();
        Intent send = confirm(screen);
        assertEquals(ContactSendActivity.class.getName(), send.getComponent().getClassName());
        // ContactPickerModel is Serializable, so the list comes back through getSerializableExtra.
        ArrayList<ContactPickerModel> picked = (ArrayList<ContactPickerModel>) send.getSerializableExtra("contact_array");
        assertEquals("Ana", picked.get(0).getContactName());
        assertEquals("555-0102", picked.get(1).getContactNumber());
    }

    @Test
    public void pickLimitRefusesOneMore() throws IOException {
        // Six videos, one more than the limit that the expected toast names.
        for (int i = 0; i < 6; i++) {
            media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/" + i + ".mp4", 10, "is_music", 0);
        }
        Activity screen = open(R.id.videos_button);
        for (int i = 0; i < 6; i++) {
            row(screen, R.id.videos_view, i).performClick();
        }
        assertEquals("You cannot select more than 5 videos for one transfer", ShadowToast.getTextOfLatestToast());
        // The sixth row stays unmarked, and only five paths are sent.
        assertEquals(View.GONE, row(screen, R.id.videos_view, 5).findViewById(R.id.selected_video_view).getVisibility());
        assertEquals(5, confirm(screen).getStringArrayListExtra("files_path_array").size());
    }

    @Test
    public void emptyStoresShowTheNoItemsText() {
        // No rows or files are seeded, so every picker opens on an empty source; the two arrays
        // pair by index.
        int[] buttons = {R.id.photos_button, R.id.videos_button, R.id.audio_button, R.id.files_button, R.id.contacts_button};
        int[] texts = {R.id.no_images_texts, R.id.no_videos_texts, R.id.no_audios_texts, R.id.no_files_texts, R.id.no_contacts_texts};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, open(buttons[i]).findViewById(texts[i]).getVisibility());
        }
    }

    @Test
    public void documentsListOnlyTheListedEndingsEachWithItsIconAndSize() throws IOException {
        // Seven allowed endings at 10 bytes each; names and icons pair by index, with .doc and
        // .docx both using ic_doc.
        String[] names = {"a.pdf", "b.xls", "c.doc", "d.docx", "e.ppt", "f.rar", "g.zip"};
        int[] icons = {R.drawable.ic_pdf, R.drawable.ic_xls, R.drawable.ic_doc, R.drawable.ic_doc, R.drawable.ic_ppt,
                R.drawable.ic_rar, R.drawable.ic_zip};
        for (String name : names) {
            file("Download/" + name, 10);
        }
        // A .txt file is expected to be left out of the list.
        file("Download/notes.txt", 10);
        // 3 * 1048576 + 5 = 3145733 bytes, just over 3 MB, expected as 3MB; both of these files
        // sit in a subfolder, so the listing must reach nested folders.
        file("Download/deep/big.zip", 3 * 1048576 + 5);
        file("Download/deep/mid.pdf", 2048);
        Activity screen = open(R.id.files_button);

        // 9 = seven top-level files + mid.pdf + big.zip, with notes.txt excluded.
        assertEquals(9, ((RecyclerView) screen.findViewById(R.id.files_view)).getAdapter().getItemCount());
        // Keyed by name because row order is not fixed; each value is the icon resource id and the
        // size text.
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < 9; i++) {
            View row = row(screen, R.id.files_view, i);
            ImageView icon = row.findViewById(R.id.audio_icon);
            shown.put(text(row, R.id.audio_name), shadowOf(icon.getDrawable()).getCreatedFromResId() + " " + text(row, R.id.audio_size));
        }
        for (int i = 0; i < names.length; i++) {
            // Each allowed file must show its own icon and 10B.
            assertEquals(names[i], icons[i] + " 10B", shown.get(names[i]));
        }
        // 2048 bytes is exactly 2 * 1024, so it shows as 2KB.
        assertEquals(R.drawable.ic_pdf + " 2KB", shown.get("mid.pdf"));
        assertEquals(R.drawable.ic_zip + " 3MB", shown.get("big.zip"));
    }

    @Test
    public void duplicateContactIsRefusedAndConfirmShowsOnlyWithAPick() {
        contact("Ana", "555-0101");
        // The same name and number twice; ContactPickerModel.equals treats the two rows as equal.
        contact("Ana", "555-0101");
        Activity screen = open(R.id.contacts_button);
        View confirm = screen.findViewById(R.id.choose_icon);
        assertEquals(View.GONE, confirm.getVisibility());

        row(screen, R.id.contacts_view, 0).performClick();
        // Idle runs pending main-thread work before the visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // The second Ana row is refused with a toast instead of being picked.
        row(screen, R.id.contacts_view, 1).performClick();
        assertEquals("You have already selected this contact, it might be a duplicate", ShadowToast.getTextOfLatestToast());
        // Tapping the picked row again unpicks it and leaves nothing picked, so the button hides.
        row(screen, R.id.contacts_view, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, confirm.getVisibility());
    }
}
