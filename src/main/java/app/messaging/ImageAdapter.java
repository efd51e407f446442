/*
 * Shows a notification's images as a row of thumbnails in a RecyclerView. Each image URL is built
 * from the MediaBaseURIKey setting plus the item's URL text, then loaded with Picasso. The
 * constructor divides the screen size passed in among the images. Tapping a thumbnail opens
 * ImageDetailFragment on the whole list at that position.
 */
package app.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.mivodor.mobileclient.mitel.R;

import app.cloudapi.PreferenceStore;
import app.store.MediaItem;

import io.realm.RealmList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    /**
     * Inner, not static, so it can read imageMaxHeight, which the constructor sets before any
     * holder is created. Images wrap their content and keep their aspect ratio within that height.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public ImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.compose_image_row_image);
            image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            image.setMaxHeight(imageMaxHeight);
            image.setAdjustViewBounds(true);
        }
    }

    RealmList<MediaItem> mediaList;
    private Context context;
    private FragmentActivity activity;
    private int imageWidth;
    private int imageMaxHeight;

    public ImageAdapter(Context context, FragmentActivity activity, RealmList<MediaItem> list,
                        int imageViewWidth, int imageViewHeight) {
        this.mediaList = list;
        this.context = context;
        this.activity = activity;
        // Gives each image an equal share of the width after 50 pixels per image are taken off, so
        // the list must not be empty. For example, 1080 wide with 3 images gives (1080 - 150) / 3
        // = 310.
        imageWidth = (imageViewWidth - (list.size() * 50)) / list.size();
        imageMaxHeight = (int) (0.15f * imageViewHeight);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        MediaItem item = mediaList.get(position);
        String mediaBaseUri = PreferenceStore.getStringSetting(context, "MediaBaseURIKey");
        String imageUrl = mediaBaseUri + "/" + item.getUrlText();
        // A height of 0 lets Picasso keep the aspect ratio at the computed width.
        Picasso.get().load(imageUrl).resize(imageWidth, 0).into(holder.image);
        // The lambda captures this bind's position, and the fragment goes on the back stack, so
        // Back returns to the message.
        holder.image.setOnClickListener(v -> {
            ImageDetailFragment imageDetailFragment = new ImageDetailFragment(mediaList, position);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.message_activity_layout, imageDetailFragment, "imageFragment")
                    .addToBackStack(null)
                    .commit();
        });
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.message_image_row, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }
}
