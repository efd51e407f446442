/*
 * Fragment that only inflates the notrigger_fragment layout and has no state, listeners or
 * arguments.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mivodor.mobileclient.mitel.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class NoTriggerFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.notrigger_fragment, container, false);

    }

}
