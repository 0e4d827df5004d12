/*
 * Declares three calls: one loads help-popup attributes from a TypedArray, one caps a widget
 * view's width, and one shows a help popup anchored to a view.
 */
package com.mitatra.whereami.preferences.interfaces;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

public interface PreferenceDelegateInterface {
	void loadHelpPopupAttrs(Context context, TypedArray typedArray);
	void setMaxWidthForWidget(View view);
	void showHelpPopup(View anchor);
}
