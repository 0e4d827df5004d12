package com.mitatra.whereami.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.ShadowStyleSpan;
import com.mitatra.whereami.TypefaceSpan;
import com.mitatra.whereami.fragments.AlertDialogFragment;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.views.PlacesAutoCompleteTextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Common functions

/**
 * Utilities class
 * 
 * Various functions are implemented to facilitate a number of calculations and
 * similar operations.
 * 
 */
public class Utilities {

	/**
	 * Stores the given PointF references, so changing either point later changes this line.
	 */
	public static final class Line {
		private final PointF mA;
		private final PointF mB;

		public Line(PointF pA, PointF pB) {
			mA = pA;
			mB = pB;
		}

		public PointF getA() {
			return mA;
		}

		public PointF getB() {
			return mB;
		}
	}

	private static final String LOG_TAG = "Utilities";

	// Intersection threshold
	private static final double INTERSECTION_THRESHOLD = 0.0001;

	/**
	 * The system property of this name points the Google web services at another address, e.g.
	 * "http://127.0.0.1:PORT/maps/api"; without it Google's own address is used.
	 */
	public static final String GOOGLE_API_BASE_PROPERTY = "whereami.google.api.base";
	private static final String GOOGLE_API_BASE = "https://maps.googleapis.com/maps/api";

	// Google Places API
	public static final String PLACES_API_BASE = System.getProperty(GOOGLE_API_BASE_PROPERTY, GOOGLE_API_BASE) + "/place";

	// Google Geocoding JSON API
	public static final String GEOCODER_API_BASE = System.getProperty(GOOGLE_API_BASE_PROPERTY, GOOGLE_API_BASE) + "/geocode";

	/**
	 * Concatenating a base, a type and this suffix gives, for example, PLACES_API_BASE +
	 * TYPE_AUTOCOMPLETE + OUT_JSON = ".../place/autocomplete/json".
	 */
	public static final String OUT_JSON = "/json";

	// Static Google API params
	public static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	public static final String TYPE_DETAILS = "/details";

	/**
	 * Calculates the intersection point of 2 lines (including segments)
	 * 
	 * @param theLineX
	 *            coordinates of the 1st line to intersect
	 * @param theLineY
	 *            coordinates of the 2nd line to intersect
	 * @return PointF with coordinates of a point where 2 lines are intersecting
	 * @see Line
	 */
	public static final PointF intersectionF(final Line theLineX,
			final Line theLineY) {

		final double x1 = theLineX.getA().x, x2 = theLineX.getB().x, x3 = theLineY
				.getA().x, x4 = theLineY.getB().x, y1 = theLineX.getA().y, y2 = theLineX
				.getB().y, y3 = theLineY.getA().y, y4 = theLineY.getB().y;

		// A zero determinant means the lines are parallel or coincident, so there is no single
		// crossing point. Example: (0,0)-(2,2) and (0,2)-(2,0) give d = -4 - 4 = -8, and xi = -8 /
		// -8 = 1, yi = 1.
		double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		if (d == 0)
			return null;

		double xi = ((x3 - x4) * (x1 * y2 - y1 * x2) - (x1 - x2)
				* (x3 * y4 - y3 * x4))
				/ d;
		double yi = ((y3 - y4) * (x1 * y2 - y1 * x2) - (y1 - y2)
				* (x3 * y4 - y3 * x4))
				/ d;

		final double XIX1 = xi - x1, XIX2 = xi - x2, YIY1 = yi - y1, YIY2 = yi
				- y2, XIX3 = xi - x3, XIX4 = xi - x4, YIY3 = yi - y3, YIY4 = yi
				- y4;

		// The point lies on a segment when its distances to both ends add up
		// to the segment length
		final double DIFF1 = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1)
				* (y2 - y1))
				- (Math.sqrt(XIX1 * XIX1 + YIY1 * YIY1) + Math.sqrt(XIX2
						* XIX2 + YIY2 * YIY2));
		// The check compares squared differences, so the allowed gap is sqrt(0.0001) = 0.01
		// coordinate units. A crossing of the infinite lines beyond either segment's ends is
		// rejected.
		if (DIFF1 * DIFF1 > INTERSECTION_THRESHOLD)
			return null;

		final double DIFF2 = Math.sqrt((x4 - x3) * (x4 - x3) + (y4 - y3)
				* (y4 - y3))
				- (Math.sqrt(XIX3 * XIX3 + YIY3 * YIY3) + Math.sqrt(XIX4
						* XIX4 + YIY4 * YIY4));
		if (DIFF2 * DIFF2 > INTERSECTION_THRESHOLD)
			return null;
		return new PointF((float) xi, (float) yi);
	}

	/**
	 * Calculates the intersection point of 2 lines (including segments).
	 * Wrapper around intersectionF
	 * 
	 * @param theLineX
	 *            coordinates of the 1st line
	 * @param theLineY
	 *            coordinates of the 2nd line
	 * @return Point with coordinates of a point where 2 lines are intersection
	 * @see intersectionF(Line theLineX, Line theLineY)
	 */
	public static final Point intersection(final Line theLineX,
			final Line theLineY) {

		final PointF POINT = intersectionF(theLineX, theLineY);

		// The int casts truncate toward zero, so 1.9 becomes 1 and -0.5 becomes 0.
		if (POINT != null)
			return new Point((int) POINT.x, (int) POINT.y);
		else
			return null;
	}

	/**
	 * Returns PointF of an endpoint, given that you know a start point, azimuth
	 * in degrees and distance
	 * 
	 * @param theStartPoint
	 *            Point from which vector starts
	 * @param theAzimuth
	 *            angle of a vector
	 * @param theDistance
	 *            length of a vector
	 * @return PointF of an endpoint
	 */
	public static final PointF endPointFromBearingAndDistanceF(
			final Point theStartPoint, final double theAzimuth,
			final double theDistance) {
		final double AZIMUTH = Math.toRadians(theAzimuth);

		// Azimuth 0 points up the screen, because y grows downward, and 90 points right. Example:
		// start (100,100), azimuth 90, distance 10 gives (110,100); azimuth 0 gives (100,90).
		final float X2 = (float) theStartPoint.x
				+ (float) (Math.sin(AZIMUTH) * theDistance), Y2 = (float) theStartPoint.y
				- (float) (Math.cos(AZIMUTH) * theDistance);

		return new PointF(X2, Y2);
	}

	/**
	 * Wrapper around endPointFromBearingAndDistanceF
	 * 
	 * @param theStartPoint
	 *            Point from which vector starts
	 * @param theAzimuth
	 *            angle of a vector
	 * @param theDistance
	 *            length of a vector
	 * @return Point of an endpoint
	 * @see endPointFromBearingAndDistanceF(Point theStartPoint, double
	 *      theAzimuth, double theDistance)
	 */
	public static final Point endPointFromAngleAndDistance(
			final Point theStartPoint, final double theAzimuth,
			final double theDistance) {
		final PointF POINT = endPointFromBearingAndDistanceF(theStartPoint,
				theAzimuth, theDistance);

		if (POINT != null)
			return new Point((int) POINT.x, (int) POINT.y);
		else
			return null;
	}

	/**
	 * Removes the marker from Google maps view
	 * 
	 * @param theMapMarker
	 *            marker to be removed
	 */
	public static void removeMarkerFromMap(final Marker theMapMarker) {
		if (theMapMarker != null)
			theMapMarker.remove();
	}

	/**
	 * Checks if the Internet connection is available
	 * 
	 * @return true if Internet connection is ON, false otherwise
	 */
	public static boolean isNetworkAvailable() {
		// Requires MainActivity.mConnectivityManager to be set. A null NetworkInfo means there is
		// no active network.
		final NetworkInfo NI = MainActivity.mConnectivityManager
				.getActiveNetworkInfo();
		return NI != null && NI.isAvailable() && NI.isConnected();
	}

	/**
	 * Creates a marker on Google Map view
	 * 
	 * @param theMap
	 *            Google Map where a marker is attached
	 * @param thePosition
	 *            a coordinates on Earth
	 * @param theMapMarkerTitle
	 *            marker title
	 * @param theMapMarkerIcon
	 *            a resource of marker icon
	 * @param theDraggable
	 *            set marker to be draggable
	 * @param theFlat
	 *            if true, drawable is flat
	 * @return the created marker
	 */
	public static Marker createMarkerOnMap(final GoogleMap theMap,
			final LatLng thePosition, final String theMapMarkerTitle,
			final int theMapMarkerIcon, final boolean theDraggable,
			final boolean theFlat) {
		return theMap.addMarker(new MarkerOptions().position(thePosition)
				.title(theMapMarkerTitle)
				.icon(BitmapDescriptorFactory.fromResource(theMapMarkerIcon))
				.flat(theFlat).draggable(theDraggable));
	}

	/**
	 * Parses an address from Geocoder
	 * 
	 * @param theAddress
	 *            object from with lines are to be retrieved
	 * @return a String object with address lines separated by a comma
	 */
	public static String parseGeocoderAddressLines(final Address theAddress) {
		String address = "";

		// -1 means the address has no lines, and the result is then the empty string. Lines "A"
		// and "B" give "A, B".
		if (theAddress.getMaxAddressLineIndex() != -1) {
			for (int ii = 0; ii <= theAddress.getMaxAddressLineIndex(); ++ii) {
				address += theAddress.getAddressLine(ii);
				if (ii < theAddress.getMaxAddressLineIndex())
					address += ", ";
			}
		}
		return address;
	}

	/**
	 * Applies font on Spanned text
	 * 
	 * @param theText
	 *            a text to apply font
	 * @param theFont
	 *            Typeface font face object
	 * @return a Spanned object with applied Typeface
	 * @see TypefaceSpan
	 * @see SpannableString
	 */
	public static Spannable createSpecialFontString(final String theText,
			final Typeface theFont) {
		Spannable iconText = new SpannableString(theText);

		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge outside the span.
		iconText.setSpan(new TypefaceSpan(theFont), 0, iconText.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return iconText;
	}

	/**
	 * Applies a font and shadow style on text
	 * 
	 * @param theCtx
	 *            a Context object to retrieve styles
	 * @param theText
	 *            a text to apply modifications
	 * @param theFont
	 *            Typeface font face object
	 * @param theStyle
	 *            a resource of TextAppearanceSpan style to apply on text
	 * @return a Spanned object with modifications
	 */
	public static Spannable createIconicSpannable(final Context theCtx,
			final String theText, final Typeface theFont, final int theStyle) {

		final Spannable iconText = createSpecialFontString(theText, theFont);

		// All spans cover the whole text, from 0 to its length.
		iconText.setSpan(new TextAppearanceSpan(theCtx, theStyle), 0,
				theText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		iconText.setSpan(new ShadowStyleSpan(2, 1, 1, Color.WHITE), 0,
				theText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return iconText;
	}

	/**
	 * Retrieves a content of InputStreamReader to a StringBuilder
	 * 
	 * @param theOut
	 *            a StringBuilder to append information of InputStreamReader
	 * @param theIn
	 *            InputStreamReader with content to be retrieved to a String
	 * @throws IOException
	 *             if reading fails
	 */
	public static void parseInputStream(final StringBuilder theOut,
			final InputStreamReader theIn) throws IOException {

		// A null reader leaves theOut unchanged. Content is appended to what theOut already holds,
		// and the reader is not closed.
		if (theIn == null)
			return;

		char[] buffer = new char[8192];

		while (true) {
			final int RESULT = theIn.read(buffer);
			if (RESULT == -1)
				break;

			theOut.append(buffer, 0, RESULT);
		}
		return;
	}

	/**
	 * Parses input geocoder string, retrieved from Google geocoder API
	 * 
	 * @param theJsonGeocoderResults
	 *            a String with results from geocoder
	 * @return List of a geocoder points
	 * @see PlacesAutoCompleteTextView#InfoPoint
	 */
	public static List<PlacesAutoCompleteTextView.InfoPoint> parseGeocoderPoints(
			final String theJsonGeocoderResults) {
		List<PlacesAutoCompleteTextView.InfoPoint> resultList = new LinkedList<PlacesAutoCompleteTextView.InfoPoint>();
		Comparator<PlacesAutoCompleteTextView.InfoPoint> comparator = new Comparator<PlacesAutoCompleteTextView.InfoPoint>() {

			@Override
			public int compare(final PlacesAutoCompleteTextView.InfoPoint lhs,
					final PlacesAutoCompleteTextView.InfoPoint rhs) {
				if (lhs == null || rhs == null)
					return 1;
				return lhs.getFormattedAddress().compareTo(
						rhs.getFormattedAddress());
			}

		};

		try {
			JSONObject jsonObj = new JSONObject(theJsonGeocoderResults);
			JSONArray predsJsonArray = jsonObj.getJSONArray("results");
			PlacesAutoCompleteTextView.InfoPoint infoPoint;
			int index;

			for (int i = 0; i < predsJsonArray.length(); i++) {
				infoPoint = new PlacesAutoCompleteTextView.InfoPoint();
				JSONObject aResultObject = predsJsonArray.getJSONObject(i);

				infoPoint.setFormattedAddress(aResultObject
						.getString("formatted_address"));

				JSONObject aLoc = aResultObject.getJSONObject("geometry")
						.getJSONObject("location");

				// getString also accepts numeric JSON values. A value that is not a number throws
				// NumberFormatException, which the JSONException handler does not catch.
				infoPoint.setLatitude(Double.parseDouble(aLoc.getString("lat")));
				infoPoint.setLongitude(Double.parseDouble(aLoc
						.getString("lng")));

				// The list keeps the geocoder's order, so it is searched from the start.
				index = 0;
				while (index < resultList.size()
						&& comparator.compare(resultList.get(index), infoPoint) != 0)
					index++;
				if (index == resultList.size())
					resultList.add(infoPoint);

			}
			// An empty "results" array yields an empty list, while malformed JSON yields null, so
			// callers must handle both.
			return resultList;

		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot process JSON results", e);
			return null;
		}
	}

	/**
	 * Sets a SurfaceView on a layout to be transparent
	 * 
	 * @param theLayout
	 *            a layout containing SurfaceView
	 */
	public static void setSurfaceViewTransparent(final ViewGroup theLayout) {

		for (int index = 0; index < theLayout.getChildCount(); ++index) {
			View nextChild = theLayout.getChildAt(index);
			// Recurses into nested groups, so SurfaceViews at any depth, including subclasses, are
			// made transparent.
			if (nextChild instanceof ViewGroup)
				setSurfaceViewTransparent((ViewGroup) nextChild);
			else if (nextChild instanceof SurfaceView)
				nextChild.setBackgroundColor(Color.TRANSPARENT);
		}
		return;
	}

	/**
	 * Clear ImageView and optionally recycles it
	 * 
	 * @param theImage
	 *            Image for cleaning
	 * @param theRecycle
	 *            if true, as well clean the memory associated with Image
	 */
	@SuppressWarnings("deprecation")
	public static void clearImageView(final ImageView theImage,
			final boolean theRecycle) {

		// The current drawable must be a BitmapDrawable or null for this cast. A recycled bitmap
		// can no longer be drawn, so recycle only when nothing else shows it.
		BitmapDrawable oldImage = (BitmapDrawable) theImage.getDrawable();

		if (theRecycle && oldImage != null && oldImage.getBitmap() != null
				&& !oldImage.getBitmap().isRecycled())
			oldImage.getBitmap().recycle();
		theImage.setImageDrawable(null);
		return;
	}

	/**
	 * Sets an ImageView from encoded image bytes, optionally recycling the old
	 * bitmap; clears the view when there are no bytes
	 */
	@SuppressWarnings("deprecation")
	public static void setPNGImageViewFromBytes(final ImageView theImage,
			final byte[] theBytes, final boolean theRecycle) {
		Drawable oldDrawable = theImage.getDrawable();

		// Only a BitmapDrawable has a bitmap to recycle; any other drawable is simply replaced.
		if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
			BitmapDrawable oldImage = (BitmapDrawable) oldDrawable;
			if (theRecycle && oldImage.getBitmap() != null
					&& !oldImage.getBitmap().isRecycled())
				oldImage.getBitmap().recycle();
		}

		// Null or empty bytes clear the view. Undecodable bytes make decodeByteArray return null,
		// which also leaves the view empty.
		if (theBytes == null || theBytes.length == 0)
			theImage.setImageDrawable(null);
		else
			theImage.setImageBitmap(BitmapFactory.decodeByteArray(theBytes, 0,
					theBytes.length));
		return;
	}

	/**
	 * Recycles the old bitmap and sets an ImageView from a stream; clears the
	 * view when the stream is null
	 */
	@SuppressWarnings("deprecation")
	public static void setPNGImageViewFromInputStream(
			final ImageView theImage, final InputStream theStream) {
		Drawable oldDrawable = theImage.getDrawable();

		// Only a BitmapDrawable has a bitmap to recycle; any other drawable is simply replaced.
		if (oldDrawable instanceof BitmapDrawable && ((BitmapDrawable) oldDrawable).getBitmap() != null)
			((BitmapDrawable) oldDrawable).getBitmap().recycle();

		if (theStream != null)
			theImage.setImageBitmap(BitmapFactory.decodeStream(theStream));
		else
			theImage.setImageDrawable(null);
		return;
	}

	/**
	 * Downloads an image, using the cache when given; errors are added to
	 * theErrorMessages and null is returned
	 */
	public static byte[] retrieveImage(final List<String> theErrorMessages,
			final String theUrl, final int theTimeout,
			final PhotoCache.PhotoCachePool thePhotoCache) {
		try {
			URL url = new URL(theUrl);
			return retrieveImage(theErrorMessages, url, theTimeout, null,
					thePhotoCache);
		} catch (MalformedURLException e) {
			theErrorMessages.add("Unable to download a profile picture.");
		}
		return null;
	}

	public static byte[] retrieveImage(final List<String> theErrorMessages,
			final URL theUrl, final int theTimeout,
			final PhotoCache.PhotoCachePool thePhotoCache) {
		byte[] result = null;

		// A cache hit skips the network entirely. A non-200 response returns null without adding
		// an error message.
		if (thePhotoCache != null) {
			result = thePhotoCache.getDataByUrl(theUrl.toString());
			if (result != null) {
				return result;
			}

		}

		try {
			result = getConnectionStream(theUrl, theTimeout, null);

			if (thePhotoCache != null)
				thePhotoCache.putDataFromUrl(theUrl.toString(), result);

		} catch (Exception e) {
			theErrorMessages.add("Unable to download a profile picture.");
		}

		return result;
	}

	public static byte[] retrieveImage(final List<String> theErrorMessages,
			final String theUrl, final int theTimeout,
			final ConnectionHolder theHolder,
			final PhotoCache.PhotoCachePool thePhotoCache) {
		try {
			URL url = new URL(theUrl);
			return retrieveImage(theErrorMessages, url, theTimeout, theHolder,
					thePhotoCache);
		} catch (MalformedURLException e) {
			theErrorMessages.add("Unable to download a profile picture.");
		}
		return null;

	}

	public static byte[] retrieveImage(final List<String> theErrorMessages,
			final URL theUrl, final int theTimeout,
			final ConnectionHolder theHolder,
			final PhotoCache.PhotoCachePool thePhotoCache) {
		byte[] result = null;

		if (thePhotoCache != null) {
			result = thePhotoCache.getDataByUrl(theUrl.toString());
			if (result != null) {
				return result;
			}

		}

		try {
			result = getConnectionStream(theUrl, theTimeout, theHolder);

			if (thePhotoCache != null)
				thePhotoCache.putDataFromUrl(theUrl.toString(), result);

		} catch (Exception e) {
			theErrorMessages.add("Unable to download a profile picture.");
		}

		return result;
	}

	public static byte[] getConnectionStream(final URL theUrl,
			final int theTimeout) throws IOException,
			KeyManagementException, NoSuchAlgorithmException {
		return getConnectionStream(theUrl, theTimeout, null);
	}

	/**
	 * Downloads the content of a URL. Request headers are taken from the
	 * holder, response headers and status are stored into it.
	 * 
	 * @return the content, or null when the status is not 200
	 */
	public static byte[] getConnectionStream(final URL theUrl,
			final int theTimeout, final ConnectionHolder theHolder)
			throws IOException, KeyManagementException,
			NoSuchAlgorithmException {
		URLConnection connection = theUrl.openConnection();

		// The timeout is in milliseconds and applies separately to connecting and to each read; 0
		// means wait indefinitely.
		connection.setReadTimeout(theTimeout);
		connection.setConnectTimeout(theTimeout);

		connection.setUseCaches(false);

		connection.setDoInput(true);
		// Identity encoding asks the server not to compress, so the bytes read are the plain body.
		connection.setRequestProperty("Accept-Encoding", "identity");

		connection.setRequestProperty("User-Agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");

		// This setting is static and applies to every HttpURLConnection in the process, not just
		// this one.
		HttpURLConnection.setFollowRedirects(true);

		// Holder headers are applied after the defaults, so a holder "User-Agent" or
		// "Accept-Encoding" replaces them. setRequestProperty replaces rather than appends, so
		// only the last value in each list is actually sent.
		if (theHolder != null && theHolder.getInHeaders() != null)
			for (String key : theHolder.getInHeaders().keySet()) {
				if (key == null)
					continue;
				for (String value : theHolder.getInHeaders().get(key))
					connection.setRequestProperty(key, value);
			}

		// The cast requires an http or https URL; getResponseCode below sends the request, so
		// every request property must be set before it.
		HttpURLConnection httpConn = (HttpURLConnection) connection;

		int status = httpConn.getResponseCode();

		// The holder gets the response headers and status even when the status is not 200, so
		// callers can inspect failures.
		if (theHolder != null) {
			theHolder.setOutHeaders(httpConn.getHeaderFields());
			theHolder.setStatusCode(status);
		}

		if (status != HttpURLConnection.HTTP_OK) {
			httpConn.disconnect();
			return null;
		}

		byte[] bytes = null;
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];

			while (true) {
				// getInputStream returns the same stream on every call, so reading it repeatedly
				// continues where the last read stopped.
				final int RESULT = httpConn.getInputStream().read(buffer, 0,
						buffer.length);
				if (RESULT == -1)
					break;
				os.write(buffer, 0, RESULT);
			}
			os.flush();
			bytes = os.toByteArray();

		} finally {
			try {
				if (os != null)
					os.close();
				if (httpConn.getInputStream() != null)
					httpConn.getInputStream().close();
				httpConn.disconnect();
			} catch (IOException e) {
				// errors while closing are ignored
			}
		}
		return bytes;
	}

	/**
	 * Opens Street View at the given position and bearing, or shows an info
	 * dialog when no app can handle it
	 */
	public static void showFullStreetView(
			final FragmentActivity theParentActivity, final LatLng theCoords,
			final float theDirectionBearing) {
		Uri uri = Uri.parse("google.streetview:cbll="
				+ theCoords.latitude + "," + theCoords.longitude
				+ "&cbp=1," + theDirectionBearing + ",,1,1&mz=19");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);

		// Checking for a handler first avoids ActivityNotFoundException when no app can open the
		// streetview URI.
		if (theParentActivity.getPackageManager().resolveActivity(i, 0) == null) {
			new AlertDialogFragment(R.string.alert_title_info,
					R.string.no_street_view_app_found)
					.showDialog(theParentActivity.getSupportFragmentManager());
		} else
			theParentActivity.startActivity(i);
	}

	/**
	 * Opens the app's store page, in the Play Store app when available,
	 * otherwise in the browser
	 */
	public static void showGooglePlay(final Activity theActivity,
			final boolean theProVersion) {
		String packageName = theActivity.getPackageName();
		String packageToOpen = packageName;
		// The pro flag opens a sibling package, so "a.b" becomes "a.b.pro".
		if (theProVersion) {
			packageToOpen += ".pro";
		}
		try {
			theActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageToOpen)));
		} catch (ActivityNotFoundException anfe) {
			// The browser fallback throws ActivityNotFoundException too when nothing can open http
			// links.
			theActivity
					.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ packageToOpen)));
		}
		return;
	}

	/**
	 * The in-headers are sent with the request and the out-headers come from the response. The
	 * status stays null until a request has been made with this holder.
	 */
	public static final class ConnectionHolder {
		private Integer statusCode = null;
		private Map<String, List<String>> inHeaders = null;
		private Map<String, List<String>> outHeaders = null;

		public Map<String, List<String>> getInHeaders() {
			return inHeaders;
		}

		public Map<String, List<String>> getOutHeaders() {
			return outHeaders;
		}

		public Integer getStatusCode() {
			return statusCode;
		}

		public void setInHeaders(final Map<String, List<String>> theInHeaders) {
			inHeaders = theInHeaders;
		}

		public void setOutHeaders(
				final Map<String, List<String>> theOutHeaders) {
			outHeaders = theOutHeaders;
		}

		public void setStatusCode(final Integer theStatusCode) {
			statusCode = theStatusCode;
		}
	}
}
