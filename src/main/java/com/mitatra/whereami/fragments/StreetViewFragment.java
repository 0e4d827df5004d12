package com.mitatra.whereami.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.interfaces.NearbyPlaceDetailsListener;
import com.mitatra.whereami.fragments.interfaces.StreetViewFragmentInterface;
import com.mitatra.whereami.fragments.placeApi.PlaceDetail;
import com.mitatra.whereami.help.HelpPopupManager;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.markers.ExtendedMarker;
import com.mitatra.whereami.utilities.PhotoCache;
import com.mitatra.whereami.utilities.Utilities;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @brief Shows interactive street view along other utility actions
 *
 */

public class StreetViewFragment 
	extends Fragment implements StreetViewFragmentInterface, NearbyPlaceDetailsListener { 

	private static final String LOG_TAG = "StreetViewFragment";
	
	/** Instance of the participating WebView that shows the street view */
	private WebView mWebView = null;
	
	/** Border frame around the street view. Used to show other street view "actions" */
	private FrameLayout mFrameBorder = null;

	/** Flag indicating if fragment is shown */
	private boolean mIsShown = false;

	/** Flag indicating network availability */
	private boolean mIsNetworkAvailable = true;
	
	/** Minimum distance change to enable a street view reposition */
	public static final float MIN_STREET_VIEW_DISTANCE_CHANGE = 2f;
	
	/** Minimum distance change to enable a nearby places search */
	public static final float MIN_NEARBY_DISTANCE_CHANGE = 650f;
	
	/** Minimum angle change to enable a street view reposition */
	public static final float MIN_STREET_VIEW_ANGLE_CHANGE = 10f;
	
	/** Used to syncronize javascript calls before page is done loading */
	private volatile boolean mIsInitialized = false;
	
	/** Used to limit the pending operations queue */
	private static int MAX_PENDING_OPERATIONS = 5;
	
	/** Field holding last known latitude */
	private Float mLastLat = null;
	
	/** Field holding last known longitude */
	private Float mLastLon = null;
	
	/** Field holding last known bearing */
	private Float mLastBearing = null;
	
	/** Reference to the map */
	private GoogleMap mMap = null;
	
	/** Queue of pending operations */
	private ConcurrentLinkedQueue<Runnable> mPendingOperations = 
			new ConcurrentLinkedQueue<Runnable>();
	
	/** Current search location */
	private Location mCurrentLocation = null;
	
	/** Marker pool */
	private HashMap<String, ExtendedMarker> mNearbyPlaceMarkersMap = 
			new HashMap<String, ExtendedMarker>(); 
	
	/** Placeholder for the injected javascript object */
	private InstagoJavascriptObject mInstagoJavascriptObject = 
			new InstagoJavascriptObject();
	
	/** Cache pool holding cached photos */
	public static PhotoCache.PhotoCachePool mPhotoCache = 
			PhotoCache.getPhotoCachePool(StreetViewFragment.class.getSimpleName());
	
	/** Filter separator character */
	public static final String FILTER_SEPARATOR = "|";

	/** Client inserted into the street view web view */
	private final WebViewClient mWebViewClient = new WebViewClient() {
    	
    	@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		// While a page is loading, its JavaScript functions do not exist yet. Clearing the
    		// flag makes searchNearbyPlaces, getPlaceDetails and updateStreetViewPosition queue
    		// their work until onPageFinished.
    		mIsInitialized = false;
    	}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, 
        		String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        	// The flag is set even on failure so later calls are not queued forever. Work queued
        	// during the failed load is dropped rather than replayed.
        	mIsInitialized = true;
        	//clear pending operations
        	mPendingOperations.clear();
        }
    	
    	@Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    		// The base WebViewClient cancels the load on an SSL error. The flag and the queue are
    		// then handled the same way as in onReceivedError.
    		super.onReceivedSslError(view, handler, error);
    		mIsInitialized = true;
        	//clear pending operations
        	mPendingOperations.clear();
    	}

        @Override
    	public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	mIsInitialized = true;

        	//fire and clear any pending operations
        	Runnable runnable = null;
        	// Each queued runnable calls its public method again. Since mIsInitialized is now
        	// true, the call runs instead of being queued again. Runnables run in the order they
        	// were added.
        	while((runnable = mPendingOperations.poll()) != null) {
        		runnable.run();
        	}
    		//safeguard: clear pending operations
        	mPendingOperations.clear();
        }
    };
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		// The panorama is repositioned only when all three values are known and the network was
		// available at the last resume.
		if(mIsNetworkAvailable && 
			mLastLat != null &&
			mLastLon != null &&
			mLastBearing != null) {
			//reload street view
			mWebView.loadUrl("javascript:updateStreetViewPanoramaPos(" + mLastLat + ", " + 
					mLastLon + ", " + mLastBearing + ")");
		}
		// An orientation change can switch resize() between its portrait and landscape ratios.
		resize();
		mWebView.invalidate();
	}
	
	@Override
	public void setupStreetView(boolean isVisible) {
		// Nothing happens if the fragment is already in the requested state. A show request is
		// turned into a hide when the network is unavailable.
		if(isVisible() == isVisible)
			return;
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		if(mIsNetworkAvailable && isVisible)
			ft.show(this);
		else
			ft.hide(this);
		// commitAllowingStateLoss permits the change after onSaveInstanceState.
		// executePendingTransactions applies it at once, so the next isVisible() check sees the
		// new state.
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// When the view is created again, the old WebView is detached from its border frame and
		// destroyed. Its parent is expected to be a FrameLayout.
		if(mWebView != null) {
			((FrameLayout) mWebView.getParent()).removeAllViews();
			mWebView.destroy();
		}
		
		// onDestroy of an earlier instance drops the shared cache pool, so it is taken again here.
		mPhotoCache = PhotoCache.getPhotoCachePool(StreetViewFragment.class.getSimpleName());
		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setUseWideViewPort(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);
		
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setFocusable(false);
		mWebView.setFocusableInTouchMode(false);
		mWebView.setClickable(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mInstagoJavascriptObject.setPlaceDetailsListener(this);
		// JavaScript reaches the callbacks of InstagoJavascriptObject through the name "instago".
		mWebView.addJavascriptInterface(mInstagoJavascriptObject, "instago");
		// Software layering is only available from Honeycomb.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		//add frame border
		mFrameBorder = new FrameLayout(mWebView.getContext());
		// These parameters are placeholders; resize() replaces width and height.
		mFrameBorder.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mFrameBorder.addView(mWebView);
		mFrameBorder.setBackgroundResource(R.drawable.btn_default);
		mFrameBorder.setScrollbarFadingEnabled(true);
		mFrameBorder.setVerticalScrollBarEnabled(false);
		mFrameBorder.setHorizontalScrollBarEnabled(false);
		mFrameBorder.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mFrameBorder.setFocusable(false);
		mFrameBorder.setFocusableInTouchMode(false);
		mFrameBorder.setClickable(false);
		
		createZoomButton(container);
		
		return mFrameBorder;
	}
	
	/**
	 * Creates the zoom button 
	 * @param container Reference to container
	 */
	private void createZoomButton(ViewGroup container) {
		//add a zoom button on top of the street view
		TextView textView = (TextView) LayoutInflater.from(mWebView.getContext())
				.inflate(R.layout.streetview_zoom_buttom, container, false);
		textView.setTypeface(MainActivity.mIconFontTypeFace);
		textView.setOnClickListener(new View.OnClickListener() {

	    	@Override
			public void onClick(View view) {
	    		if(mLastLat != null && mLastLon != null && mLastBearing != null)
	    			Utilities.showFullStreetView(getActivity(), 
	    				new LatLng(mLastLat, mLastLon), mLastBearing);
			}
		});
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.TOP | Gravity.LEFT);
		mFrameBorder.addView(textView, lp);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//post this to allow ui to settle and retrieve the actual height and width
		view.post(new Runnable() {
			@Override
			public void run() {
				resize();
				HelpPopupManager.addHelpPopupWindow(1, 2, 
					view, getString(R.string.help_street_view));
			}
		});
	}
	
	/**
	 * Resizes the street view based on the current device orientation
	 */
	private void resize() {
		FrameLayout.LayoutParams layoutParams = 
				(FrameLayout.LayoutParams) mFrameBorder.getLayoutParams();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		// Example: 1080x1920 portrait gives 864x672, and 1920x1080 landscape gives 806x756.
		if(height > width) {
			//portrait
			layoutParams.width = (int) (width * 0.8);
			layoutParams.height = (int) (height * 0.35);
		} else {
			//landscape
			layoutParams.width = (int) (width * 0.42);
			layoutParams.height = (int) (height * 0.70);
		}
		mFrameBorder.setLayoutParams(layoutParams);
	}

	@Override
	public Rect getViewRect() {
		// The rectangle comes from the layout parameters set by resize(), not from the measured
		// view, and starts at the origin.
		return new Rect(0, 0,
				mFrameBorder.getLayoutParams().width, mFrameBorder.getLayoutParams().height);
	}
	
	@Override
	public boolean isShown() {
		return mIsShown;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// mIsShown changes only here, so it stays false until the first hide or show.
		mIsShown = !hidden;
	}
	
	@Override
	public void onDestroy() {
		// The cache pool is static and shared by every instance. Resetting and clearing it here
		// affects the whole class.
		if(mPhotoCache != null) {
			mPhotoCache.reset();
			mPhotoCache = null;
		}
		if(mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The client is set again before the asset page loads, so the page events drive
		// mIsInitialized.
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.loadUrl("file:///android_asset/html/StreetViewScript.html");
	}
	
	@Override
	public void onResume() {
		mWebView.onResume();
		super.onResume();
		// Network availability is checked only on resume. Every other method uses this stored
		// value.
		mIsNetworkAvailable = Utilities.isNetworkAvailable();
	}

	@Override
	public void searchNearbyPlaces(final GoogleMap map, final Location location, 
			final float minRefreshDistance, final String types) {
		// The map is stored before the initialized check so onSearchNearby can place markers even
		// when this call was queued.
		mMap = map;
		if(!mIsInitialized) {
			addPendingOperation(new Runnable() {
				@Override
				public void run() {
					searchNearbyPlaces(map, location, minRefreshDistance, types);
				}
			});
			return;
		}
		if(location == null)
			return;

		if(types != null && !TextUtils.isEmpty(types)) {
			float distanceFilter = minRefreshDistance;
			if(mNearbyPlaceMarkersMap.isEmpty()) {
				//reduce this extra to be able to refresh when we have no places
				//and avoid repetitive calls when we have no place for this area
				distanceFilter *= 0.1f;
			}
			// A negative minRefreshDistance forces a search. mCurrentLocation is updated even when
			// offline, so after the network returns the user must move past the filter again.
			if(mCurrentLocation == null || 
					mCurrentLocation.distanceTo(location) > distanceFilter ||
					minRefreshDistance < 0) {
				if(mIsNetworkAvailable) {
					// Old photos and markers are cleared before the search is sent. Results arrive
					// later through getPlaceResult and onSearchNearby.
					mPhotoCache.reset();
					removeNearbyPlaceMarkers();
					mInstagoJavascriptObject.searchNearbyPlaces(location, types);
				}
				mCurrentLocation = location;
			}
		} else //no types, no search ;)
			removeNearbyPlaceMarkers();
	}
	
	@Override
	public void getPlaceDetails(final PlaceDetail placeDetail) {
		if(!mIsInitialized) {
			addPendingOperation(new Runnable() {
				@Override
				public void run() {
					getPlaceDetails(placeDetail);
				}
			});
			return;
		}
		if(placeDetail == null)
			return;
		
		if(mIsNetworkAvailable)
			mInstagoJavascriptObject.getPlaceDetails(placeDetail);
	}
	
	@Override
	public void updateStreetViewPosition(final float lat, final float lon, 
			final float bearing) {
		// The position is stored before the initialized check. onConfigurationChanged and the zoom
		// button then use the latest values even while the update is still queued.
		mLastLat = lat;
		mLastLon = lon;
		mLastBearing = bearing;
		if(!mIsInitialized) {
			addPendingOperation(new Runnable() {
				@Override
				public void run() {
					updateStreetViewPosition(lat, lon, bearing);
				}
			});
			return;
		}
		//enabled street view
		if(mIsNetworkAvailable)
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					//invoke javascript function
					mWebView.loadUrl("javascript:updateStreetViewPanoramaPos(" + lat + ", " + 
				lon + ", " + bearing + ")");
				}
			});
	}

	@Override
	public void removeNearbyPlaceMarkers() {
		// This lock matches the one used while markers are added in onSearchNearby.
		synchronized (mNearbyPlaceMarkersMap) {
			for(ExtendedMarker marker : mNearbyPlaceMarkersMap.values()) {
				marker.getMarker().remove();
			}
			mNearbyPlaceMarkersMap.clear();
		}
	}

	/** Interface for JavaScript calls from the web view via the injected javascript object */
	private final class InstagoJavascriptObject {
		/** The type used on the current search */
		private String mSearchedTypes = null;
		/** Field used to temporary hold a place detail object */
		private PlaceDetail mPlaceDetail = null;
		/** List used to buffer the nearby places results */
		private List<PlaceDetail> mPlaceDetails = null;
		/** Reference to listener */
		private NearbyPlaceDetailsListener mPlaceDetailsListener = null;
		
		/**
		 * Sets the place details listener
		 * @param placeDetailsListener Listener to set
		 */
		public void setPlaceDetailsListener(NearbyPlaceDetailsListener placeDetailsListener) {
			mPlaceDetailsListener = placeDetailsListener;
		}
		
		/**
		 * Searches nearby places
		 * @param location Location to use as center of the search
		 * @param types Places to search for
		 */
		public void searchNearbyPlaces(Location location, String types) {
			// The searched filter is kept until the last result arrives, so markers can be given
			// icons matching that filter.
			mSearchedTypes = types;
			mWebView.loadUrl("javascript:searchNearby(" + location.getLatitude() + ", " + 
				location.getLongitude() + ", \"" + types + "\")");
		}
		
		/**
		 * Gets the place details
		 * @param placeDetail Place detail to fill
		 */
		public void getPlaceDetails(PlaceDetail placeDetail) {
			// A detail without a reference cannot be requested and is ignored.
			if(placeDetail.getReference() == null)
				return;
			
			mPlaceDetail = placeDetail;
			// Details that are already loaded go straight to the listener, with no JavaScript
			// round trip.
			if(mPlaceDetail.isLoaded() && mPlaceDetailsListener != null) {
				mPlaceDetailsListener.onPlaceDetail(mPlaceDetail);
			} else {
				mWebView.loadUrl("javascript:getPlaceDetails(" + "\"" + 
						placeDetail.getReference() + "\")");
			}
		}

		/**
		 * Accepts a top level java script object place result. All place search results
		 * will be buffered and when all results arrived, will call the listener triggering 
		 * further processing of the results
		 * @param id Id of the place
		 * @param types Array of the types of the place
		 * @param name Name of the place
		 * @param vicinity Vicinity of the place
		 * @param latitude Retrieved latitude
		 * @param longitude Retrieved longitude
		 * @param isLastResult Flag indicating if this is the last result
		 */
		@JavascriptInterface
		public void getPlaceResult(String id, String types, 
				String name, String vicinity, 
				float latitude, float longitude, boolean isLastResult) {
			// Results are buffered until isLastResult arrives. The list is handed over and then
			// discarded. With no recorded search types, the batch is dropped.
			if(mPlaceDetails == null)
				mPlaceDetails = new LinkedList<PlaceDetail>();
			mPlaceDetails.add(new PlaceDetail(types, name, null, id, null, null, vicinity, null, 0, latitude, longitude));
			if(isLastResult) {
				if(mSearchedTypes != null && mPlaceDetailsListener != null)
					mPlaceDetailsListener.onSearchNearby(mSearchedTypes, mPlaceDetails);
				mSearchedTypes = null;
				mPlaceDetails = null;
			}
		}
		
		/**
		 * Receives place result error 
		 * @param error Error code
		 */
		@JavascriptInterface
		public void getPlaceResultError(int error) {
			Log.e(LOG_TAG, "Failed to retrieve place result: " + error);
		}
		
		/**
		 * Receives place details from java script
		 * @param formattedAddress Formatted address
		 * @param photoUrl Place photo url
		 * @param placeUrl Url of the place
		 * @param website Website of the place
		 * @param phoneNumber Phone number of the place
		 * @param rating Rating value of the place
		 */
		@JavascriptInterface
		public void getPlaceDetailsResult(String formattedAddress, String photoUrl, 
				String placeUrl, String website, String phoneNumber, float rating) {
			// Only one detail request is tracked at a time, and a later request replaces
			// mPlaceDetail. The field is cleared after delivery, so a repeated result is ignored.
			if(mPlaceDetail != null && mPlaceDetailsListener != null) {
				mPlaceDetail.setFormattedAddress(formattedAddress);
				mPlaceDetail.setPhotoUrl(photoUrl);
				mPlaceDetail.setUrl(placeUrl);
				mPlaceDetail.setWebsite(website);
				mPlaceDetail.setRating(rating);
				mPlaceDetail.setPhoneNr(phoneNumber);
				mPlaceDetail.setIsLoaded(true);
				mPlaceDetailsListener.onPlaceDetail(mPlaceDetail);
				mPlaceDetail = null;
			}
		}
		
		/**
		 * Receives place details result error
		 * @param error Error code
		 */
		@JavascriptInterface
		public void getPlaceDetailsResultError(int error) {
			Log.e(LOG_TAG, "Failed to retrieve place detail result: " + error);
		}
	}

	@Override
	public void onSearchNearby(final String searchedTypes, 
			final List<PlaceDetail> placesList) {
		// Without a map the found places are discarded.
		if(mMap == null) {
			return;
		}
		// Methods marked JavascriptInterface run on a WebView background thread. Posting moves the
		// marker work to the UI thread, which map objects require.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mNearbyPlaceMarkersMap) {
					for(PlaceDetail detail : placesList) {
						LatLng latLng = new LatLng(detail.getLatitude(), detail.getLongitude());
						Marker marker = Utilities.createMarkerOnMap(mMap, latLng,
							detail.getName(), resolvePlaceDrawable(searchedTypes, detail.getTypes()), false,
							false);
						marker.setAlpha(0.55f);
						// Markers are keyed by marker id so the info-window listener can find the
						// matching place.
						mNearbyPlaceMarkersMap.put(marker.getId(), 
							new ExtendedMarker(marker, detail));
					}
					// The listener is replaced on every result batch. It reads the same map, so it
					// also covers markers from earlier batches until they are removed.
					mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick(Marker marker) {
							ExtendedMarker extendedMarker = mNearbyPlaceMarkersMap.get(marker.getId());
							if(extendedMarker != null)
								getPlaceDetails(extendedMarker.getPlaceDetail());
						}
					});
				}
			}
		});
	}
	
	/**
	 * Resolves a place drawable based on the searched filter
	 * @param filter Filter applied on the searched place
	 * @param types Types of found place
	 * @return Drawable resource id
	 */
	/* @formatter:off */
	private int resolvePlaceDrawable(String filter, String types) {
		// split takes a regular expression, so the separator is escaped. The filter order decides
		// the icon: for "cafe|bar", a place listing both types gets the coffee icon.
		for(String filterValue : filter.split("\\" + FILTER_SEPARATOR)) {
			// This is a substring test on the whole types string, not a match against a single
			// type.
			if(types.contains(filterValue)) {
				if(filterValue.equals("bicycle_store"))
					return R.drawable.bicycle_store;
				else if(filterValue.equals("clothing_store"))
					return R.drawable.clothing_store;
				else if(filterValue.equals("grocery_or_supermarket"))
					return R.drawable.grocery_or_supermarket;
				else if(filterValue.equals("electronics_store"))
					return R.drawable.electronics_store;
				else if(filterValue.equals("hardware_store"))
					return R.drawable.hardware_store;
				else if(filterValue.equals("jewelry_store"))
					return R.drawable.jewelry_store;
				else if(filterValue.equals("liquor_store"))
					return R.drawable.liquor_store;
				else if(filterValue.equals("pet_store"))
					return R.drawable.pet_store;
				else if(filterValue.equals("shoe_store"))
					return R.drawable.shoe_store;
				else if(filterValue.equals("florist"))
					return R.drawable.florist;
				else if(filterValue.equals("subway_station"))
					return R.drawable.subway;
				else if(filterValue.equals("bus_station"))
					return R.drawable.bus;
				else if(filterValue.equals("police"))
					return R.drawable.police;
				else if(filterValue.equals("taxi_stand"))
					return R.drawable.taxi;
				else if(filterValue.equals("train_station"))
					return R.drawable.train;
				else if(filterValue.equals("airport"))
					return R.drawable.aeroplane;
				else if(filterValue.equals("gas_station"))
					return R.drawable.fuel;
				else if(filterValue.equals("fire_station"))
					return R.drawable.fireguard;
				else if(filterValue.equals("zoo"))
					return R.drawable.zoo;
				else if(filterValue.equals("aquarium"))
					return R.drawable.aquarium;
				else if(filterValue.equals("art_gallery"))
					return R.drawable.art_gallery;
				else if(filterValue.equals("movie_theater"))
					return R.drawable.theater;
				else if(filterValue.equals("museum"))
					return R.drawable.museum;
				else if(filterValue.equals("amusement_park"))
					return R.drawable.amusement_park;
				else if(filterValue.equals("cafe"))
					return R.drawable.coffee;
				else if(filterValue.equals("bar"))
					return R.drawable.bar;
				else if(filterValue.equals("night_club"))
					return R.drawable.night_club;
				else if(filterValue.equals("restaurant"))
					return R.drawable.restaurant;
				else if(filterValue.equals("food"))
					return R.drawable.food;
				else if(filterValue.equals("car_repair"))
					return R.drawable.car_repair;
				else if(filterValue.equals("car_rental"))
					return R.drawable.car_rental;
				else if(filterValue.equals("car_wash"))
					return R.drawable.car_wash;
				else if(filterValue.equals("car_dealer"))
					return R.drawable.car_dealer;
				else if(filterValue.equals("hospital"))
					return R.drawable.hospital;
				else if(filterValue.equals("doctor"))
					return R.drawable.doctor;
				else if(filterValue.equals("dentist"))
					return R.drawable.dentist;
				else if(filterValue.equals("pharmacy"))
					return R.drawable.pharmacy;
			}
		}
		//returned if no drawable is found
		return R.drawable.pin; 
	}/* @formatter:on */

	@Override
	public void onPlaceDetail(final PlaceDetail placeDetail) {
		// This may be called from the JavaScript thread, so the dialog is shown from the UI
		// thread.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				new PlaceDetailsDialogFragment(placeDetail)
					.showDialog(getActivity(), getChildFragmentManager());
			}
		});
		
	}
	
	/**
	 * Adds a pending operation
	 * @param runnable Runnable to add
	 */
	private void addPendingOperation(Runnable runnable) {
		// At most MAX_PENDING_OPERATIONS (5) calls are kept while the page loads. Further calls
		// are silently dropped, so the earliest five survive, not the latest.
		if(mPendingOperations.size() < MAX_PENDING_OPERATIONS)
			mPendingOperations.add(runnable);
	}

}
