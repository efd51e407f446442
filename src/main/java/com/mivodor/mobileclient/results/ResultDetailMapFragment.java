package com.mivodor.mobileclient.results;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ResultDetailResponse;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.MarkerOptions;

import results.ResultDetailHost;

/**
 * ResultDetailMapFragment - a detailed view on a map of a single result representing the location of a user
 */
public class ResultDetailMapFragment extends Fragment implements OnMapReadyCallback {
    private Context context;
    private View rootView;

    private GoogleMap map;

    // Points to the parent fragment or activity that hosts us
    private ResultDetailHost callback;

    private ImageView locateButton;
    private SupportMapFragment supportMapFragment;

    private ResultDetailResponse response;

    /**
     * Zoom to the current result
     */
    private void moveCameraToResult() {
        // Without a response, or before onMapReady has stored the map, the camera stays where it is.
        if (response != null && map != null) {
            LatLng location = new LatLng(response.Latitude, response.Longitude);
            // Zoom level 14 shows roughly street level around the result.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 14.0F));
        }
    }

    public static ResultDetailMapFragment newInstance(Intent intent) {
        ResultDetailMapFragment fragment;

        fragment = new ResultDetailMapFragment();
        // getExtras returns null when the intent has no extras, so callers must attach the
        // "Response" bundle.
        fragment.response = (ResultDetailResponse)intent.getExtras().getSerializable("Response");
        return fragment;
    }

    /**
     * Center on the result, enable the location layer when allowed and mark the result on the map.
     */
    private void showResultOnMap() {
        LatLng location;

        // Nothing can be drawn until the map callback onMapReady has stored the map.
        if (map == null)
            return;

        moveCameraToResult();

        // The my-location layer is turned on only when fine location permission is already
        // granted; no request is made here.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        // The marker uses the name as its title and the response text as its snippet.
        if (response != null) {
            location = new LatLng(response.Latitude, response.Longitude);
            MarkerOptions marker = new MarkerOptions()
                    .position(location)
                    .title(response.Name)
                    .snippet(response.Response);

            map.addMarker(marker);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the map is ready, show the result once it has loaded
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Drawing waits for the map's loaded callback, so the camera move and marker happen once
        // tiles can render.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                showResultOnMap();
            }
        });
    }


    public void loadResponse(Intent intent) {
        // This only stores the response; the map is redrawn when its loaded callback fires or the
        // locate button is tapped.
        this.response = (ResultDetailResponse)intent.getExtras().getSerializable("Response");
    }

    /**
     * Resolve the host that owns this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Object parent = getParentFragment() != null ? getParentFragment() : getActivity();

        this.callback = (ResultDetailHost) parent;
    }

    /**
     * One of the first things to happen. This is where we point to
     * our view XML.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        rootView = inflater.inflate(R.layout.result_detail_map_fragment, container, false);

        // The map fragment is a child of this fragment, so its view exists only after the child is
        // attached.
        supportMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.result_detail_map_fragment_map);
        supportMapFragment.getMapAsync(this);

        // Tint the locate button on the map and recenter on the result when it is tapped
        locateButton = rootView.findViewById(R.id.result_detail_map_location);
        int green = ContextCompat.getColor(context, R.color.green);
        locateButton.getDrawable().setColorFilter(green, PorterDuff.Mode.SRC_IN);
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveCameraToResult();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
