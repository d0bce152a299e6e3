/*
 * Lists documents and archives found by walking external storage, and lets the user toggle a
 * bounded number of them. The constructor scans the storage tree once through getFiles, which
 * fills two lists at matching indexes: filesPath holds absolute paths and files holds a selection
 * flag for each path. onBindViewHolder formats the size, picks an icon and draws the selection
 * overlay from that flag. Its click listener updates the flag, the public selectedFiles list and
 * the remaining pick count together.
 */
package com.dalvera.filetransfer.adapter;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.activity.FilePickerActivity;
import com.dalvera.filetransfer.model.FilePickerModel;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.MyViewHolder> {

    /**
     * Number of further files the user may still select: each selection takes one and each
     * deselection gives one back.
     */
    private int pickLimit = 0;
    private Context context;
    private ArrayList<FilePickerModel> files = new ArrayList<>();
    /**
     * Selected paths in the order they were picked; entries leave this list when deselected.
     */
    public ArrayList<String> selectedFiles = new ArrayList<>();
    public ArrayList<String> filesPath = new ArrayList<>();
    /**
     * Scratch fields shared by every bind, so they only ever hold the values of the row bound
     * last.
     */
    private long sizeInBytes;
    private long sizeInKiloBytes;
    private long sizeInMegaBytes;
    private long sizeInGigaBytes;
    private String size;

    public FilesAdapter(Context context, int pickLimit) {
        this.context = context;
        this.pickLimit = pickLimit;
        // getFiles appends to this same field and returns it, so the assignment keeps the same
        // list; the whole scan runs synchronously inside the constructor.
        filesPath = getFiles(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
        // The context is cast to the picker activity only when nothing was found, so in that case
        // it must be that activity.
        if (filesPath.size() == 0)
            ((FilePickerActivity) context).noFilesText.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return filesPath.size();
    }

    @Override
    public FilesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_files_view, parent, false);
        return new FilesAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilesAdapter.MyViewHolder holder, int position) {

        // File.length() returns 0 for a path that no longer exists, which is shown as "0B".
        sizeInBytes = new File(filesPath.get(position)).length();

        // Integer division truncates at each step: 1536 bytes shows as 1KB, and 5,000,000 bytes
        // becomes 4882 KB and then 4MB.
        if (sizeInBytes < 1024) {
            size = Integer.toString((int) sizeInBytes) + "B";
        } else if (sizeInBytes >= 1024 && sizeInBytes < 1048576) {
            sizeInKiloBytes = sizeInBytes / 1024;
            size = Integer.toString((int) sizeInKiloBytes) + "KB";
        } else if (sizeInBytes >= 1048576 && sizeInBytes < 1073741824) {
            sizeInKiloBytes = sizeInBytes / 1024;
            sizeInMegaBytes = sizeInKiloBytes / 1024;
            size = Integer.toString((int) sizeInMegaBytes) + "MB";
        } else {
            sizeInKiloBytes = sizeInBytes / 1024;
            sizeInMegaBytes = sizeInKiloBytes / 1024;
            sizeInGigaBytes = sizeInMegaBytes / 1024;
            size = Integer.toString((int) sizeInGigaBytes) + "GB";
        }

        // Only the text after the last slash is shown; with no slash, lastIndexOf gives -1 and the
        // whole path is shown.
        holder.fileName.setText(filesPath.get(position).substring(filesPath.get(position).lastIndexOf('/') + 1));
        holder.fileSize.setText(size);

        // The tests use contains on the shown name and the first match wins, so a name ending in
        // ".docx" gets the DOC icon because it contains ".doc".
        if (holder.fileName.getText().toString().contains(".pdf"))
            holder.fileIcon.setImageResource(R.drawable.ic_pdf);
        else if (holder.fileName.getText().toString().contains(".xls"))
            holder.fileIcon.setImageResource(R.drawable.ic_xls);
        else if (holder.fileName.getText().toString().contains(".doc"))
            holder.fileIcon.setImageResource(R.drawable.ic_doc);
        else if (holder.fileName.getText().toString().contains(".ppt"))
            holder.fileIcon.setImageResource(R.drawable.ic_ppt);
        else if (holder.fileName.getText().toString().contains(".rar"))
            holder.fileIcon.setImageResource(R.drawable.ic_rar);
        else if (holder.fileName.getText().toString().contains(".zip"))
            holder.fileIcon.setImageResource(R.drawable.ic_zip);


        // The overlay is set from the model flag on every bind, because a recycled holder would
        // otherwise keep the overlay of the row it showed before.
        if (files.get(holder.getAdapterPosition()).isSelected())
            holder.selectedFileLayout.setVisibility(View.VISIBLE);
        else
            holder.selectedFileLayout.setVisibility(View.GONE);

        // Positions are read with getAdapterPosition when the tap happens, so the listener acts on
        // the row the holder shows at that moment.
        holder.fileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!files.get(holder.getAdapterPosition()).isSelected()) {

                    // With no picks left, the tap only shows a toast and nothing changes.
                    if (pickLimit == 0)
                        Toast.makeText(context, "You cannot select more than 10 files for one transfer", Toast.LENGTH_SHORT).show();
                    else {

                        selectedFiles.add(filesPath.get(holder.getAdapterPosition()));
                        files.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedFileLayout.setVisibility(View.VISIBLE);
                        pickLimit--;
                    }

                } else {

                    // The path's slot in selectedFiles is found first, and remove(int) then drops
                    // it by that position, so the remaining picks stay in order.
                    int index = selectedFiles.indexOf(filesPath.get(holder.getAdapterPosition()));
                    files.get(holder.getAdapterPosition()).setSelected(false);
                    selectedFiles.remove(index);
                    holder.selectedFileLayout.setVisibility(View.GONE);
                    pickLimit++;

                }
            }
        });
    }

    /**
     * Walks the tree depth-first and keeps only names ending in one of the seven listed
     * extensions, matched case-sensitively, so "A.PDF" is skipped. listFiles gives null for an
     * unreadable directory, which is then skipped. Recursive calls ignore the return value because
     * they append to the same fields.
     */
    private ArrayList<String> getFiles(File directory) {

        File[] allFiles = directory.listFiles();
        if (allFiles != null && allFiles.length > 0) {

            for (int i = 0; i < allFiles.length; i++) {

                if (allFiles[i].isDirectory())
                    getFiles(allFiles[i]);
                else if (allFiles[i].getName().endsWith(".pdf") || allFiles[i].getName().endsWith(".xls") || allFiles[i].getName().endsWith(".doc")
                        || allFiles[i].getName().endsWith(".docx") || allFiles[i].getName().endsWith(".ppt") || allFiles[i].getName().endsWith(".rar") || allFiles[i].getName().endsWith(".zip")) {

                    // The path and its model are added together, so filesPath and files keep
                    // matching indexes, which onBindViewHolder relies on.
                    filesPath.add(allFiles[i].getAbsolutePath());

                    FilePickerModel file = new FilePickerModel();
                    file.setFile(allFiles[i].getAbsolutePath());
                    file.setSelected(false);
                    files.add(file);
                }
            }
        }
        return filesPath;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout fileLayout;
        private RelativeLayout selectedFileLayout;
        private ImageView fileIcon;
        private TextView fileName;
        private TextView fileSize;

        public MyViewHolder(View itemView) {
            super(itemView);

            fileLayout = itemView.findViewById(R.id.audio_layout);
            selectedFileLayout = itemView.findViewById(R.id.selected_audio_view);
            fileIcon = itemView.findViewById(R.id.audio_icon);
            fileName = itemView.findViewById(R.id.audio_name);
            fileSize = itemView.findViewById(R.id.audio_size);
        }
    }
}
