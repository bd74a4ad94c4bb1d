// Stand-in for Google Play services' SupportMapFragment: a fragment whose view is a plain View
// with a GoogleMap kept in memory. getMapAsync callbacks are posted on the main looper and run once
// the view exists, as the real map is ready only after its view is made.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        map = new GoogleMap(view);
        postReady();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check here. The real getMapAsync throws IllegalStateException
        // when called off the main thread.
        pendingCallbacks.add(callback);
        postReady();
    }

    private void postReady() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (map != null && !pendingCallbacks.isEmpty()) {
                    pendingCallbacks.remove(0).onMapReady(map);
                }
            }
        });
    }
}
