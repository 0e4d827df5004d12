/*
 * Builds one alert dialog from its arguments bundle: a pick-a-choice list when LIST_ITEMS_ID is
 * nonzero, otherwise a titled, linkified message with an OK button. Callers use an argument
 * constructor and then showDialog, which replaces any dialog already shown under the "alertDialog"
 * tag. onCreate copies the arguments into fields that onCreateDialog reads. When BROADCAST_KEY is
 * set, the choice goes out as a local broadcast whose action is that key and whose "WHICH" extra
 * is the list index or the button constant.
 */
package com.mitatra.whereami.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.CustomDialogFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import com.mitatra.whereami.lib.R;

/**
 * A dialog fragment that shows either a list of items or a titled message.
 * When a broadcast key is given, the chosen item index or the pressed button
 * is sent as a local broadcast with the "WHICH" extra.
 */
public class AlertDialogFragment extends CustomDialogFragment {

	/**
	 * Filled only in onCreate from the arguments; Bundle.getInt gives 0 for an absent key, which
	 * onCreateDialog treats as not set.
	 */
	private int mTitleResId = 0;
	private int mMessageResId = 0;
	private int mListItemsResId = 0;
	private String mMessage = null;
	
	private String mBroadcastKey = null;
	
	/**
	 * Android recreates fragments through this no-argument constructor, so the other constructors
	 * keep their values in the arguments bundle, which survives recreation, rather than in fields.
	 */
	public AlertDialogFragment() {
		super();
	}
	
	public AlertDialogFragment(int listItemsResId)
	{
		super();
		
		final Bundle extras = new Bundle();
		extras.putInt("LIST_ITEMS_ID", listItemsResId);
		setArguments(extras);
	}
	
	public AlertDialogFragment(int titleResId, int messageResId) {
		super();
		
		final Bundle extras = new Bundle();
		extras.putInt("TITLE_ID", titleResId);
		extras.putInt("MESSAGE_ID", messageResId);

		setArguments(extras);
	}
	
	public AlertDialogFragment(int titleResId, int messageResId, String broadcastKey) {
		super();
		
		final Bundle extras = new Bundle();
		extras.putInt("TITLE_ID", titleResId);
		extras.putInt("MESSAGE_ID", messageResId);
		extras.putString("BROADCAST_KEY", broadcastKey);

		setArguments(extras);
	}

	public AlertDialogFragment(int listItemsResId, String broadcastKey) {
		super();
		
		final Bundle extras = new Bundle();
		extras.putInt("LIST_ITEMS_ID", listItemsResId);
		extras.putString("BROADCAST_KEY", broadcastKey);
		setArguments(extras);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A MESSAGE_STR string, when present, is shown instead of the MESSAGE_ID resource.
		mMessage = getArguments().getString("MESSAGE_STR");
		mTitleResId = getArguments().getInt("TITLE_ID");
		mMessageResId = getArguments().getInt("MESSAGE_ID");
		mListItemsResId = getArguments().getInt("LIST_ITEMS_ID");
		mBroadcastKey = getArguments().getString("BROADCAST_KEY");
	}

	public void showDialog(FragmentManager fm)
	{
		// Flush pending transactions before looking up an already shown dialog
		fm.executePendingTransactions();

		DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag("alertDialog");
		if (dialogFragment != null) {
			// Removing a previous dialog under the same tag leaves only the new one showing;
			// commitAllowingStateLoss lets this run even after the activity state has been saved.
			fm.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
		}

		show(fm, "alertDialog");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog adlg;
		
		
		// For example, new AlertDialogFragment(titleId, messageId) leaves LIST_ITEMS_ID unset, so
		// mListItemsResId is 0 and the message branch is taken.
		if(mListItemsResId != 0)
		{
			adlg = new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.pick_a_choice)
			.setInverseBackgroundForced(true)
			.setItems(mListItemsResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// Without a broadcast key, picking an item just closes the dialog and sends
					// nothing.
					if(mBroadcastKey!=null)
					{
						final Intent intent = new Intent(mBroadcastKey);
						intent.putExtra("WHICH", which);

						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}
				}})
				.create();
		}
		else
		{
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(15,20,15,20);
			textView.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Menu);
			if(mMessage!=null)
				textView.setText(mMessage);
			else
				textView.setText(mMessageResId);
			Linkify.addLinks(textView, Linkify.ALL);

			// Without a key there is only an OK button with no listener; with one, OK and Cancel
			// both broadcast.
			if(mBroadcastKey == null)
			{
				adlg = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_launcher)
				.setTitle(mTitleResId)
				.setView(textView)
				.setInverseBackgroundForced(true)
				.setPositiveButton(android.R.string.ok, null)
					.create();
			}
			else
			{
				// Both buttons share one Intent; each click overwrites "WHICH" before sending, so
				// it carries BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2) rather than a list
				// index.
				final Intent intent = new Intent(mBroadcastKey);

				adlg = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_launcher)
				.setTitle(mTitleResId)
				.setView(textView)
				.setInverseBackgroundForced(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						intent.putExtra("WHICH", AlertDialog.BUTTON_POSITIVE);

						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							intent.putExtra("WHICH", AlertDialog.BUTTON_NEGATIVE);

							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						}})
						.create();
			}
		}

		return adlg;
	}
}
