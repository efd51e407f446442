/*
 * RecyclerView adapter that shows one thumbnail row per MediaItem in a caller-supplied list, with
 * a delete button on each row. The adapter keeps a reference to the caller's list rather than a
 * copy, so a delete removes the item from that same list and the caller sees the change. The whole
 * list is then rebound.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivodor.mobileclient.mitel.R;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private List<MediaItem> images;

    public ImageAdapter(Context context, List<MediaItem> data) {

        images = data;

    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageButton deleteButton;

        public ImageViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.compose_image_row_image);
            deleteButton = v.findViewById(R.id.compose_image_row_delete);
        }
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {

        final MediaItem image = images.get(position);
        // Rows read only the thumbnail; label, path and data are not used here.
        holder.image.setImageBitmap(image.thumbnail);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index captured at bind time is removed, and notifyDataSetChanged rebinds
                // every row, which refreshes the index each delete listener holds.
                images.remove(position);
                notifyDataSetChanged();
            }
        });
    }


    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.compose_image_row, parent, false);

        return new ImageViewHolder(v);
    }
    @Override
    public int getItemCount() {
        return images.size();
    }
}
