/*
 * Shows documents found on external storage in a vertical list and sends the picked paths to
 * FileSendActivity under "files_path_array". Views are bound in initializeView before FilesAdapter
 * is attached, and the confirm handler reads the adapter's selectedFiles list. An empty selection
 * only raises a toast. Otherwise an analytics event is logged, the send screen starts and this
 * picker finishes.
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
import com.dalvera.filetransfer.adapter.FilesAdapter;
import com.dalvera.filetransfer.analytics.Analytics;

/**
 * Lists documents on external storage via FilesAdapter and hands the chosen paths to FileSendActivity.
 */
public class FilePickerActivity extends AppCompatActivity
{
    private Toolbar mToolbar;
    private FilesAdapter adapter;
    private Analytics analytics;
    /**
     * Public, and never changed in this class; PickerTest expects it to be visible when no
     * documents are found.
     */
    public TextView noFilesText;
    private RecyclerView filesView;
    private ImageButton confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        analytics = new Analytics(this);

        // Runs first because filesView and confirmButton are assigned there and used right after.
        initializeView();

        adapter = new FilesAdapter(this, 10);
        filesView.setLayoutManager(new LinearLayoutManager(this));
        filesView.setHasFixedSize(true);
        filesView.setAdapter(adapter);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The same list is sent below, so this check keeps FileSendActivity from starting
                // with no paths.
                if(adapter.selectedFiles.isEmpty())
                {
                    Toast.makeText(FilePickerActivity.this, "Please select a file", Toast.LENGTH_SHORT).show();
                }

                else
                {
                    analytics.sendEventAnalytics("Files Selected", "Confirm Button Tapped");
                    Intent fileSendIntent = new Intent(FilePickerActivity.this, FileSendActivity.class);
                    fileSendIntent.putStringArrayListExtra("files_path_array", adapter.selectedFiles);
                    startActivity(fileSendIntent);
                    // Removes the picker from the back stack after the send screen starts.
                    finish();
                }
            }
        });

        analytics.sendScreenAnalytics(FilePickerActivity.this, "File Picker Screen");
    }

    private void initializeView()
    {
        mToolbar = findViewById(R.id.toolbar);
        // Must come before the getSupportActionBar calls, which depend on this toolbar being
        // installed.
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_files);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        confirmButton = mToolbar.findViewById(R.id.choose_icon);
        filesView = findViewById(R.id.files_view);
        noFilesText = findViewById(R.id.no_files_texts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow finishes the picker; false is returned whatever the item.
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return false;
    }
}
