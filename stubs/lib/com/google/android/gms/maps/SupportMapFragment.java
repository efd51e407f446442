// Stands in for the Maps SDK's SupportMapFragment (play-services-maps), which needs Google Play
// services: a fragment whose view is the map's plain view; getMapAsync hands its GoogleMap over on
// the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.view();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Null before onCreateView, where the real fragment waits.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
