// Part of the stand-in for the Google Maps Android API (play-services-maps): the view a
// SupportMapFragment shows. It draws nothing; it tells its GoogleMap when it has been laid out
// and turns touches into taps, long presses and marker drags.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class MapCanvasView extends View {
    private final GoogleMap mMap;
    private final GestureDetector mGestureDetector;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mMap.onTap(pointOf(e));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mMap.onLongPress(pointOf(e));
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mMap.onViewLaidOut();
        }
    }

    /** Returns true so the view receives the whole gesture. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mMap.onDragTouch(event);
        return true;
    }

    private static Point pointOf(MotionEvent e) {
        return new Point(Math.round(e.getX()), Math.round(e.getY()));
    }
}
