/*
 * Lists every phone-number row from the contacts provider, sorted by display name, and lets the
 * user select rows into the public selectedContacts list. The constructor loads all rows once into
 * contacts as ContactPickerModel objects, and count, taken from the cursor, is the item count.
 * Each bind matches the row's selection marker to its model flag and shows the host
 * ContactPickerActivity's confirm button only while at least one contact is selected, so the
 * context must be that activity. Every select or deselect calls notifyDataSetChanged, which
 * rebinds the visible rows and so updates the confirm button at once.
 */
package com.dalvera.filetransfer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.activity.ContactPickerActivity;
import com.dalvera.filetransfer.model.ContactPickerModel;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder>
{
    private Context context;
    private int count=0;
    /**
     * One model per phone row, so a contact with two numbers appears twice, each with its own
     * selection flag.
     */
    private ArrayList<ContactPickerModel> contacts = new ArrayList<>();
    /**
     * Holds the model objects taken from contacts, in the order they were tapped.
     */
    public ArrayList<ContactPickerModel> selectedContacts = new ArrayList<>();

    public ContactsAdapter(Context context)
    {
        this.context = context;
        contacts = getContacts();

        // An empty provider result shows the activity's empty-state text.
        if(contacts.size() == 0)
        {
            ((ContactPickerActivity) context).noContactsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_contact_view, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        if(contacts.get(holder.getAdapterPosition()).isSelected())
        {
            holder.selectedContactView.setVisibility(View.VISIBLE);
        }

        else
        {
            holder.selectedContactView.setVisibility(View.GONE);
        }

        // Confirm visibility is recomputed from selectedContacts on every bind; the
        // notifyDataSetChanged after each toggle is what makes this run right away.
        if(selectedContacts.size() == 0)
        {
            ((ContactPickerActivity) context).confirmButton.setVisibility(View.GONE);
        }

        else
        {
            ((ContactPickerActivity) context).confirmButton.setVisibility(View.VISIBLE);
        }

        holder.contactName.setText(contacts.get(position).getContactName());
        holder.contactNumber.setText(contacts.get(position).getContactNumber());

        holder.contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!contacts.get(holder.getAdapterPosition()).isSelected())
                {
                    // For a row not yet flagged, an equal model already in selectedContacts only
                    // raises a toast instead of being added again.
                    if(selectedContacts.contains(contacts.get(holder.getAdapterPosition())))
                    {
                        Toast.makeText(context, "You have already selected this contact, it might be a duplicate", Toast.LENGTH_SHORT).show();
                    }

                    else
                    {
                        selectedContacts.add(contacts.get(holder.getAdapterPosition()));
                        contacts.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedContactView.setVisibility(View.VISIBLE);
                        // Rebinding all rows refreshes the markers and the activity's confirm
                        // button in one pass.
                        notifyDataSetChanged();
                    }
                }

                else
                {
                    // Finds the model's place in selectedContacts so remove(int) drops that entry.
                    int index = selectedContacts.indexOf(contacts.get(holder.getAdapterPosition()));
                    contacts.get(holder.getAdapterPosition()).setSelected(false);
                    selectedContacts.remove(index);
                    holder.selectedContactView.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }
            }
        });
    }

    public ArrayList<ContactPickerModel> getContacts()
    {
        ArrayList<ContactPickerModel> contacts = new ArrayList<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]
                {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone._ID
                };

        // Rows come back sorted by display name, ascending, so the list is alphabetical.
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);

        // On an empty cursor isAfterLast is true at once, so the loop is skipped and an empty list
        // is returned.
        cursor.moveToFirst();

        count = cursor.getCount();

        while (!cursor.isAfterLast())
        {
            int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final String number = cursor.getString(numberColumnIndex);

            int nameColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            final String name = cursor.getString(nameColumnIndex);

            int idColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            // Phone._ID is the id of this phone data row, not of the contact it belongs to.
            int contactId = cursor.getInt(idColumnIndex);

            ContactPickerModel phoneContact = new ContactPickerModel();
            phoneContact.setContactId(contactId);
            phoneContact.setContactName(name);
            phoneContact.setContactNumber(number);

            if(phoneContact != null)
            {
                contacts.add(phoneContact);
            }

            // Advancing at the end of each pass is what lets isAfterLast end the loop after the
            // last row.
            cursor.moveToNext();
        }
        cursor.close();

        return contacts;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout contactLayout, selectedContactView;
        private TextView contactName;
        private TextView contactNumber;

        public MyViewHolder(View itemView) {
            super(itemView);
            contactLayout = itemView.findViewById(R.id.contact_layout);
            selectedContactView = itemView.findViewById(R.id.selected_contact_view);
            contactName = itemView.findViewById(R.id.contact_name);
            contactNumber = itemView.findViewById(R.id.contact_number);
        }
    }
}
