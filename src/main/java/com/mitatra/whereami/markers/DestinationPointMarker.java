/*
 * Manages the draggable destination marker, a pin-point button and an info popup for that marker.
 * Showing the marker registers this object as the map's drag listener. Drag start, drag and drag
 * end events for that marker are passed on to static listener lists that all instances share. On
 * drag end, a reverse geocoding request run through a NotifyThread fills in the marker's title,
 * and its finished callback sets the title and notifies listeners. The button text shows whether a
 * marker exists, and the button's clicks are forwarded to the static pin-point listeners.
 */
package com.mitatra.whereami.markers;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.fragments.interfaces.DestinationMarkerListener;
import com.mitatra.whereami.fragments.interfaces.DestinationPointMarkerInterface;
import com.mitatra.whereami.help.HelpPopupManager;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.utilities.NotifyThread;
import com.mitatra.whereami.utilities.Utilities;
import com.mitatra.whereami.views.PlacesAutoCompleteTextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DestinationPointMarker implements GoogleMap.OnMarkerDragListener, DestinationPointMarkerInterface, NotifyThread.NotifyThreadCallable<String>, PopupWindow.OnDismissListener, OnClickListener
{
	/**
	 * Serialises the closing of the connection and reader between lookup threads.
	 */
	private final Object mLock = new Object();
	/**
	 * Static, so listeners registered once receive events from every instance. Iterating a
	 * synchronized list requires a manual lock on the list itself, which is why each loop over
	 * these lists sits in a synchronized block.
	 */
	private final static List<DestinationMarkerListener> mMarkerListeners = Collections.synchronizedList(new LinkedList<DestinationMarkerListener>());
	private final static List<OnClickListener> mPinPointListeners = Collections.synchronizedList(new LinkedList<View.OnClickListener>());

	private static final String LOG_TAG = "DestinationPointMarker";

	private LatLng mLatLng = null;
	private String mDescription = null;
	private boolean mIsEnabled = false;
	private int mDestinationPointDrawable = 0;

	private Marker mDestinationPointMarker = null;

	private NotifyThread<String> mNotifyThread = null;
	/**
	 * Connection and reader of the latest lookup. They are volatile so that a later lookup on
	 * another thread sees them and can close them.
	 */
	private volatile HttpURLConnection mConnection = null;
	private volatile InputStreamReader mInputStreamReader = null;

	private TextView mBtnPinPoint = null;

	private volatile MarkerPopupWindow mMarkerPopupWindow = null;


	public DestinationPointMarker(final Activity activity, int destinationPointDrawable)
	{
		mDestinationPointDrawable = destinationPointDrawable;


		// The button must exist in the activity's layout; updateGUIState switches its text.
		mBtnPinPoint = (TextView) activity.findViewById(R.id.btnPinPoint);
		mBtnPinPoint.setOnClickListener(this);
		HelpPopupManager.addHelpPopupWindow(11, 4, mBtnPinPoint, activity.getString(R.string.help_put_pinpoint));
	}

	@Override
	public void setupDestinationPointMarker(boolean isEnabled)
	{
		// The flag is stored so that a marker created later by showDestinationPointMarker gets the
		// same visibility.
		if(mDestinationPointMarker != null)
			mDestinationPointMarker.setVisible(isEnabled);
		mIsEnabled = isEnabled;
	}

	@Override
	public void showDestinationPointMarker(GoogleMap map)
	{
		if(map == null || mLatLng == null)
			return;
		// Any previous marker is removed first, so at most one destination marker is on the map.
		Utilities.removeMarkerFromMap(mDestinationPointMarker);
		mDestinationPointMarker = Utilities.createMarkerOnMap(map, mLatLng, mDescription, mDestinationPointDrawable, true, false);
		mDestinationPointMarker.setVisible(mIsEnabled);
		// The map holds a single drag listener, so this replaces any other one set on it.
		map.setOnMarkerDragListener(this);

		updateGUIState();
	}

	@Override
	public void removeDestinationPointMarker(GoogleMap map)
	{
		if(map == null)
			return;
		map.setOnMarkerDragListener(null);
		Utilities.removeMarkerFromMap(mDestinationPointMarker);
		// Unlike showing, removal clears the stored position and title, so a later
		// showDestinationPointMarker does nothing until a new position is set.
		mLatLng = null;
		mDescription = null;
		mDestinationPointMarker = null;

		synchronized (mMarkerListeners)
		{
			for ( DestinationMarkerListener listener : mMarkerListeners )
				listener.onRemove();
		}

		updateGUIState();
	}

	public static void registerPinPointListener(OnClickListener listener)
	{
		mPinPointListeners.add(listener);
	}

	public static void  unregisterPinPointListener(OnClickListener listener)
	{
		mPinPointListeners.remove(listener);
	}


	public static void registerMarkerListener(DestinationMarkerListener listener)
	{
		mMarkerListeners.add(listener);
	}

	public static void  unregisterMarkerListener(DestinationMarkerListener listener)
	{
		mMarkerListeners.remove(listener);
	}

	@Override
	public void onMarkerDrag(Marker marker)
	{
		// Drags of other markers on the map are ignored.
		if(marker.equals(mDestinationPointMarker) )
		{
			synchronized (mMarkerListeners)
			{
				for ( DestinationMarkerListener listener : mMarkerListeners )
					listener.onMarkerDrag(marker);
			}
		}

	}

	@Override
	public void onMarkerDragEnd(Marker marker)
	{
		if(marker.equals(mDestinationPointMarker) )
		{
			// Interrupt previous runnable
			if (mNotifyThread != null )
				mNotifyThread.interrupt();

			// Without a network the lookup is skipped, and finished runs at once with a null
			// result, which clears the title. The arguments follow the same order as those given
			// to the thread: position, then marker.
			if ( !Utilities.isNetworkAvailable() )
				finished(null, marker.getPosition(), marker);
			else
			{
				// Start new runnable
				mNotifyThread = new NotifyThread<>( this, marker.getPosition(), marker );
				mNotifyThread.start();
			}

		}
	}

	@Override
	public String call(Object... args)
	{
		// The first argument is the marker position given to the NotifyThread.
		LatLng latLng = (LatLng) args[0];

		StringBuilder json = new StringBuilder();
		HttpURLConnection connection = null;
		InputStreamReader inputStreamReader = null;
		try
		{
			// Closes a connection that an earlier lookup still holds, so only the newest request
			// keeps one open.
			disconnect(mConnection, mInputStreamReader);

			// For position 48.2, 16.37 this gives "&latlng=48.2,16.37", appended after the sensor
			// parameter.
			String getParams = "&latlng="+latLng.latitude+","+latLng.longitude;
			URL url = new URL(Utilities.GEOCODER_API_BASE + Utilities.OUT_JSON + "?sensor=false" + getParams);
			mConnection = connection = (HttpURLConnection) url.openConnection();
			// Both objects are stored in the shared fields as well as in locals, so a following
			// lookup can close them.
			mInputStreamReader = inputStreamReader = new InputStreamReader(connection.getInputStream());
			Utilities.parseInputStream(json,inputStreamReader);
		}
		catch (Exception e)
		{
			// Any failure, including a stream closed by a newer lookup, ends this lookup with a
			// null result.
			Log.e(LOG_TAG, "Error processing Reverse Geocoder API URL", e);
			return null;
		}
		finally
		{
			// Closes this call's own connection only: a newer lookup may already hold the fields.
			disconnect(connection, inputStreamReader);
		}


			// Parsing happens after the connection is closed and works on the text collected in
			// json.
			List<PlacesAutoCompleteTextView.InfoPoint> infoPoints = Utilities.parseGeocoderPoints( json.toString() );
			if(infoPoints != null && !infoPoints.isEmpty() )
			{
				// Only the first geocoder result is used; its formatted address becomes the marker
				// title.
				PlacesAutoCompleteTextView.InfoPoint p = infoPoints.get(0);
				return p.getFormattedAddress();
			}

		return null;
	}

	private void disconnect(HttpURLConnection connection, InputStreamReader inputStreamReader)
		{
		synchronized( mLock )
		{
			// The reader is closed before the connection is dropped, and close errors are ignored.
			if (inputStreamReader != null)
			{
				try
				{
					inputStreamReader.close();
				}
				catch (IOException e)
				{ /*ignored*/ }
			}
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	public void finished(String result, Object... args)
	{
		// args[1] is the marker, and a null result becomes an empty title.
		Marker marker = (Marker) args[1];
		marker.setTitle( result != null ? result : "");

		synchronized (mMarkerListeners)
		{
			for ( DestinationMarkerListener listener : mMarkerListeners )
				listener.onMarkerDragEnd(marker);
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker)
	{
		if(marker.equals(mDestinationPointMarker) )
		{
			synchronized (mMarkerListeners)
			{
				for (DestinationMarkerListener listener : mMarkerListeners)
					listener.onMarkerDragStart(marker);
			}
		}
	}

	@Override
	public String getId()
	{
		return (mDestinationPointMarker != null ? mDestinationPointMarker.getId() : null );
	}

	@Override
	public LatLng getPosition()
	{
		return (mDestinationPointMarker != null ? mDestinationPointMarker.getPosition() : null );
	}

	@Override
	public void updateDestinationPointMarker(final GoogleMap map, LatLng latLng)
	{
		mLatLng = latLng;
		showDestinationPointMarker(map);

		// Reuses the drag-end path, so the new position gets an address title and listeners are
		// told as if the marker had been dragged there.
		onMarkerDragEnd(mDestinationPointMarker);
	}

	@Override
	public void updateDestinationPointMarker(GoogleMap map, LatLng latLng, String title)
	{
		mLatLng = latLng;
		// This overload already has a title, so no lookup is started.
		mDescription = title;
		showDestinationPointMarker(map);
	}


	@Override
	public boolean isInfoWindowShown()
	{
		return ( mMarkerPopupWindow != null && mMarkerPopupWindow.isShowing() );
	}

	@Override
	public void showInfoWindow(final View rootView, GoogleMap map)
	{
		if( map == null || mDestinationPointMarker == null )
			return;

		LatLng latLng = mDestinationPointMarker.getPosition();
		// The camera is centred on the marker before its screen point is computed.
		map.moveCamera(CameraUpdateFactory.newLatLng( latLng ));
		final Point p = map.getProjection().toScreenLocation( latLng );

		final int imageHeight = rootView.getResources().getDrawable(mDestinationPointDrawable).getIntrinsicHeight();
		// Moves the pivot up by the icon height, so the popup sits above the marker image instead
		// of on its anchor point.
		if( imageHeight > 0 )
			p.offset(0, -imageHeight);

		// The popup takes its pivot as percentages of the root view; x 540 in a width of 1080
		// gives 50.
		final float xPc = ( p.x*100.0f ) / rootView.getWidth();
		final float yPc = ( p.y*100.0f ) / rootView.getHeight();

		// Any open popup is closed first, so only one is shown at a time.
		dismissInfoWindow();
		mMarkerPopupWindow = new MarkerPopupWindow(rootView, xPc, yPc, R.layout.marker_info_window, mDestinationPointMarker.getTitle());
		mMarkerPopupWindow.setOnDismissListener(this);
		mMarkerPopupWindow.show();
	}

	@Override
	public void onConfigurationChanged(final View rootView, final GoogleMap map, Configuration newConfig)
	{

		// A shown popup is closed and reopened RELOAD_POPUP_DELAY (130 ms) later, so its position is
		// recomputed for the new configuration.
		if( mMarkerPopupWindow != null  && mMarkerPopupWindow.isShowing() )
		{
			dismissInfoWindow();
			rootView.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					showInfoWindow(rootView, map);
				}
			}, MarkerPopupWindow.RELOAD_POPUP_DELAY);
		}
	}

	@Override
	public void onDismiss()
	{
		// Runs when the popup closes on its own, for example through its close control, and drops
		// the reference so isInfoWindowShown returns false.
		mMarkerPopupWindow.setOnDismissListener(null);
		mMarkerPopupWindow = null;
	}

	private void dismissInfoWindow()
	{
		if( mMarkerPopupWindow != null  && mMarkerPopupWindow.isShowing() )
		{
			// The listener is detached before dismissing, so onDismiss does not run for this
			// programmatic close.
			mMarkerPopupWindow.setOnDismissListener(null);
			mMarkerPopupWindow.dismiss();
			mMarkerPopupWindow = null;
		}
	}

	private void updateGUIState()
	{
		// getId is null when no marker exists, so the button offers to place one; otherwise it
		// offers to remove it.
		if( getId() == null )
			mBtnPinPoint.setText( R.string.button_pushpoint );
		else
			mBtnPinPoint.setText( R.string.button_remove_pushpoint );
	}

	@Override
	public void onClick(final View v)
	{
		synchronized (mPinPointListeners)
		{
			// Listeners receive the pin-point button itself, not the view passed in.
			for ( View.OnClickListener listener : mPinPointListeners )
				listener.onClick(mBtnPinPoint);
		}
	}

}
