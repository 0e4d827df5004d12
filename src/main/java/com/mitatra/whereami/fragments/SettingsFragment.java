/*
 * Backs the app's settings screen with the preference file named by SHARED_PREFS_NAME, and serves
 * as the settings source for the map fragment. The getters read map options, nearby place types
 * and a saved pin point straight from those preferences. onSharedPreferenceChanged pushes each
 * edited option to the map fragment that registerSettings looks up. That lookup must happen before
 * any preference change or trial expiry reaches this fragment, because both paths call the map
 * fragment without a null check. Once the trial receiver reports expiry, nearby place types are
 * reported as null and cleared on the map.
 */
package com.mitatra.whereami.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.TrialReceiver;
import com.mitatra.whereami.TypefaceSpan;
import com.mitatra.whereami.fragments.interfaces.MapFragmentInterface;
import com.mitatra.whereami.fragments.interfaces.SettingsFragmentInterface;
import com.mitatra.whereami.fragments.interfaces.TrialListener;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.preferences.CustomListMultiChoicePreference;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, SettingsFragmentInterface, TrialListener {
    /**
     * Name of the preference file; onCreate points the PreferenceManager at it before inflating,
     * so the XML preferences and the pin point keys share one store.
     */
    public static final String SHARED_PREFS_NAME = "preferences";
    /**
     * Default returned by getFloat when no pin is saved; 255 lies outside both latitude (-90..90)
     * and longitude (-180..180), so it cannot match a real coordinate.
     */
    public static final float INVALID_LAT_LONG_VALUE = 255.0f;

    public static final String LAST_LONG_CLICK_POSITION = "LAST_LONG_CLICK_POSITION";
    @SuppressWarnings("WeakerAccess")
    public static final String DESTINATION_POINT_LAT_PREF = "DestinationPointLat";
    @SuppressWarnings("WeakerAccess")
    public static final String DESTINATION_POINT_LNG_PREF = "DestinationPointLng";
    @SuppressWarnings("WeakerAccess")
    public static final String DESTINATION_POINT_DESCR_PREF = "DestinationPointDescr";
    @SuppressWarnings("WeakerAccess")
    public static final String RATING_DIALOG_SHOWS = "RATING_DIALOG_SHOWS";
    public static final String BUYPRO_DIALOG_SHOWN = "BUYPRO_DIALOG_SHOWN";

    private MapFragmentInterface mMapFragment = null;
    private SharedPreferences mSharedPreferences = null;
    private boolean mIsTrialExpired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so onExpired can later switch off nearby places; onDestroyView unregisters
        // it.
        TrialReceiver.registerTrialListener(this);

        PreferenceManager pm = getPreferenceManager();
        // Must come before addPreferencesFromResource, so the inflated preferences load and save
        // their values in the named file rather than the default one.
        pm.setSharedPreferencesName(SHARED_PREFS_NAME);

        addPreferencesFromResource(R.xml.preferences);

        mSharedPreferences = pm.getSharedPreferences();

        handleAboutAppPreference(pm);

        // The multi-choice list gets a reference back to this fragment; the cast fails if the XML
        // declares another preference type under this key.
        CustomListMultiChoicePreference mcPref =
                (CustomListMultiChoicePreference) pm.findPreference("nearby_places_key");
        //noinspection ConstantConditions
        mcPref.setPreferenceFragment(this);
    }

    @Override
    public void onDestroyView() {
        TrialReceiver.unregisterTrialListener(this);
        super.onDestroyView();
    }

    /**
     * Builds the about entry title as an icon glyph, two spaces and the title text, then makes a
     * click on the entry open the splash screen.
     */
    private void handleAboutAppPreference(PreferenceManager pm) {
        //noinspection ConstantConditions
        Preference aboutApp = pm.findPreference("about_app_key");
        String specialSymbol = getString(R.string.splash_icon);
        SpannableString sTitle = new SpannableString(specialSymbol + "  " + getResources().getString(R.string.about_app_title));
        // Both spans cover only the glyph characters, from 0 to its length, so the icon font and
        // the 2.3 times size leave the title text untouched; INCLUSIVE_EXCLUSIVE means text
        // inserted after the glyph gets no styling.
        sTitle.setSpan(new TypefaceSpan(MainActivity.mIconFontTypeFace), 0, specialSymbol.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sTitle.setSpan(new RelativeSizeSpan(2.3f), 0, specialSymbol.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        aboutApp.setTitle(sTitle);
        pm.findPreference("about_app_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SplashFragment splash = new SplashFragment();
                // The splash is added into the left drawer container and put on the back stack, so
                // Back removes it; allowing state loss keeps a click after state saving from
                // throwing.
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .add(R.id.left_drawer, splash, SplashFragment.class.getSimpleName())
                        .addToBackStack(SplashFragment.class.getSimpleName())
                        .commitAllowingStateLoss();
                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });
    }

    @Override
    public boolean getAutoRotatedOption() {
        return mSharedPreferences.getBoolean("auto_rotate_key", true);
    }

    @Override
    public boolean getStreetViewOption() {
        return mSharedPreferences.getBoolean("street_view_key", true);
    }

    @Override
    public boolean getEyeViewOption() {
        return mSharedPreferences.getBoolean("eye_view_key", false);
    }

    @Override
    public int getMapTypeOption() {
        return resolveMapType();
    }

    @Override
    public String getNearbyPlaceTypes() {
        // After trial expiry nearby places are switched off, and callers receive null instead of
        // the stored selection.
        if (mIsTrialExpired) {
            return null;
        }
        return resolveNearbyPlaceTypes();
    }

    @Override
    public void registerSettings() {
        // Finds the map fragment by its class simple name used as the tag; if no fragment with
        // that tag is added yet, the field stays null.
        mMapFragment = (MapFragmentInterface) getFragmentManager().findFragmentByTag(MapFragment.class.getSimpleName());
    }

    private int resolveMapType() {
        // The list preference stores its choice as a string, with "0" as the default, and a
        // non-numeric value would throw NumberFormatException. For example "2" maps to
        // MAP_TYPE_TERRAIN, while "0" or any unlisted number falls to MAP_TYPE_NORMAL.
        int option = Integer.parseInt(mSharedPreferences.getString("map_type_key", "0"));
        switch (option) {
            case 1:
                option = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case 2:
                option = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            case 3:
                option = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                option = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }
        return option;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes are listened to only between onResume and onPause; edits made while paused are
        // not forwarded to the map fragment.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    private String resolveNearbyPlaceTypes() {
        PreferenceManager pm = getPreferenceManager();
        CustomListMultiChoicePreference listPref = (CustomListMultiChoicePreference) pm.findPreference("nearby_places_key");
        //noinspection ConstantConditions
        String types = listPref.getValue();
        // Stored multi-choice values are joined by SEPARATOR; "a" + SEPARATOR + "b" becomes "a|b".
        types = types.replace(CustomListMultiChoicePreference.SEPARATOR, StreetViewFragment.FILTER_SEPARATOR);
        return types;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //do nothing when not attached
        //noinspection ConstantConditions
        if (getActivity() == null) {
            return;
        }
        // Each known key forwards its new value to the map fragment; other keys, such as the pin
        // point keys written by setPinPointPosition, are ignored.
        if (key.equals("auto_rotate_key")) {
            mMapFragment.setAutoRotateEnabled(sharedPreferences.getBoolean(key, true));
        } else if (key.equals("street_view_key")) {
            mMapFragment.setStreetViewEnabled(sharedPreferences.getBoolean(key, true));
        } else if (key.equals("eye_view_key")) {
            mMapFragment.setEyeViewEnabled(sharedPreferences.getBoolean(key, true));
        } else if (key.equals("map_type_key")) {
            // The map type is read again through resolveMapType, so the stored string index is
            // turned into a GoogleMap constant.
            int mapType = resolveMapType();
            mMapFragment.setMapType(mapType);
        } else if (key.equals("nearby_places_key")) {
            String placeTypes = resolveNearbyPlaceTypes();
            mMapFragment.setNearbyPlaceTypes(placeTypes);
        }
    }

    @Override
    public LatLng getPinPointLocation() {
        float lat = mSharedPreferences.getFloat(DESTINATION_POINT_LAT_PREF, INVALID_LAT_LONG_VALUE);
        float lng = mSharedPreferences.getFloat(DESTINATION_POINT_LNG_PREF, INVALID_LAT_LONG_VALUE);
        // LatLng would clamp the sentinel into a valid point, so an unset pin gives null.
        if (lat == INVALID_LAT_LONG_VALUE || lng == INVALID_LAT_LONG_VALUE)
            return null;
        return new LatLng(lat, lng);
    }

    @Override
    public String getPinPointDescription() {
        return mSharedPreferences.getString(DESTINATION_POINT_DESCR_PREF, null);
    }

    @Override
    public void setPinPointPosition(String description, LatLng position) {
        // Coordinates are narrowed from double to float to fit putFloat; commit writes
        // synchronously, and the three keys change together.
        mSharedPreferences.edit()
                .putFloat(DESTINATION_POINT_LAT_PREF, (float) position.latitude)
                .putFloat(DESTINATION_POINT_LNG_PREF, (float) position.longitude)
                .putString(DESTINATION_POINT_DESCR_PREF, description)
                .commit();
    }

    @Override
    public void clearPinPoint() {
        // With the keys removed, getPinPointLocation falls back to the sentinel and returns null,
        // and the description reads as null.
        mSharedPreferences.edit()
                .remove(DESTINATION_POINT_LAT_PREF)
                .remove(DESTINATION_POINT_LNG_PREF)
                .remove(DESTINATION_POINT_DESCR_PREF)
                .commit();
    }

    @Override
    public void onExpired() {
        // The flag makes later getNearbyPlaceTypes calls return null, and the map fragment is
        // cleared at once; this requires registerSettings to have found the map fragment.
        mIsTrialExpired = true;
        mMapFragment.setNearbyPlaceTypes(null);
    }
}
