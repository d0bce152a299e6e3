/*
 * Lists videos from the media store with a thumbnail, name and size, and lets the user toggle a
 * bounded number of them. The constructor runs VideosLoadTask and blocks on its result, so the
 * query runs on a background thread while the constructor waits. The task fills the adapter's
 * videos model list directly and returns the matching path list. Binding formats the size, builds
 * a thumbnail and draws the selection overlay from the model flag. The click listener changes that
 * flag, the public selectedVideos list and the remaining pick count together.
 */
package com.dalvera.filetransfer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.activity.VideoPickerActivity;
import com.dalvera.filetransfer.model.VideoPickerModel;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal"})
public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.MyViewHolder> {

    // Item count, copied once from the loaded path list's size in the constructor.
    private int count = 0;
    private int pickLimit = 0;
    private Context context;
    private ArrayList<VideoPickerModel> videos = new ArrayList<>();
    public ArrayList<String> selectedVideos = new ArrayList<>();
    // Starts as an empty list, so if loading throws before the assignment, the adapter shows no
    // rows.
    public ArrayList<String> videosPath = new ArrayList<>();
    private long sizeInBytes;
    private long sizeInKiloBytes;
    private long sizeInMegaBytes;
    private long sizeInGigaBytes;
    private String size;

    public VideosAdapter(Context context, int pickLimit) {
        this.context = context;
        this.pickLimit = pickLimit;
        try {
            // get() waits until doInBackground finishes. The videos list passed in is this
            // adapter's own field, so it is already filled when this returns.
            videosPath = new VideosLoadTask(context, videos).execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // The count is fixed here, so later changes to videosPath do not change getItemCount.
        count = videosPath.size();
        if (videosPath.size() == 0)
            ((VideoPickerActivity) context).noVideosText.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public VideosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_videos_view, parent, false);
        return new VideosAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideosAdapter.MyViewHolder holder, int position) {

        // File.length() returns 0 for a missing file, which is shown as "0B".
        sizeInBytes = new File(videosPath.get(position)).length();

        // Each unit step uses truncating integer division; for example, 700,000 bytes gives 683KB,
        // and 2,000,000 bytes gives 1953 KB and then 1MB.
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

        // A new thumbnail is built from the video file on every bind. createVideoThumbnail returns
        // null when it cannot decode the file, and setImageBitmap(null) leaves the view empty.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videosPath.get(position),
                MediaStore.Video.Thumbnails.MINI_KIND);

        holder.videoThumbnail.setImageBitmap(thumbnail);
        holder.videoName.setText(videosPath.get(position).substring(videosPath.get(position).lastIndexOf('/') + 1));
        holder.videoSize.setText(size);

        // Redrawing the overlay from the model flag keeps a recycled holder from showing the
        // previous row's selection.
        if (videos.get(holder.getAdapterPosition()).isSelected())
            holder.selectedVideoLayout.setVisibility(View.VISIBLE);
        else
            holder.selectedVideoLayout.setVisibility(View.GONE);

        // The row is looked up through getAdapterPosition when the tap happens, not through the
        // position captured at bind time.
        holder.videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!videos.get(holder.getAdapterPosition()).isSelected()) {

                    // At zero remaining picks, the tap only shows a toast and nothing is selected.
                    if (pickLimit == 0)
                        Toast.makeText(context, "You cannot select more than 5 videos for one transfer", Toast.LENGTH_SHORT).show();
                    else {

                        selectedVideos.add(videosPath.get(holder.getAdapterPosition()));
                        videos.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedVideoLayout.setVisibility(View.VISIBLE);
                        pickLimit--;
                    }

                } else {

                    // The path's index in selectedVideos is found first, so remove(int) drops
                    // exactly that entry.
                    int index = selectedVideos.indexOf(videosPath.get(holder.getAdapterPosition()));
                    videos.get(holder.getAdapterPosition()).setSelected(false);
                    selectedVideos.remove(index);
                    holder.selectedVideoLayout.setVisibility(View.GONE);
                    pickLimit++;

                }
            }
        });
    }

    // Because the class is static, it holds no implicit reference to the adapter; it keeps only
    // the context and the model list it is given.
    @SuppressLint("StaticFieldLeak")
    public static class VideosLoadTask extends AsyncTask<Void, Void, ArrayList<String>> {

        private Context context;
        /**
         * The constructor replaces this initial list with its argument, so rows are added to the
         * caller's list.
         */
        private ArrayList<VideoPickerModel> videos = new ArrayList<>();

        /**
         * Private, yet the enclosing adapter can call it, because nested private members are
         * reachable from anywhere in the top-level class.
         */
        private VideosLoadTask(Context context, ArrayList<VideoPickerModel> videos) {
            this.context = context;
            this.videos = videos;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {

            ArrayList<String> videosPath = new ArrayList<>();
            // No sort order is passed, so rows arrive in the provider's default order, and the
            // model list and paths follow that order.
            String[] projections = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projections, null, null, null);

            try {

                // The do/while reads the first row before checking it. On an empty cursor, reading
                // row 0 throws, the catch logs the error, and an empty list is returned. The
                // cursor is closed in finally either way.
                cursor.moveToFirst();
                do {
                    int videoDataIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                    // The path and its model are added in the same pass, so the returned list and
                    // videos share indexes, which binding relies on.
                    videosPath.add(cursor.getString(videoDataIndex));

                    VideoPickerModel video = new VideoPickerModel();
                    video.setVideo(cursor.getString(videoDataIndex));
                    video.setSelected(false);
                    videos.add(video);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }

            return videosPath;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout videoLayout;
        private RelativeLayout selectedVideoLayout;
        private ImageView videoThumbnail;
        private TextView videoName;
        private TextView videoSize;

        public MyViewHolder(View itemView) {
            super(itemView);

            videoLayout = itemView.findViewById(R.id.video_layout);
            selectedVideoLayout = itemView.findViewById(R.id.selected_video_view);
            videoThumbnail = itemView.findViewById(R.id.video_icon);
            videoName = itemView.findViewById(R.id.video_name);
            videoSize = itemView.findViewById(R.id.video_size);
        }
    }
}
