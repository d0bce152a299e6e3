/*
 * Shows images from the device media store and lets the user toggle a bounded number of them. The
 * constructor runs getImages synchronously, which fills the imagesPath array and the photos list
 * at matching indexes and sets the row count. Binding loads each picture with Picasso and draws
 * the selection overlay from the model flag. The click listener changes that flag, the public
 * selectedImages list and the remaining pick count together.
 */
package com.dalvera.filetransfer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.activity.ImagePickerActivity;
import com.dalvera.filetransfer.model.ImagePickerModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.MyViewHolder> {

    // Row count taken from the cursor; it is the same value used to size imagesPath.
    private int count = 0;
    private int pickLimit = 0;
    private Context context;
    private ArrayList<ImagePickerModel> photos = new ArrayList<>();
    public ArrayList<String> selectedImages = new ArrayList<>();
    private String[] imagesPath;

    public ImagesAdapter(Context context, int pickLimit) {
        this.context = context;
        this.pickLimit = pickLimit;
        getImages();
        // The context is cast to the picker activity only when no images exist, so in that case it
        // must be that activity.
        if (imagesPath.length == 0)
            ((ImagePickerActivity) context).noImagesText.setVisibility(View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public ImagesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_images_view, parent, false);
        return new ImagesAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImagesAdapter.MyViewHolder holder, int position) {

        // The overlay comes from the model flag on each bind, so a recycled holder shows the right
        // state for its new row.
        if (photos.get(holder.getAdapterPosition()).isSelected())
            holder.selectedImageView.setVisibility(View.VISIBLE);
        else
            holder.selectedImageView.setVisibility(View.GONE);

        Picasso.get().load(Uri.parse("file://" + imagesPath[position])).centerCrop().fit().into(holder.imageView);

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!photos.get(holder.getAdapterPosition()).isSelected()) {

                    // pickLimit counts the remaining slots. With a limit of 3, three picks bring
                    // it to 0, and a fourth tap only shows the toast until one image is
                    // deselected.
                    if (pickLimit == 0) {
                        Toast.makeText(context, "You cannot select more than 30 images for one transfer", Toast.LENGTH_SHORT).show();
                    } else {

                        selectedImages.add(imagesPath[holder.getAdapterPosition()]);
                        photos.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedImageView.setVisibility(View.VISIBLE);
                        pickLimit--;
                    }

                } else {

                    // indexOf finds the path's slot, so remove(int) drops that entry by position.
                    int index = selectedImages.indexOf(imagesPath[holder.getAdapterPosition()]);
                    photos.get(holder.getAdapterPosition()).setSelected(false);
                    selectedImages.remove(index);
                    holder.selectedImageView.setVisibility(View.GONE);
                    pickLimit++;

                }
            }
        });
    }

    private void getImages() {

        // Only DATA is read below; sorting by DATE_TAKEN descending puts the newest picture at
        // position 0.
        final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN};
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

        count = imageCursor.getCount();
        imagesPath = new String[count];

        if (count != 0) {

            for (int i = 0; i < count; i++) {

                // Moving to row i for each index keeps array slot i, list entry i and cursor row i
                // aligned.
                imageCursor.moveToPosition(i);

                int imageDataIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                imagesPath[i] = imageCursor.getString(imageDataIndex);

                ImagePickerModel photo = new ImagePickerModel();
                photo.setPhoto(imageCursor.getString(imageDataIndex));
                photo.setSelected(false);
                photos.add(photo);
            }
        }
        // The cursor is closed once every path has been copied out, since nothing reads it
        // afterwards.
        imageCursor.close();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private RelativeLayout selectedImageView;
        private boolean isSelected = false;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            selectedImageView = itemView.findViewById(R.id.selected_image_view);
        }
    }
}
