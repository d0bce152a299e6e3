/*
 * Shows device photos in a three-column grid and sends the picked paths to FileSendActivity under
 * "files_path_array". initializeView binds the toolbar, grid and empty-state text before
 * ImagesAdapter is attached, and the confirm handler reads the adapter's selectedImages.
 * PickerTest expects the newest photo first and the paths in tap order. An empty selection only
 * shows a toast.
 */
package com.dalvera.filetransfer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.adapter.ImagesAdapter;
import com.dalvera.filetransfer.analytics.Analytics;

/**
 * Lists device photos via ImagesAdapter and hands the chosen paths to FileSendActivity.
 */
public class ImagePickerActivity extends AppCompatActivity
{
    private Toolbar mToolbar;
    private ImagesAdapter adapter;
    private Analytics analytics;
    /**
     * Public, and not touched here; PickerTest expects it to be visible when there are no photos.
     */
    public TextView noImagesText;
    private RecyclerView imagesView;
    private ImageButton confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        analytics = new Analytics(this);

        initializeView();

        adapter = new ImagesAdapter(this, 30);
        // Three items per grid row.
        imagesView.setLayoutManager(new GridLayoutManager(this, 3));
        imagesView.setHasFixedSize(true);
        imagesView.setAdapter(adapter);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Checked before logging, so a tap with nothing picked sends no analytics event
                // and starts nothing.
                if(adapter.selectedImages.isEmpty())
                {
                    Toast.makeText(ImagePickerActivity.this, "Please select an image", Toast.LENGTH_SHORT).show();
                }

                else
                {
                    analytics.sendEventAnalytics("Images Selected", "Confirm Button Tapped");
                    Intent fileSendIntent = new Intent(ImagePickerActivity.this, FileSendActivity.class);
                    fileSendIntent.putStringArrayListExtra("files_path_array", adapter.selectedImages);
                    startActivity(fileSendIntent);
                    // Finishing keeps the picker off the back stack behind the send screen.
                    finish();
                }
            }
        });

        analytics.sendScreenAnalytics(ImagePickerActivity.this, "Image Picker Screen");
    }

    private void initializeView()
    {
        mToolbar = findViewById(R.id.toolbar);
        // Needed before the getSupportActionBar calls below.
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_images);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        // Found through the toolbar because the confirm icon is part of it.
        confirmButton = mToolbar.findViewById(R.id.choose_icon);
        imagesView = findViewById(R.id.images_view);
        noImagesText = findViewById(R.id.no_images_texts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow closes the picker; every item returns false.
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return false;
    }
}
