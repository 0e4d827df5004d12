/*
 * Shows a borderless, dimmed dialog with the details of one place: the title and address, plus the
 * website, phone number, rating and photo when each is present. The creating constructor copies
 * the place's fields into the fragment arguments, and onCreateView reads them back, so the dialog
 * can be rebuilt from its arguments alone. When a photo URL is present, a NotifyThread fetches the
 * image in the background. Its finished callback then either fills the image view or hides the
 * picture area, and onDestroyView interrupts that thread. A pegman button opens full Street View
 * at the stored coordinates.
 */
package com.mitatra.whereami.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.CustomDialogFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.placeApi.PlaceDetail;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.utilities.NotifyThread;
import com.mitatra.whereami.utilities.PhotoCache;
import com.mitatra.whereami.utilities.Utilities;

import java.util.LinkedList;

public class PlaceDetailsDialogFragment extends CustomDialogFragment implements View.OnClickListener {
	private static final int LOAD_IMAGE_INTERVAL = 2000;
	/**
	 * Set from the LAT and LNG arguments in onCreateView, so it stays null until the view exists,
	 * and clicks before that do nothing.
	 */
	private LatLng mClickPoint = null;
	/**
	 * The background image loader for the current view; it stays null when the place has no photo
	 * and is cleared again in onDestroyView.
	 */
	private NotifyThread <byte[]> mNotifyThread = null;

	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this one
	 * must stay; the state the dialog needs comes back from the saved arguments.
	 */
	public PlaceDetailsDialogFragment () { }
	public PlaceDetailsDialogFragment (PlaceDetail placeDetail) {
		Bundle args = new Bundle ();
		args.putFloat ("LAT", placeDetail.getLatitude ());
		args.putFloat ("LNG", placeDetail.getLongitude ());
		args.putString ("TITLE", placeDetail.getName ());
		// Missing strings are read back as PlaceDetail.UNDEFINED by getString below, and that hides the
		// matching row.
		args.putString ("PHOTO_URL", placeDetail.getPhotoUrl ());
		args.putString ("FORMATTED_ADDRESS", placeDetail.getFormattedAddress ());
		args.putString ("URL", placeDetail.getUrl ());
		args.putString ("WEBSITE", placeDetail.getWebsite ());
		args.putString ("PHONE_NR", placeDetail.getPhoneNr ());
		args.putFloat ("RATING", placeDetail.getRating ());
		this.setArguments (args);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        this.setStyle (STYLE_NO_TITLE, R.style.CustomThemeDialog);
        this.setStyle (STYLE_NO_FRAME, R.style.CustomThemeDialog);
    }

	@Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog (savedInstanceState);
		dialog.getWindow ().addFlags (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		dialog.setCanceledOnTouchOutside (true);
		// Both branches dim the window behind the dialog to 0.2; on older releases this is done by
		// adding the dim flag and writing dimAmount on the window attributes directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			dialog.getWindow ().setDimAmount (0.2f);
		else {
			dialog.getWindow ().addFlags (WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow ().getAttributes ().dimAmount = 0.2f;
		}
		return dialog;
	}
	
	/**
	 * Returns defaultValue when the key is absent or stored as null, so callers can compare
	 * against PlaceDetail.UNDEFINED without a null check.
	 */
	private String getString (String key, String defaultValue) {
		String value = getArguments ().getString (key);
		if (value == null) return defaultValue;
		return value;
	}
	
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {     
		//create view
		final View view = inflater.inflate (R.layout.place_detail_window, container, false);                
		((TextView) view.findViewById (R.id.tvPlaceDetailTitle)).setText (getString ("TITLE", PlaceDetail.UNDEFINED));
		((TextView) view.findViewById (R.id.tvPlaceDetailAddress)).setText (getString ("FORMATTED_ADDRESS", PlaceDetail.UNDEFINED));
		TextView tvPlaceDetailWebsite = (TextView) view.findViewById (R.id.tvPlaceDetailWebsite);
		String website = getString ("WEBSITE", PlaceDetail.UNDEFINED);
		// The comparison ignores case, so any casing of PlaceDetail.UNDEFINED hides the website
		// row.
		if (website.compareToIgnoreCase (PlaceDetail.UNDEFINED) == 0)
			tvPlaceDetailWebsite.setVisibility (View.GONE);
		else tvPlaceDetailWebsite.setText (website);
		TextView tvPlaceDetailPhoneNr = (TextView) view.findViewById (R.id.tvPlaceDetailPhoneNr);
		// Slashes and backslashes become spaces before the UNDEFINED check, so "012/345" is shown
		// as "012 345".
		String phoneNr = getString ("PHONE_NR", PlaceDetail.UNDEFINED).replace ("/", " ").replace ("\\", " ");
		if (phoneNr.compareToIgnoreCase (PlaceDetail.UNDEFINED) == 0)
			tvPlaceDetailPhoneNr.setVisibility (View.GONE);
		else tvPlaceDetailPhoneNr.setText (phoneNr);
		RatingBar placeDetailRatingBar = (RatingBar) view.findViewById (R.id.placeDetailRatingBar);
		// The default of -1 applies only if RATING is absent; a stored rating of exactly -1 also
		// hides the bar, and any other value is shown.
		float rating = getArguments ().getFloat ("RATING", -1);
		if (rating == -1) placeDetailRatingBar.setVisibility (View.GONE);
		else placeDetailRatingBar.setRating (rating);
		mClickPoint = new LatLng (getArguments ().getFloat ("LAT"), getArguments ().getFloat ("LNG"));
		TextView btnPegman = (TextView) view.findViewById (R.id.btnPegman);
		btnPegman.setTypeface (MainActivity.mIconFontTypeFace);
		btnPegman.setOnClickListener (this);
		final ImageView imageViewPic = (ImageView) view.findViewById (R.id.imgPlaceDetailPic);
		final ProgressBar progressBarPic = (ProgressBar) view.findViewById (R.id.progressBarPic);
		final String photoUrl = getString ("PHOTO_URL", PlaceDetail.UNDEFINED);	    
		if (photoUrl.compareToIgnoreCase (PlaceDetail.UNDEFINED) == 0)
			//no picture - hide parent of the image view
			((View) imageViewPic.getParent ()).setVisibility (View.GONE);
		else {
			// Sizing runs before the load starts, so the image view has its final size before any
			// bytes arrive.
			resolveImageViewDimensions (imageViewPic);		
			//load picture in separate thread
	    	mNotifyThread = new NotifyThread <byte[]> (new NotifyThread.NotifyThreadCallable <byte[]> () {	    		
				@Override
				public byte[] call (Object... params) {
					return Utilities.retrieveImage (new LinkedList <String> (), (String) params[0], (Integer) params[1], (PhotoCache.PhotoCachePool) params[2]);
				}

				@Override
				public void finished (byte[] result, Object... params) {
					// A null result means no image was retrieved, and the whole picture area is
					// hidden; otherwise the progress bar is hidden and the bytes are decoded into
					// the image view.
					if (result != null) {
						progressBarPic.setVisibility (View.GONE);
						Utilities.setPNGImageViewFromBytes (imageViewPic, result, true);
					}
					else ((View) imageViewPic.getParent ()).setVisibility (View.GONE);
				}

			}, photoUrl, LOAD_IMAGE_INTERVAL, StreetViewFragment.mPhotoCache);
	    	mNotifyThread.start ();
		}	    
	    return view;
    }
    
    /**
     * Both sides get the same value, so the picture is square on small screens. On wider screens
     * they stay at MATCH_PARENT.
     */
    private void resolveImageViewDimensions (ImageView imageViewPic) {
		//check display resolution and resolve width of imageview to match screen
		DisplayMetrics metrics = new DisplayMetrics ();
		// Reads the display size through the dialog's window, so the dialog must already exist; it
		// does in onCreateView, because a DialogFragment creates its dialog before its view.
		getDialog ().getWindow ().getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
		float imageViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		// A width of 320 pixels or less counts as small: 320 takes the small dimension, while 480
		// keeps MATCH_PARENT.
		if (metrics.widthPixels <= 320)			// small screen
			imageViewWidth = getResources ().getDimension (R.dimen.place_detail_small_pic_width);		
		// MATCH_PARENT survives the float round trip as -1, so wide screens get MATCH_PARENT on
		// both sides; getDimension returns pixels, which the int cast truncates.
		imageViewPic.getLayoutParams ().height = 
				imageViewPic.getLayoutParams ().width = (int) imageViewWidth;
		// Layout params changed in place only take effect after a new layout pass.
		imageViewPic.requestLayout ();
    }
    
    @Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged (newConfig);
		//rearrange view when detecting orientation change
		View view = getView ();
		ImageView imageViewPic = (ImageView) view.findViewById (R.id.imgPlaceDetailPic);
		resolveImageViewDimensions (imageViewPic);
    }
    
    @Override
    public void onDestroyView () {
		super.onDestroyView ();
		//interrupt and cleanup thread on destroying view
		if (mNotifyThread != null)
			mNotifyThread.interrupt ();
		mNotifyThread = null;
    }
    
    public void showDialog (final Context context, final FragmentManager manager) {
        // Without a network nothing is shown and the call returns silently.
        if (!Utilities.isNetworkAvailable ()) return;
		//execute pending transactions and remove dialog if exists
		manager.executePendingTransactions ();
		// Pending transactions run first so that a dialog whose show is still queued is found by
		// tag and removed, leaving one dialog under this tag.
		DialogFragment currentDialog = (DialogFragment) manager.findFragmentByTag ("placeDetailsDialog");
		if (currentDialog != null)
			manager.beginTransaction ().remove (currentDialog).commitAllowingStateLoss ();
		//show dialog without delay
		show (manager, "placeDetailsDialog");
    }	

	@Override
	public void onClick (View v) {
		if (mClickPoint != null)		
			Utilities.showFullStreetView (getActivity (), mClickPoint, 0);
	}	
}
