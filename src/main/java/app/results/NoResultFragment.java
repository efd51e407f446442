/*
 * Shows a fixed empty layout in the results screen's detail pane, standing in for a result's
 * details until one is chosen or after the inline detail closes.
 */
package app.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mivodor.mobileclient.mitel.R;

public class NoResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.noresult_fragment, container, false);
    }
}
