/*
 * Shows a frameless, dimmed dialog offering a purchase: its buy button opens Google Play and its
 * close button dismisses it. onCreate sets the dialog style and onCreateDialog adjusts the window.
 * onCreateView then inflates the layout, wires both buttons, fills the quotation-mark images with
 * icon-font drawables and starts a StarburstLooper over two starburst images. showDialog does
 * nothing without a network connection and otherwise replaces any dialog already shown under the
 * "buyproDialog" tag.
 */
package com.mitatra.whereami.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.CustomDialogFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.drawables.IconicFontDrawable;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.utilities.StarburstLooper;
import com.mitatra.whereami.utilities.Utilities;

/**
 * A dialog fragment offering the pro version; the buy button opens Google Play.
 */
public class BuyProDialogFragment extends CustomDialogFragment {
	
	/**
	 * Opens the store page and closes the dialog; dismissAllowingStateLoss still works after the
	 * activity has saved its state.
	 */
	private View.OnClickListener mOnClickBuyButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utilities.showGooglePlay(getActivity(), true);
			
			dismissAllowingStateLoss();
		}
	};
	
	private View.OnClickListener mOnClickCloseDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissAllowingStateLoss();
		}
	};
	
	public BuyProDialogFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each setStyle call replaces the style and theme set before it, so STYLE_NO_FRAME with
		// CustomThemeDialog is what the dialog is built with.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomThemeDialog);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomThemeDialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The base dialog already carries the style chosen in onCreate; only window flags,
		// animations and dimming are added here.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		dialog.getWindow().setWindowAnimations(R.style.AnimationRatingDialog);
		// Window.setDimAmount exists from Ice Cream Sandwich and turns on dimming itself. Older versions set
		// the flag and attribute directly. 0.2 dims the background by 20%.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			dialog.getWindow().setDimAmount(0.2f);
		else
		{
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().getAttributes().dimAmount = 0.2f;
		}
	 
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.buypro_window, container, false);
		
		final TextView tv = (TextView)view.findViewById(R.id.btnCloseDialog);
        tv.setTypeface(MainActivity.mIconFontTypeFace);
		tv.setOnClickListener(mOnClickCloseDialogListener);

		final Button btnBuy = (Button)view.findViewById(R.id.btnBuy);
		btnBuy.setOnClickListener(mOnClickBuyButtonListener);
		
		// Each quotation-mark string gets the icon typeface and the ActionBarTitle appearance,
		// then goes into an IconicFontDrawable so an ImageView can show it at its measured text
		// size.
		Spannable spannable = Utilities.createIconicSpannable(getActivity(), getString(R.string.quotation_left),
				MainActivity.mIconFontTypeFace, R.style.ActionBarTitle);
		IconicFontDrawable drawable = new IconicFontDrawable(getActivity(), spannable);
		ImageView imageLeftQuotation = (ImageView)view.findViewById(R.id.imgQuotationLeft);
		imageLeftQuotation.setImageDrawable(drawable);
		
		spannable = Utilities.createIconicSpannable(getActivity(), getString(R.string.quotation_right),
				MainActivity.mIconFontTypeFace, R.style.ActionBarTitle);
		drawable = new IconicFontDrawable(getActivity(), spannable);
		ImageView imageRightQuotation = (ImageView)view.findViewById(R.id.imgQuotationRight);
		imageRightQuotation.setImageDrawable(drawable);
		
		StarburstLooper starLooper = new StarburstLooper(view, 1000, R.id.imgStarBurst1, R.id.imgStarBurst2);
		starLooper.start();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	public void showDialog(Context context, FragmentManager fm)
	{
		// Returns without showing anything when Utilities.isNetworkAvailable reports no
		// connection.
		if(!Utilities.isNetworkAvailable())
			return;
		
		// Flush pending transactions before looking up an already shown dialog
		fm.executePendingTransactions();

		// Pending transactions were flushed first, so a dialog still being added is found here and
		// removed before the new one is shown.
		DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag("buyproDialog");
		if (dialogFragment != null) {
			fm.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
		}

		show(fm, "buyproDialog");
	}
}
