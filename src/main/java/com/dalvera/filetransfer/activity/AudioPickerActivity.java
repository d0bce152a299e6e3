/*
 * Shows the device's music in a vertical list and sends the picked file paths to FileSendActivity
 * under the "files_path_array" extra. onCreate binds the views in initializeView and then attaches
 * an AudiosAdapter, which owns the selection list that the confirm handler reads. With nothing
 * picked, confirm only shows a toast. Otherwise it logs an analytics event, starts the send screen
 * and finishes this one.
 */
package com.dalvera.filetransfer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.adapter.AudiosAdapter;
import com.dalvera.filetransfer.analytics.Analytics;

/**
 * Lists device music via AudiosAdapter and hands the chosen paths to FileSendActivity.
 */
public class AudioPickerActivity extends AppCompatActivity
{
    private Toolbar mToolbar;
    private AudiosAdapter adapter;
    private Analytics analytics;
    /**
     * Public, and never changed in this class; PickerTest expects it to be visible when there are
     * no music rows.
     */
    public TextView noAudiosText;
    private RecyclerView audiosView;
    private ImageButton confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_picker);

        analytics = new Analytics(this);

        // Must run before the adapter setup below, which uses the audiosView and confirmButton
        // assigned there.
        initializeView();

        adapter = new AudiosAdapter(this, 30);
        audiosView.setLayoutManager(new LinearLayoutManager(this));
        // Lets RecyclerView skip re-measuring the list when the adapter contents change.
        audiosView.setHasFixedSize(true);
        audiosView.setAdapter(adapter);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(adapter.selectedAudios.isEmpty())
                {
                    Toast.makeText(AudioPickerActivity.this, "Please select an audio", Toast.LENGTH_SHORT).show();
                }

                else
                {
                    analytics.sendEventAnalytics("Audios Selected", "Confirm Button Tapped");
                    Intent fileSendIntent = new Intent(AudioPickerActivity.this, FileSendActivity.class);
                    fileSendIntent.putStringArrayListExtra("files_path_array", adapter.selectedAudios);
                    startActivity(fileSendIntent);
                    // Finishing removes the picker from the back stack, so Back from the send
                    // screen does not return here.
                    finish();
                }
            }
        });

        analytics.sendScreenAnalytics(AudioPickerActivity.this, "Audio Picker Screen");
    }

    private void initializeView()
    {
        mToolbar = findViewById(R.id.toolbar);
        // Must come before the getSupportActionBar calls, which rely on this toolbar being
        // installed as the action bar.
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_audios);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        // The confirm button is part of the toolbar layout, so it is looked up through the
        // toolbar.
        confirmButton = mToolbar.findViewById(R.id.choose_icon);
        audiosView = findViewById(R.id.audios_view);
        noAudiosText = findViewById(R.id.no_audios_texts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's Up arrow closes the picker; the method returns false for every item.
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return false;
    }
}
