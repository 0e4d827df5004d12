/*
 * Shows the current position mode as a single icon glyph in a TextSwitcher and slides the whole
 * fragment in or out. showPositionMode takes a string resource id whose text is the glyph, drawn
 * in MainActivity's icon font by the views that makeView builds. NO_POSITION_MODE hides the
 * glyph's container instead. The last mode and the last background id are cached, so repeated
 * calls with the same value do nothing.
 */
package com.mitatra.whereami.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.interfaces.PositionModeFragmentInterface;
import com.mitatra.whereami.help.HelpPopupManager;
import com.mitatra.whereami.lib.R;

public class PositionModeFragment extends Fragment implements PositionModeFragmentInterface, ViewSwitcher.ViewFactory {
	/**
	 * Zero is never a valid resource id, which lets it mean "no mode" in showPositionMode.
	 */
	public static final int NO_POSITION_MODE = 0;
	
	/**
	 * Both start at -1 so the first call of each method always applies its value.
	 */
	private int mPrevResId = -1, mPrevPositionMode = -1;
	private TextSwitcher mContentSwitcher = null;

	@Override	
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView (inflater, container, savedInstanceState);
		ViewGroup view = (ViewGroup) inflater.inflate (R.layout.position_mode, container, false);
		mContentSwitcher = (TextSwitcher) view.findViewById (R.id.txtPositionMode);
    	// setFactory calls makeView for the switcher's two child views, and makeView reads
    	// mContentSwitcher's context, so the field must be assigned before this call.
    	mContentSwitcher.setFactory (this);
    	mContentSwitcher.setText ("");
    	return view;
	}
	
	@Override
	public void setupPositionMode (boolean locationModeEnabled) {
		// If isVisible already matches the request, no transaction is needed.
		if (this.isVisible () == locationModeEnabled) return;
		FragmentManager manager = getFragmentManager ();
		FragmentTransaction transaction =
			manager.beginTransaction ().setCustomAnimations (R.anim.slide_in_left, R.anim.slide_out_left);
		if (locationModeEnabled) transaction.show (this);
		else transaction.hide (this);
		transaction.commitAllowingStateLoss ();
		// The transaction is applied at once so the next isVisible check sees the new state.
		manager.executePendingTransactions ();
	}

	@Override
	public void changeBackgroundResource (int resId) {
		if (mContentSwitcher == null) return;
		if (mPrevResId == resId) return;
		((ViewGroup) mContentSwitcher.getParent ()).setBackgroundResource (resId);
		mPrevResId = resId;	
	}
		
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);
		//hide by default on init
		showPositionMode (NO_POSITION_MODE);		
		//create help message
		HelpPopupManager.addHelpPopupWindow
			(1, 1, 
			view, getString (R.string.help_position_mode));
	}
	
	@Override
	public synchronized void showPositionMode (int positionMode) {
		if (mContentSwitcher == null) return;
		// The first call, from onViewCreated with NO_POSITION_MODE, passes this check because the
		// cached mode starts at -1, and it hides the container.
		if (mPrevPositionMode == positionMode) return;
    	// INVISIBLE keeps the container's space in the layout, unlike GONE; a real mode sets the
    	// glyph text before making the container visible.
    	ViewGroup parent = (ViewGroup) mContentSwitcher.getParent ();
    	//set visibility of parent according to caller request
    	if (positionMode != NO_POSITION_MODE) {
    		mContentSwitcher.setText (mContentSwitcher.getResources ().getString (positionMode));
    		parent.setVisibility (View.VISIBLE);
    	} else parent.setVisibility (View.INVISIBLE);
    	mPrevPositionMode = positionMode;
	}

    // ViewSwitcher.ViewFactory interface
    @Override
    public View makeView () {
    	TextView txtView = new TextView (mContentSwitcher.getContext ());
    	txtView.setLayoutParams (new FrameLayout.LayoutParams (FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    	// The style is applied first and the icon font after it, so the font set here is the one
    	// in use.
    	txtView.setTextAppearance (txtView.getContext (), R.style.PositionModeIcon);
    	txtView.setTypeface (MainActivity.mIconFontTypeFace);
		txtView.setMaxLines (1);
		txtView.setLines (1);
		txtView.setGravity (Gravity.CENTER);
		return txtView;
    }	
}
