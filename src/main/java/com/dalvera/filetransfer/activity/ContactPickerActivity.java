/*
 * Shows phone contacts in a vertical list and, on confirm, passes the adapter's selectedContacts
 * to ContactSendActivity as the "contact_array" extra. initializeView binds the views and hides
 * the confirm button before ContactsAdapter is attached. The confirm button and noContactsText are
 * public so that code outside this class can change them. Unlike the other pickers, the confirm
 * handler has no empty-selection check, because the button starts hidden.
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

import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.adapter.ContactsAdapter;
import com.dalvera.filetransfer.analytics.Analytics;

/**
 * Lists phone contacts via ContactsAdapter and hands the chosen ones to ContactSendActivity. The
 * adapter shows the confirm button only while something is picked.
 */
public class ContactPickerActivity extends AppCompatActivity
{
    private Toolbar mToolbar;
    private ContactsAdapter adapter;
    private Analytics analytics;
    public TextView noContactsText;
    /**
     * Public, unlike the confirm buttons of the other pickers; initializeView sets it to GONE at
     * start.
     */
    public ImageButton confirmButton;
    private RecyclerView contactsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);

        analytics = new Analytics(this);

        // Has to come before the adapter setup, which needs contactsView and confirmButton.
        initializeView();

        adapter = new ContactsAdapter(this);
        contactsView.setLayoutManager(new LinearLayoutManager(this));
        contactsView.setHasFixedSize(true);
        contactsView.setAdapter(adapter);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                analytics.sendEventAnalytics("Contacts Selected", "Confirm Button Tapped");
                Intent contactSendIntent = new Intent(ContactPickerActivity.this, ContactSendActivity.class);
                // PickerTest reads this extra back with getSerializableExtra as a list of
                // ContactPickerModel, which is Serializable.
                contactSendIntent.putExtra("contact_array", adapter.selectedContacts);
                startActivity(contactSendIntent);
                // Finishing drops the picker from the back stack once the send screen has started.
                finish();
            }
        });

        analytics.sendScreenAnalytics(ContactPickerActivity.this, "Contact Picker Screen");
    }

    private void initializeView()
    {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_contacts);
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        confirmButton = mToolbar.findViewById(R.id.choose_icon);
        // Because the button starts hidden, the first confirm tap cannot come before a pick.
        confirmButton.setVisibility(View.GONE);
        contactsView = findViewById(R.id.contacts_view);
        noContactsText = findViewById(R.id.no_contacts_texts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow closes the picker; the method returns false for every item.
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return false;
    }
}
