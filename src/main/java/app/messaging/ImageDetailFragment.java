/*
 * Shows one image of a list at full size and steps through the list by horizontal swipes. The list
 * and the current position come from the two-argument constructor, or from the arguments bundle
 * when the system recreates the fragment through the empty constructor. Each image's address is
 * the stored media base URI, a slash, and the item's URL text, loaded by Picasso into the one
 * ImageView.
 */
package app.messaging;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.mivodor.mobileclient.mitel.R;
import com.squareup.picasso.Picasso;

import app.cloudapi.PreferenceStore;
import app.store.MediaItem;

import io.realm.RealmList;

import java.util.ArrayList;

/**
 * One of a notification's images at full size; a swipe moves to the previous or next image.
 */
public class ImageDetailFragment extends Fragment {
    private RealmList<MediaItem> images;
    private int position;
    private ImageView imageView;

    public ImageDetailFragment() {
    }

    /**
     * The image URLs and the position are also kept in the arguments, so that a fragment the
     * system recreates shows them again.
     */
    public ImageDetailFragment(RealmList<MediaItem> images, int position) {
        this.images = images;
        this.position = position;
        ArrayList<String> urls = new ArrayList<>();
        for (MediaItem image : images) urls.add(image.getUrlText());
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("Urls", urls);
        arguments.putInt("Position", position);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // images is still null only when the empty constructor ran, so the list is rebuilt from
        // the saved URLs; the rebuilt items carry only their URL text, which is all showImage
        // reads.
        if (images == null && getArguments() != null) {
            images = new RealmList<>();
            for (String url : getArguments().getStringArrayList("Urls")) {
                MediaItem image = new MediaItem();
                image.setUrlText(url);
                images.add(image);
            }
            position = getArguments().getInt("Position");
        }
    }

    private void showImage() {
        String mediaBaseUri = PreferenceStore.getStringSetting(getContext(), "MediaBaseURIKey");
        // position must lie within images; the swipe handlers below keep it in range before
        // calling here.
        Picasso.get().load(mediaBaseUri + "/" + images.get(position).getUrlText()).into(imageView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = view.findViewById(R.id.image_detail_image);
        imageView.setOnTouchListener(new SwipeGestureListener(getContext()) {
            @Override
            public void onSwipeLeft() {
                // Swiping left moves to the next image and stops at the last: with three images
                // and position 2, nothing happens.
                if (position < images.size() - 1) {
                    position++;
                    showImage();
                }
            }

            @Override
            public void onSwipeRight() {
                // Swiping right moves to the previous image and stops at position 0.
                if (position > 0) {
                    position--;
                    showImage();
                }
            }
        });
        // The first image is shown as soon as the view exists, so imageView must be set above
        // before this call.
        showImage();
        return view;
    }
}
