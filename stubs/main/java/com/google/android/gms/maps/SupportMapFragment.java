// Stand-in for the maps SDK's map fragment: a plain view instead of a rendered map; getMapAsync
// hands its one GoogleMap to the callback on the main thread, after the caller has returned.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        map = new GoogleMap(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xD8, 0xE8, 0xD0));
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The map this fragment hands out, for a run to read its markers and camera. */
    public GoogleMap getMap() {
        return map;
    }
}
