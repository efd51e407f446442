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

/**
 * One of a notification's images at full size; a swipe moves to the previous or next image.
 */
public class ImageDetailFragment extends Fragment {
    private final RealmList<MediaItem> images;
    private int position;
    private ImageView imageView;

    public ImageDetailFragment(RealmList<MediaItem> images, int position) {
        this.images = images;
        this.position = position;
    }

    private void showImage() {
        String mediaBaseUri = PreferenceStore.getStringSetting(getContext(), "MediaBaseURIKey");
        Picasso.get().load(mediaBaseUri + "/" + images.get(position).getUrlText()).into(imageView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = view.findViewById(R.id.image_detail_image);
        imageView.setOnTouchListener(new SwipeGestureListener(getContext()) {
            @Override
            public void onSwipeLeft() {
                if (position < images.size() - 1) {
                    position++;
                    showImage();
                }
            }

            @Override
            public void onSwipeRight() {
                if (position > 0) {
                    position--;
                    showImage();
                }
            }
        });
        showImage();
        return view;
    }
}
