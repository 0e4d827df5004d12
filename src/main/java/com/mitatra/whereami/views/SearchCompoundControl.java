/*
 * Action-bar search control pairing the autocomplete field with an icon switcher that shows a
 * clear, typing or progress glyph. It listens for place events from the field, drag events from
 * destination markers, and the environment-ready event from the main activity. A resolved place is
 * shown as a destination marker through the map fragment and saved as the pin point in the
 * settings fragment. When the environment is ready, that saved pin is restored. Search start and
 * finish events can arrive off the UI thread, so they post their UI work.
 */
package com.mitatra.whereami.views;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.MapFragment;
import com.mitatra.whereami.fragments.interfaces.DestinationMarkerListener;
import com.mitatra.whereami.fragments.interfaces.EnvironmentReadyListener;
import com.mitatra.whereami.fragments.interfaces.MapFragmentInterface;
import com.mitatra.whereami.fragments.interfaces.PlaceDetailListener;
import com.mitatra.whereami.fragments.interfaces.SettingsFragmentInterface;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.markers.DestinationPointMarker;
import com.mitatra.whereami.utilities.Utilities;

public class SearchCompoundControl extends LinearLayoutCompat
        implements View.OnClickListener, PlaceDetailListener, ViewSwitcher.ViewFactory,
        MenuItemCompat.OnActionExpandListener, DestinationMarkerListener, EnvironmentReadyListener {

    private Spannable mClearFont = null;
    private Spannable mTypingFont = null;
    private Spannable mProgressFont = null;
    /**
     * The icon on display; switchState compares against it to skip redundant switches.
     */
    private Spannable mDisplayedState = null;
    /**
     * Callbacks arrive through static registrations even while detached, so each callback checks
     * this first.
     */
    private boolean mIsAttached = false;
    /**
     * Clicking it removes the destination marker; its click listener is removed while a search
     * runs.
     */
    private TextSwitcher mOperationSwitcher = null;
    private MapFragmentInterface mMapFragment = null;
    private SettingsFragmentInterface mSettingsFragment = null;
    private PlacesAutoCompleteTextView mAutoCompleteTextView = null;

    public SearchCompoundControl(Context context) {
        super(context);
    }

    public SearchCompoundControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchCompoundControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Forces full width whenever the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        mIsAttached = true;
        ViewGroup.LayoutParams param = getLayoutParams();
        param.width = LayoutParams.MATCH_PARENT;
        setLayoutParams(param);
        super.onAttachedToWindow();
    }

    /**
     * Assumes the context is a ContextThemeWrapper around an AppCompatActivity, or the casts fail.
     * The map fragment may not exist yet, so it is looked up again in onEnvironmentReady.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode())
            return;

        AppCompatActivity activity = (AppCompatActivity)((ContextThemeWrapper)this.getContext()).getBaseContext();
        ActionBar.LayoutParams layoutParam = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                                                                        ActionBar.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParam);
        mMapFragment = (MapFragmentInterface)activity.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getSimpleName());
        mSettingsFragment = (SettingsFragmentInterface)activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        mAutoCompleteTextView = (PlacesAutoCompleteTextView)findViewById(R.id.autoCompleteTextView);
        PlacesAutoCompleteTextView.registerPlaceDetailListener(this);
        mOperationSwitcher = (TextSwitcher)findViewById(R.id.btnOperation);
        mTypingFont = Utilities.createIconicSpannable(getContext(), getResources().getString(R.string.search_typing),
                                                      MainActivity.mIconFontTypeFace, R.style.ActionBarTitle);
        // Starts as the clear icon, to match the first text set on the switcher.
        mDisplayedState = mClearFont = Utilities.createIconicSpannable(getContext(),
                                                                       getResources().getString(R.string.search_clear),
                                                                       MainActivity.mIconFontTypeFace, R.style.ActionBarTitle);
        mProgressFont = Utilities.createIconicSpannable(getContext(), getResources().getString(R.string.search_progress),
                                                        MainActivity.mIconFontTypeFace, R.style.ActionBarTitle);

        // The factory must come before setText, because TextSwitcher needs it to create the views
        // it writes into.
        mOperationSwitcher.setFactory(this);
        mOperationSwitcher.setText(mClearFont);
        mOperationSwitcher.setOnClickListener(this);
        DestinationPointMarker.registerMarkerListener(this);
        MainActivity.registerEnvironmentReadyListener(this);
    }

    /**
     * Restores only when both values exist. setText with filtering off puts back the text without
     * starting a search. onResolveLocation saves the same values again.
     */
    private void loadSearch() {
        String lastDescription = mSettingsFragment.getPinPointDescription();
        LatLng lastPosition = mSettingsFragment.getPinPointLocation();
        // null marks a pin point that was never set
        if (lastPosition != null &&
            lastDescription != null) {
            onResolveLocation(lastPosition, lastDescription);
            mAutoCompleteTextView.setText(lastDescription, false);
        }
    }

    private void clearSearch() {
        mSettingsFragment.clearPinPoint();
    }

    private void saveSearch(LatLng location, String description) {
        mSettingsFragment.setPinPointPosition(description, location);
    }

    @Override
    public void onClick(View v) {
        mMapFragment.removeDestinationPointMarker();
    }

    /**
     * If the map fragment is still null, the location is neither shown nor saved.
     */
    @Override
    public void onResolveLocation(LatLng location, String shortDescription) {
        if (mMapFragment != null) {
            mMapFragment.showDestinationPointMarker(location, shortDescription);
            saveSearch(location, shortDescription);
        }
    }

    /**
     * Called from the filter's worker thread, so the UI work is posted. Clicks are disabled while
     * the search runs.
     */
    @Override
    public void onStartSearchPlaces() {
        if (!mIsAttached)
            return;

        post(new Runnable() {
            @Override
            public void run() {
                switchState(mProgressFont);
                mOperationSwitcher.setOnClickListener(null);
            }
        });
    }

    /**
     * Runs on the UI thread from onTextChanged, so nothing is posted. The field is non-empty
     * whenever the autocomplete view sends this, which normally selects the typing icon.
     */
    @Override
    public void onTypeText() {
        if (!mIsAttached)
            return;

        switchState(mAutoCompleteTextView.length() == 0? mClearFont : mTypingFont);
    }

    /**
     * May also come from the UI thread (publishResults or the no-network path). It posts either
     * way and restores the click listener.
     */
    @Override
    public void onFinishSearchPlaces() {
        if (!mIsAttached)
            return;

        post(new Runnable() {
            @Override
            public void run() {
                switchState(mClearFont);
                mOperationSwitcher.setOnClickListener(SearchCompoundControl.this);
            }
        });
    }

    /**
     * Skips setText when the same icon is already shown, so the switcher does not swap views for
     * no change.
     */
    private void switchState(Spannable state) {
        if (!mDisplayedState.equals(state)) {
            mOperationSwitcher.setText(state);
            mDisplayedState = state;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsAttached = false;
        super.onDetachedFromWindow();
    }

    /** Create a new TextView to be used by the ViewSwitcher */
    @Override
    public View makeView() {
        // create new TextView
        TextView icon = new TextView(getContext());
        // Fills the switcher and centres the glyph.
        icon.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                          FrameLayout.LayoutParams.MATCH_PARENT));
        icon.setGravity(Gravity.CENTER);
        return icon;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    /**
     * Resets the icon, hides the keyboard, and moves focus to this layout so the field gives it
     * up.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        switchState(mClearFont);
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        requestFocus();
        return true;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Shows the marker's title without searching, and saves the dragged marker's new position as
     * the pin point.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        mAutoCompleteTextView.setText(marker.getTitle(), false);
        saveSearch(marker.getPosition(), marker.getTitle());
    }

    /**
     * Looks up the map fragment again, since it may not have existed at inflation, and then
     * restores the saved pin point.
     */
    @Override
    public void onEnvironmentReady() {
        AppCompatActivity activity = (AppCompatActivity)((ContextThemeWrapper)this.getContext()).getBaseContext();
        mMapFragment = (MapFragmentInterface)activity.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getSimpleName());
        loadSearch();
    }

    /**
     * The one-argument setText leaves filtering on, but the text is empty, so any pending search
     * is cancelled and none starts.
     */
    @Override
    public void onRemove() {
        clearSearch();
        switchState(mClearFont);
        mAutoCompleteTextView.setText("");
    }

}
