/*
 * Suggests addresses from a geocoding web service while the user types, and reports the
 * coordinates of the picked suggestion to registered listeners. Each text change cancels and
 * re-posts a delayed search. When the search fires, the custom Filter fetches and parses results
 * on its worker thread, and then installs a new adapter of description/reference rows on the UI
 * thread. Listeners sit in one static list shared by every instance, and they hear of typing, the
 * start and end of a search, and resolved locations. One connection and reader are kept in fields
 * and are closed before and after each request.
 */
package com.mitatra.whereami.views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mitatra.whereami.fragments.interfaces.PlaceDetailListener;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.utilities.NotifyThread;
import com.mitatra.whereami.utilities.Utilities;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteTextView extends AutoCompleteTextView implements AdapterView.OnItemClickListener{

    /**
     * Row key for the text shown in the dropdown (bound to R.id.text), which also becomes the
     * field text when a row is chosen.
     */
    public static final String DESCRIPTION_COLUMN = "description";
    /**
     * Separates latitude from longitude in the reference string, so 51.5 and -0.12 are stored as
     * "51.5;-0.12"; onItemClick splits on it.
     */
    private static final String LAT_LNG_GEOCODER_DELIMITER = ";";
    public static final String REFERENCE_COLUMN = "reference";
    private static final String LOG_TAG = "AddressAutoCompleteTextView";
    /**
     * Pause in milliseconds after the last edit before a search runs.
     */
    private static final int TYPING_DELAY = 700;
    private static final boolean USE_GEOCODER = true;
    /**
     * Static, so listeners hear events from every instance. Iteration locks the list itself,
     * because a synchronized list only guards single calls.
     */
    private static final List<PlaceDetailListener> mPlaceDetailListeners = Collections.synchronizedList(new LinkedList<PlaceDetailListener>());
    private String mApiServerKey = null;
    private NotifyThread<LatLng> mNotifyThread = null;
    private Runnable mSearchRunnable = null;
    /**
     * Volatile because it is written on the filter's worker thread and cleared by disconnect.
     */
    private volatile HttpURLConnection mConnection = null;
    private volatile InputStreamReader mInputStreamReader = null;
    /**
     * False only during setText(text, false), so text set from code does not start a search.
     */
    private boolean mIsFilterable = true;

    public PlacesAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public PlacesAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlacesAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public static void registerPlaceDetailListener(PlaceDetailListener listener) {
        mPlaceDetailListeners.add(listener);
    }

    public static void unregisterPlaceDetailListener(PlaceDetailListener listener) {
        mPlaceDetailListeners.remove(listener);
    }

    /**
     * super.setText calls onTextChanged synchronously, so the flag must be set before that call
     * and restored to true after it.
     */
    @Override
    public void setText(CharSequence text, boolean filter) {
        mIsFilterable = filter;
        super.setText(text, filter);
        mIsFilterable = true;
    }

    /**
     * Returns early in the layout editor. The API key comes from manifest meta-data and is null if
     * absent. An empty adapter is installed so the field has one before the first results arrive.
     */
    private void init(Context context) {
        if (isInEditMode())
            return;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            mApiServerKey = aBundle != null ? aBundle.getString("API_SERVER_KEY") : null;
        }catch (PackageManager.NameNotFoundException e) {
            mApiServerKey = null;
        }

        List<Map<String, String>> auxData = new ArrayList<Map<String, String>>();
        SimpleAdapter adapter = new SimpleAdapter(getContext(), auxData, R.layout.search_drop_down_list_item,
                                                  new String[]{DESCRIPTION_COLUMN}, new int[]{R.id.text});
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    /**
     * Debounces searches: typing "Pari" within 700 ms of "Par" removes the "Par" runnable, so only
     * "Pari" is searched. Empty text, a dropdown completion, or setText without filtering still
     * cancels any pending search but schedules none.
     */
    @Override
    protected void onTextChanged(final CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        removeCallbacks(mSearchRunnable);
        if (mIsFilterable && !isPerformingCompletion() && !TextUtils.isEmpty(text)) {
            // Listeners hear of the keystroke at once, before the delayed search.
            typeTextNotify();
            mSearchRunnable = new Runnable() {
                @Override
                public void run() {
                    // Connectivity is checked when the delay ends. With no network, the finish
                    // event is still sent so listeners leave their typing state.
                    if (Utilities.isNetworkAvailable()) {
                        mCustomFilter.filter(text.toString());
                    } else {
                        Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                        finishSearchPlacesNotify();
                    }
                }
            };
            postDelayed(mSearchRunnable, TYPING_DELAY);
        }
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread. This object is also the lock used by disconnect.
     */
    private final Filter mCustomFilter = new Filter() {

        // Adds one row per geocoded point that has a non-empty formatted address. It returns
        // false, with nothing added, on any request error or when no points parse. It returns true
        // even if every point was skipped.
        private boolean autocompleteGeocoder(List<Map<String, String>> resultList, String constraint) {
            StringBuilder jsonResults = new StringBuilder();

            try {
                // Only one connection is held in fields, so any earlier one is closed before it is
                // replaced.
                disconnect();

                // Encoding keeps spaces and '&' in the typed text from breaking the query string.
                String addressParameter = "&address=" + URLEncoder.encode(constraint, "utf8");
                String brokey = "&key=" + getContext().getString(R.string.brokey);
                URL url = new URL(Utilities.GEOCODER_API_BASE + Utilities.OUT_JSON + "?sensor=false" + addressParameter + brokey);
                mConnection = (HttpURLConnection)url.openConnection();
                mInputStreamReader = new InputStreamReader(mConnection.getInputStream());
                Utilities.parseInputStream(jsonResults, mInputStreamReader);
            }catch (Exception e) {
                Log.e(LOG_TAG, "Error processing Geocoder API URL", e);
                return false;
            }finally {
                disconnect();
            }

            List<InfoPoint> points = Utilities.parseGeocoderPoints(jsonResults.toString());
            if (points == null || points.isEmpty())
                return false;
            for(InfoPoint result : points) {
                Map<String, String> row = new HashMap<String, String>();
                String formattedAddress = result.getFormattedAddress();
                if (formattedAddress == null || TextUtils.isEmpty(formattedAddress))
                    continue;
                row.put(DESCRIPTION_COLUMN, formattedAddress);
                // The reference column carries the coordinates themselves, so choosing a row needs
                // no second request.
                row.put(REFERENCE_COLUMN, (result.getLatitude() + LAT_LNG_GEOCODER_DELIMITER + result.getLongitude()));
                resultList.add(row);
            }
            return true;
        }

        private boolean autocompletePlacesApi(List<Map<String, String>> resultList, String constraint) {
            StringBuilder jsonResults = new StringBuilder();
            try {
                disconnect();

                String parameters = "?sensor=false&key=" + mApiServerKey;
                String addressParameter = "&input=" + URLEncoder.encode(constraint, "utf8");
                URL url = new URL(Utilities.PLACES_API_BASE + Utilities.TYPE_AUTOCOMPLETE + Utilities.OUT_JSON + parameters + addressParameter);
                mConnection = (HttpURLConnection)url.openConnection();
                mInputStreamReader = new InputStreamReader(mConnection.getInputStream());
                Utilities.parseInputStream(jsonResults, mInputStreamReader);
            }catch (Exception e) {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
                return false;
            }finally {
                disconnect();
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    Map<String, String> row = new HashMap<String, String>();
                    row.put(DESCRIPTION_COLUMN, predsJsonArray.getJSONObject(i).getString("description"));
                    row.put(REFERENCE_COLUMN, predsJsonArray.getJSONObject(i).getString("reference"));
                    resultList.add(row);
                }
            }catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
                return false;
            }
            return true;
        }

        // Holds the filter's lock for the whole request, as disconnect does, so the two cannot
        // interleave. A null constraint yields zero results and no start event. A failed lookup
        // leaves the list empty, so count is 0. The start event fires on the worker thread.
        @Override
        protected synchronized FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                startSearchPlacesNotify();

                List<Map<String, String>> resultList = new LinkedList<Map<String, String>>();
                autocompleteGeocoder(resultList, constraint.toString());
                filterResults.values = resultList;
                filterResults.count = resultList.size();
            }
            return filterResults;
        }

        // With zero results, the previous adapter and its suggestions stay in place. The finish
        // event is always sent, which pairs it with the start event from performFiltering.
        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.count > 0) {
                SimpleAdapter adapter = new SimpleAdapter(getContext(), (List<Map<String, String>>)results.values,
                                                          R.layout.search_drop_down_list_item,
                                                          new String[]{DESCRIPTION_COLUMN}, new int[]{R.id.text});
                // A fresh adapter is built over the result list instead of changing the one from
                // init.
                setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            finishSearchPlacesNotify();
        }
    };

    private void onResolveLocation(Map<String, String> description, double latitude, double longitude) {
        resolveLocationNotify(description, new LatLng(latitude, longitude));
    }

    private void resolveLocationNotify(Map<String, String> description, LatLng location) {
        // The lock is held while listeners run, so a registration from another thread waits until
        // every listener has been called.
        synchronized (mPlaceDetailListeners) {
            for (PlaceDetailListener listener : mPlaceDetailListeners)
                listener.onResolveLocation(location, description.get(DESCRIPTION_COLUMN));
        }
    }

    private void typeTextNotify() {
        synchronized (mPlaceDetailListeners) {
            for (PlaceDetailListener listener : mPlaceDetailListeners)
                listener.onTypeText();
        }
    }
    private void finishSearchPlacesNotify() {
        synchronized (mPlaceDetailListeners) {
            for (PlaceDetailListener listener : mPlaceDetailListeners)
                listener.onFinishSearchPlaces();
        }
    }

    private void startSearchPlacesNotify() {
        synchronized (mPlaceDetailListeners) {
            for (PlaceDetailListener listener : mPlaceDetailListeners)
                listener.onStartSearchPlaces();
        }
    }

    /**
     * Rows are maps, so the chosen row's description is what lands in the field.
     */
    @Override
    protected CharSequence convertSelectionToString(Object object) {
        return ((Map<String, String>)object).get(DESCRIPTION_COLUMN);
    }

    /**
     * The reference must have the form "lat;lng": for example, "51.5;-0.12" gives 51.5 and -0.12.
     * A reference without the delimiter has no lln[1] and throws.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Map<String, String> row =  (Map<String, String>)adapterView.getItemAtPosition(position);
        String[] lln = row.get(REFERENCE_COLUMN).split(LAT_LNG_GEOCODER_DELIMITER);
        onResolveLocation(row, Double.valueOf(lln[0]), Double.valueOf(lln[1]));
    }

    @SuppressWarnings("unused")
    private LatLng placeDetails(String referenceLatLon) {
        StringBuilder jsonResults = new StringBuilder();
        try {
            disconnect();

            String parameters = "?sensor=false&key=" + mApiServerKey;
            String reference = "&reference=" + referenceLatLon;
            URL url = new URL(Utilities.PLACES_API_BASE + Utilities.TYPE_DETAILS + Utilities.OUT_JSON + parameters + reference);
            mConnection = (HttpURLConnection)url.openConnection();
            mInputStreamReader = new InputStreamReader(mConnection.getInputStream());
            Utilities.parseInputStream(jsonResults, mInputStreamReader);
        }catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Place details API URL", e);
            return null;
        }catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Place details API", e);
            return null;
        }finally {
            disconnect();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONObject resultJsonObject = jsonObj.getJSONObject("result");
            double lat = (Double) resultJsonObject.getJSONObject("geometry")
                    .getJSONObject("location").get("lat");
            double lon = (Double) resultJsonObject.getJSONObject("geometry")
                    .getJSONObject("location").get("lng");
            return new LatLng(lat, lon);
        }catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
            return null;
        }
    }

    /**
     * Synchronized on the filter, so it waits for a running performFiltering; the same thread can
     * re-enter it from inside that method. Close errors are ignored. The fields are nulled, so a
     * second call does nothing.
     */
    private void disconnect() {
        synchronized (mCustomFilter) {
            if (mInputStreamReader != null) {
                try {mInputStreamReader.close();}catch(IOException e){}
                mInputStreamReader = null;
            }
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * Value holder for one geocoded point. Coordinates default to zero until they are set.
     */
    public static class InfoPoint {
        private double mLatitude = 0;
        private double mLongitude = 0;
        private String mFormattedAddress = "";

        public String getFormattedAddress() {
            return mFormattedAddress;
        }

        public void setFormattedAddress(String address) {
            this.mFormattedAddress = address;
        }

        public double getLatitude() {
            return this.mLatitude;
        }

        public void setLatitude(double latitude) {
            this.mLatitude = latitude;
        }

        public double getLongitude() {
            return this.mLongitude;
        }

        public void setLongitude(double longitude) {
            this.mLongitude = longitude;
        }
    }

}
