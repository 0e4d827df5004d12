/*
 * Keeps one semi-transparent arrow marker on the map at the edge of the visible area, on the line
 * from the user's position toward a destination point. placeDestinationPointArrow projects both
 * points to screen coordinates and draws a line from the user in the bearing direction, corrected
 * by the compass angle. It puts the marker where that line first crosses one of four padded border
 * lines. resolveIntersectionBorders rebuilds the border list and screen diagonal; refreshLayout
 * calls it, and it also runs when the street view's shown state changes. The first placement
 * creates the marker and its animator, and later placements animate it to the new spot.
 */
package com.mitatra.whereami.markers;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.fragments.interfaces.ArrowMarkerInterface;
import com.mitatra.whereami.fragments.interfaces.StreetViewFragmentInterface;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.utilities.Utilities;
import com.mitatra.whereami.utilities.Utilities.Line;

import java.util.LinkedList;

public class ArrowMarker  implements ArrowMarkerInterface
{

    private static final int MARKER_ANIMATION_DURATION = 400;
    private static final float MARKER_ALPHA = 0.8F;
    /**
     * Inset in screen pixels between the view edges and the border lines, so the arrow stays this
     * far inside the map view.
     */
    private static final float MARKER_PADDING = 10f;

    private View mMapView = null;
    private String mTitle = "";
    private boolean mIsEnabled = false;

    private int mArrowMarkerDrawable = R.drawable.arrow;
    private Marker mArrowMarker = null;

    private StreetViewFragmentInterface mStreetViewFragment = null;
    /**
     * Street view state that the current borders were built for; placeDestinationPointArrow
     * compares it with the live state to detect a change.
     */
    private boolean mIsStreetViewShown = false;
	/**
	 * Created together with the marker and bound to that Marker instance, so it is rebuilt
	 * whenever a new marker is created.
	 */
	private ObjectAnimator mObjectAnimator;

    /**
     * Border lines in the order top, right, bottom, left. The list stays empty until
     * resolveIntersectionBorders runs, and while it is empty no arrow is placed.
     */
    private final LinkedList<Line> mIntersectionBorders = new LinkedList<>();
    /**
     * Length of the map view's diagonal in pixels, used to cap the length of the direction line.
     */
    private double mScreenDiagonal = 0;

    public ArrowMarker(View mapView, StreetViewFragmentInterface streetViewFragment, int arrowDrawable)
    {
        mTitle = mapView.getResources().getString(R.string.destination_heading);
        mMapView = mapView;
        mStreetViewFragment = streetViewFragment;
        mArrowMarkerDrawable = arrowDrawable;
	    mObjectAnimator = null;
    }

    /**
     * Cancelling first stops a move already running. With only an end value set, ObjectAnimator
     * reads the start from the marker's current position, so each new move begins where the arrow
     * is now.
     */
    private void animateMarker(LatLng latlng)
    {
	    mObjectAnimator.cancel();
	    mObjectAnimator.setObjectValues(latlng);

	    mObjectAnimator.start();
    }

	private void createMarkerAnimator(final LatLng latlng, int animationDuration)
	{
		// Animation evaluator, evaluates the position of the marker on every step
		TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>()
		{

			@Override
			public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue)	{
				double lat = startValue.latitude + (endValue.latitude - startValue.latitude) * fraction;
				// Longitude takes the shorter way across the ±180 meridian. Start 170 and end -170
				// give a delta of -340, which becomes +20, so at fraction 0.5 the longitude is 180
				// rather than 0; latitude is interpolated linearly.
				double deltaLon = endValue.longitude - startValue.longitude;
				if (Math.abs(deltaLon) > 180)
					deltaLon = deltaLon - Math.signum(deltaLon) * 360;
				double lon = startValue.longitude + deltaLon * fraction;
				return new LatLng(lat, lon);
			}
		};

		// Property to access marker's position
		Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");

		// The animator is bound to the marker that exists at this call; latlng is only its first
		// end value, and animateMarker replaces it.
		mObjectAnimator = ObjectAnimator.ofObject(mArrowMarker, property, typeEvaluator, latlng);

		mObjectAnimator.setDuration(animationDuration);
		// Accelerating timing: the move starts slowly and finishes faster.
		mObjectAnimator.setInterpolator(new AccelerateInterpolator());
	}

    @Override
    public void refreshLayout()
    {
        // Reapplies the current icon and rebuilds the borders from the view's present size, for
        // example after a layout or orientation change.
        changeBackgroundDrawable(mArrowMarkerDrawable);
        resolveIntersectionBorders();
    }

    @Override
    public void changeBackgroundDrawable(int drawable)
    {
        // Stored even when no marker exists, so the next created marker uses it.
        mArrowMarkerDrawable = drawable;
        if(mArrowMarker != null)
            mArrowMarker.setIcon(BitmapDescriptorFactory.fromResource(mArrowMarkerDrawable));
    }

    private void resolveIntersectionBorders()
    {
        // Sizes are read at call time, and a view that has not been laid out yet reports zero
        // width and height.
        final float vWidth = mMapView.getWidth();
        final float vHeight = mMapView.getHeight();
        final float svWidth = mStreetViewFragment.getViewRect().width();
        final float svHeight = mStreetViewFragment.getViewRect().height();

        // For a 1080 x 1920 view this is about 2202.9 pixels.
        mScreenDiagonal = Math.sqrt( vWidth*vWidth + vHeight*vHeight );

        mIntersectionBorders.clear();
        // Top border. For a 1080 x 1920 view with padding 10 it runs from (10,10) to (1070,10);
        // the next three lines are the right, bottom and left borders.
        mIntersectionBorders.add( new Line(new PointF(0+MARKER_PADDING,0+MARKER_PADDING),new PointF(vWidth-MARKER_PADDING,0+MARKER_PADDING)) );
        mIntersectionBorders.add( new Line(new PointF(vWidth-MARKER_PADDING,0+MARKER_PADDING),new PointF(vWidth-MARKER_PADDING,vHeight-MARKER_PADDING)) );
        mIntersectionBorders.add( new Line(new PointF(0+MARKER_PADDING,vHeight-MARKER_PADDING),new PointF(vWidth-MARKER_PADDING,vHeight-MARKER_PADDING)) );
        mIntersectionBorders.add( new Line(new PointF(0 + MARKER_PADDING, 0 + MARKER_PADDING), new PointF(0 + MARKER_PADDING, vHeight - MARKER_PADDING)) );

        // Exclude the street view area from the borders
        mIsStreetViewShown = mStreetViewFragment.isShown();
        if(mIsStreetViewShown)
        {
            final int orientation = mMapView.getResources().getConfiguration().orientation;
            // In portrait the street view strip is taken as the bottom svHeight pixels. The right
            // and left borders are shortened, and the bottom border moves up by svHeight.
            if( orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                mIntersectionBorders.set(1, new Line(new PointF(vWidth - MARKER_PADDING, 0 + MARKER_PADDING), new PointF(vWidth - MARKER_PADDING, vHeight - MARKER_PADDING - svHeight)) );
                mIntersectionBorders.set(2, new Line(new PointF(0 + MARKER_PADDING, vHeight - MARKER_PADDING - svHeight), new PointF(vWidth - MARKER_PADDING, vHeight - MARKER_PADDING - svHeight)) );
                mIntersectionBorders.set(3, new Line(new PointF(0 + MARKER_PADDING, 0 + MARKER_PADDING), new PointF(0 + MARKER_PADDING, vHeight - MARKER_PADDING - svHeight)) );
            }
            else
            {
                // Otherwise the strip is taken as the left svWidth pixels. The top and bottom
                // borders start at svWidth plus padding, and the left border moves to that x.
                mIntersectionBorders.set(0, new Line(new PointF(svWidth + MARKER_PADDING, 0 + MARKER_PADDING), new PointF(vWidth - MARKER_PADDING, 0 + MARKER_PADDING)) );
                mIntersectionBorders.set(2, new Line(new PointF(svWidth + MARKER_PADDING, vHeight - MARKER_PADDING), new PointF(vWidth - MARKER_PADDING, vHeight - MARKER_PADDING)) );
                mIntersectionBorders.set(3, new Line(new PointF(svWidth + MARKER_PADDING, 0 + MARKER_PADDING), new PointF(svWidth + MARKER_PADDING, vHeight - MARKER_PADDING)) );
            }
        }
    }

    @Override
    public void placeDestinationPointArrow(final GoogleMap map, float compassAngle, final Location currentLocation, final LatLng pushPoint)
    {

        // Without both points there is nothing to point at, so any arrow already shown is removed.
        if(currentLocation == null || pushPoint == null)
        {
			removeDestinationPointArrow();
			return;
		}
        // Rebuilds the borders only when the street view was shown or hidden after they were
        // built.
        if(mIsStreetViewShown != mStreetViewFragment.isShown()) // Detect state change
		    resolveIntersectionBorders();

        // A copy of the current location carrying the destination's coordinates, so that bearingTo
        // can be used between the two.
        Location pushPointLocation = new Location(currentLocation);
        pushPointLocation.setLatitude(pushPoint.latitude);
        pushPointLocation.setLongitude(pushPoint.longitude);

        float bearing = currentLocation.bearingTo(pushPointLocation);
        // bearingTo returns -180 to 180, and this maps it to 0 to 360; for example, -90 becomes
        // 270.
        bearing = (float) ((bearing + 360) % 360);

        final LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        Point p1 = map.getProjection().toScreenLocation(currentLatLng);
        Point p2 = map.getProjection().toScreenLocation(pushPoint);
        final double dx = p2.x - p1.x;
        final double dy = p2.y - p1.y;
        final double distOnScreen = Math.sqrt( dx*dx + dy*dy ); // distance between p1 and p2 on screen
	    // The line length is the on-screen distance to the destination, capped at the diagonal,
	    // which is long enough to reach any border.
	    final double distOnScreenMax = Math.min(mScreenDiagonal, distOnScreen);

	    // The parameter is reused to hold the screen angle, which is the bearing minus the current
	    // compass angle; for example, 90 - 30 gives 60.
	    compassAngle = bearing - compassAngle;

        // p3 is the end of a line of length distOnScreenMax that starts at the user's screen
        // position and points in the screen angle's direction.
        Point p3 = Utilities.endPointFromAngleAndDistance(p1, compassAngle, distOnScreenMax);
        Line arrowDir = new Line(new PointF(p1), new PointF(p3));

        Point res = null;
        // Borders are tried in list order, and the first reported crossing wins.
        for(Line line : mIntersectionBorders)
        {
            res = Utilities.intersection(arrowDir, line);
            if(res != null)
                break;
        }

        // When no border reports a crossing, the arrow is removed instead.
        if(res != null)
        {
            // The crossing point is converted back to map coordinates because a marker is
            // positioned by LatLng.
            final LatLng newMarkerPos  = map.getProjection().fromScreenLocation(res);
            if(mArrowMarker == null)
            {
                // The first placement puts the marker directly at the point without animation and
                // builds the animator for it.
                mArrowMarker = Utilities.createMarkerOnMap(map, newMarkerPos, mTitle, mArrowMarkerDrawable, false, false);
	            mArrowMarker.setAlpha(MARKER_ALPHA);

	            createMarkerAnimator(newMarkerPos, MARKER_ANIMATION_DURATION);
            }
            else
		        animateMarker(newMarkerPos);

            // On every placement, visibility follows the flag set by setupArrowMarker.
            mArrowMarker.setVisible(mIsEnabled);
            // The icon is rotated by the screen angle minus 180 degrees; a screen angle of 60
            // gives -120.
            mArrowMarker.setRotation(compassAngle - 180.0f);
        }
	    else
        {
            removeDestinationPointArrow();
        }
    }

    @Override
    public void removeDestinationPointArrow()
    {
	    // Clearing the reference makes the next placement create a new marker and a new animator.
	    Utilities.removeMarkerFromMap(mArrowMarker);
	    mArrowMarker = null;
    }

    @Override
    public void setupArrowMarker(boolean isEnabled)
    {
	    // The flag is stored even when there is no marker, so the next placement applies it.
	    if(mArrowMarker != null)
            mArrowMarker.setVisible(isEnabled);
        mIsEnabled = isEnabled;
    }

    @Override
    public String getId()
    {
        // Null while no arrow is on the map.
        return (mArrowMarker != null ? mArrowMarker.getId() : null);
    }

}
