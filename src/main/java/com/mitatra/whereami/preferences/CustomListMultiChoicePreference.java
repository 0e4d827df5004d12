package com.mitatra.whereami.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list preference whose dialog lets several entries be checked. Its value is the checked entry
 * values, in entry order, joined by SEPARATOR; the positive button persists it.
 */
public class CustomListMultiChoicePreference extends ListPreference {
	public static final String SEPARATOR = "OV=I=XseparatorX=I=VO";

	private boolean[] mCheckedEntries = null;
	private Fragment mPreferenceFragment = null;

	public CustomListMultiChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The support fragment that hosts this preference.
	 */
	public void setPreferenceFragment(Fragment fragment) {
		mPreferenceFragment = fragment;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entryValues = getEntryValues();
		String value = getValue();
		List<String> checkedValues = Arrays.asList(value == null || value.isEmpty()
				? new String[0] : value.split(Pattern.quote(SEPARATOR)));
		mCheckedEntries = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; ++i)
			mCheckedEntries[i] = checkedValues.contains(entryValues[i].toString());

		builder.setMultiChoiceItems(getEntries(), mCheckedEntries, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mCheckedEntries[which] = isChecked;
			}
		});
		// The positive button is what persists the choice, so both are set whatever the style gives.
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult || mCheckedEntries == null) return;
		CharSequence[] entryValues = getEntryValues();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < entryValues.length; ++i) {
			if (!mCheckedEntries[i]) continue;
			if (value.length() > 0) value.append(SEPARATOR);
			value.append(entryValues[i]);
		}
		// setValue persists the string, which reaches the shared preferences change listeners.
		if (callChangeListener(value.toString())) setValue(value.toString());
	}
}
