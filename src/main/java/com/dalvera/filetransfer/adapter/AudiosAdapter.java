/*
 * Lists the device's music files from MediaStore in a RecyclerView, showing each file's name and
 * size and letting the user toggle a selection capped by a pick limit. The constructor queries
 * MediaStore once, filling audiosPath with paths in row order and audios with a matching
 * AudioPickerModel selection flag per row. Tapping a row flips that flag, adds or removes the path
 * in the public selectedAudios list, and moves pickLimit down or up. When no audio is found, the
 * constructor casts the context to AudioPickerActivity to show its empty-state text.
 */
package com.dalvera.filetransfer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.activity.AudioPickerActivity;
import com.dalvera.filetransfer.model.AudioPickerModel;

import java.io.File;
import java.util.ArrayList;

public class AudiosAdapter extends RecyclerView.Adapter<AudiosAdapter.MyViewHolder>
{
    private Context context;
    /**
     * count is the cursor's row count and serves as the item count; pickLimit is the number of
     * picks still allowed, where 0 blocks any further pick.
     */
    private int count=0, pickLimit=0;
    private ArrayList<AudioPickerModel> audios = new ArrayList<>();
    /**
     * audiosPath and audios are parallel: index i of both refers to the same cursor row.
     * selectedAudios holds paths in the order they were tapped.
     */
    public ArrayList<String> selectedAudios = new ArrayList<>(), audiosPath = new ArrayList<>();
    /**
     * Scratch values overwritten on every bind; they carry nothing between rows.
     */
    private long sizeInBytes, sizeInKiloBytes, sizeInMegaBytes, sizeInGigaBytes;
    private String size;

    public AudiosAdapter(Context context, int pickLimit)
    {
        this.context = context;
        this.pickLimit = pickLimit;

        getAudios();

        // Emptiness is judged from the paths actually read, not from count.
        if(audiosPath.size() == 0)
        {
            ((AudioPickerActivity) context).noAudiosText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public AudiosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_audios_view, parent, false);
        return new AudiosAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AudiosAdapter.MyViewHolder holder, int position)
    {
        // Reads the file's length from disk on every bind; File.length gives 0 for a missing file,
        // which shows as "0B".
        sizeInBytes = new File(audiosPath.get(position)).length();

        //convert bytes into other bigger units of size to reduce number of digits
        if(sizeInBytes < 1024)
        {
            size = Integer.toString((int)sizeInBytes)+"B";
        }

        else if(sizeInBytes >= 1024 && sizeInBytes < 1048576)
        {
            // Integer division truncates at each step, e.g. 3000 bytes gives 2, shown as "2KB".
            sizeInKiloBytes = sizeInBytes/1024;
            size = Integer.toString((int)sizeInKiloBytes)+"KB";
        }

        else if(sizeInBytes >= 1048576 && sizeInBytes < 1073741824)
        {
            sizeInKiloBytes = sizeInBytes/1024;
            // e.g. 1572864 bytes gives 1536 KB, then 1 MB, shown as "1MB".
            sizeInMegaBytes = sizeInKiloBytes/1024;
            size = Integer.toString((int)sizeInMegaBytes)+"MB";
        }

        else
        {
            sizeInKiloBytes = sizeInBytes/1024;
            sizeInMegaBytes = sizeInKiloBytes/1024;
            sizeInGigaBytes = sizeInMegaBytes/1024;
            size = Integer.toString((int)sizeInGigaBytes)+"GB";
        }

        // Shows the text after the last '/', e.g. "/sdcard/Music/a.mp3" becomes "a.mp3"; with no
        // '/', lastIndexOf gives -1 and the whole path is shown.
        holder.audioName.setText(audiosPath.get(position).substring(audiosPath.get(position).lastIndexOf("/")+1));
        holder.audioSize.setText(size);

        // This is done to prevent incorrect selection marking on recycled views
        if(audios.get(holder.getAdapterPosition()).isSelected())
        {
            holder.selectedAudioLayout.setVisibility(View.VISIBLE);
        }

        else
        {
            holder.selectedAudioLayout.setVisibility(View.GONE);
        }

        holder.audioLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read when the click happens, so a holder rebound to another row
                // acts on its current row rather than the one it was first bound to.
                if(!audios.get(holder.getAdapterPosition()).isSelected())
                {
                    if(pickLimit == 0)
                    {
                        Toast.makeText(context,"You cannot select more than 30 audios for one transfer",Toast.LENGTH_SHORT).show();
                    }

                    else
                    {
                        // The path list, the model flag, the marker and the remaining limit change
                        // together, keeping selectedAudios and the flags in step.
                        selectedAudios.add(audiosPath.get(holder.getAdapterPosition()));
                        audios.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedAudioLayout.setVisibility(View.VISIBLE);
                        --pickLimit;
                    }
                }

                else
                {
                    // The path is in selectedAudios because a flag is set only when its path is
                    // added; remove(int) then drops that exact entry.
                    int index = selectedAudios.indexOf(audiosPath.get(holder.getAdapterPosition()));
                    audios.get(holder.getAdapterPosition()).setSelected(false);
                    selectedAudios.remove(index);
                    holder.selectedAudioLayout.setVisibility(View.GONE);
                    ++pickLimit;
                }
            }
        });
    }

    private void getAudios()
    {
        String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME };
        // The IS_MUSIC filter keeps only rows MediaStore flags as music; the DATA column supplies
        // each file's path.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        // If the query returns no rows, moveToFirst fails and the loop still reads a row. The
        // catch handles the resulting exception, and finally closes the cursor either way.
        count = cursor.getCount();

        try
        {
            cursor.moveToFirst();

            do
            {
                // The column index is the same for every row; it is looked up again on each pass.
                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                audiosPath.add(cursor.getString(pathColumn));

                AudioPickerModel audioPickerModel = new AudioPickerModel();
                audioPickerModel.setAudio(cursor.getString(pathColumn));
                audioPickerModel.setSelected(false);
                audios.add(audioPickerModel);
            }

            while (cursor.moveToNext());
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        finally
        {
            cursor.close();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout audioLayout, selectedAudioLayout;
        private TextView audioName, audioSize;

        public MyViewHolder(View itemView)
        {
            super(itemView);

            audioLayout = itemView.findViewById(R.id.audio_layout);
            selectedAudioLayout = itemView.findViewById(R.id.selected_audio_view);
            audioName = itemView.findViewById(R.id.audio_name);
            audioSize = itemView.findViewById(R.id.audio_size);
        }
    }
}
