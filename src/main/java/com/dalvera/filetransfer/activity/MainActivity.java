/*
 * Home screen that connects each button to the screen it opens, using itself as the single click
 * listener for all of them.
 */
package com.dalvera.filetransfer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dalvera.filetransfer.R;

/**
 * Home screen: one button a picker, and one for the receive screen.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Parallel to SCREENS: the button at index i opens the activity at index i, so any entry must
     * be added or moved in both arrays together.
     */
    private static final int[] BUTTONS = {R.id.photos_button, R.id.videos_button, R.id.audio_button,
            R.id.files_button, R.id.contacts_button, R.id.receive_button};
    private static final Class<?>[] SCREENS = {ImagePickerActivity.class, VideoPickerActivity.class,
            AudioPickerActivity.class, FilePickerActivity.class, ContactPickerActivity.class,
            FileReceiveActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Scans every pair without breaking out; the ids differ, so at most one screen starts, and
        // a view outside BUTTONS starts none.
        for (int i = 0; i < BUTTONS.length; i++) {
            if (view.getId() == BUTTONS[i]) {
                startActivity(new Intent(this, SCREENS[i]));
            }
        }
    }
}
