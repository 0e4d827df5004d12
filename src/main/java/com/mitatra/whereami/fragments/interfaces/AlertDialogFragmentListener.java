/*
 * Callback contract for alert dialog buttons: one raw click with the dialog and button index, plus
 * separate positive and negative hooks.
 */
package com.mitatra.whereami.fragments.interfaces;

import android.content.DialogInterface;

public interface AlertDialogFragmentListener {
	public void onClick(DialogInterface dialog, int which);
	public void onPositiveClick();
	public void onNegativeClick();
}
