/*
 * Shows the nomessage_fragment layout and nothing else, keeping no state. The empty public
 * constructor lets the fragment framework recreate it.
 */
package app.messaging;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mivodor.mobileclient.mitel.R;

public class NoMessageFragment extends Fragment {

    public NoMessageFragment() {
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nomessage_fragment, container, false);
    }
}
