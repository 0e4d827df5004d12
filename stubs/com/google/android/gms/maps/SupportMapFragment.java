// Stand-in for the Google Maps Android API (play-services-maps): a support-library fragment that
// shows a map view filling its parent and hands out its GoogleMap once that view exists.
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
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        View view = mMap.createView(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Callbacks that asked before the view existed get the map once onCreateView is done.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliverPending();
            }
        });
        return view;
    }

    /** The callback runs on the main thread: at once if the view exists, else after it is made. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        if (mMap != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                deliverPending();
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverPending();
                    }
                });
            }
        }
    }

    private void deliverPending() {
        List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mMap);
        }
    }
}
