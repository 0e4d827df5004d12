package com.mitatra.whereami.fragments;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * A support fragment showing framework preferences in a list. The root view is a FrameLayout, so
 * the fragment's container id (left_drawer) names a view that can hold child fragments.
 */
public class PreferenceFragmentCompat extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager = null;
	private PreferenceScreen mPreferenceScreen = null;
	private ListView mListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	public void addPreferencesFromResource(int preferencesResId) {
		mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, mPreferenceScreen);
		setPreferences(mPreferenceScreen);
		bindPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(inflater.getContext());
		// Opaque, as the fragment sits in a drawer over the map.
		TypedArray background = inflater.getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		root.setBackgroundColor(background.getColor(0, Color.WHITE));
		background.recycle();
		mListView = new ListView(inflater.getContext());
		mListView.setId(android.R.id.list);
		root.addView(mListView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		bindPreferences();
		return root;
	}

	/**
	 * Binding sets the adapter and makes a click on a row perform its preference's click.
	 */
	private void bindPreferences() {
		if (mListView != null && mPreferenceScreen != null) mPreferenceScreen.bind(mListView);
	}

	@Override
	public void onDestroyView() {
		mListView = null;
		super.onDestroyView();
	}

	/**
	 * PreferenceManager.setPreferences is package-private: findPreference searches the screen it
	 * sets.
	 */
	private void setPreferences(PreferenceScreen screen) {
		try {
			Method method = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			method.setAccessible(true);
			method.invoke(mPreferenceManager, screen);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
