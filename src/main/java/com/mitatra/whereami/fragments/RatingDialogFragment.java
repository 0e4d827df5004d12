/*
 * Asks the user to rate the app and offers to share a message on Facebook, Twitter or LinkedIn in
 * a borderless, dimmed dialog. showDialog decides whether to show it, using network availability
 * and a show counter kept in private shared preferences, and then shows it after a delay. The
 * SocialAuthAdapter built in onCreate turns the social bar into one button per provider. Once a
 * provider's sign-in completes, onComplete posts the share message and MessageListener reports the
 * result, dismissing the dialog only on success. A failed sign-in or post signs out of the current
 * provider and shows the error in a toast.
 */
package com.mitatra.whereami.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.drawables.IconicFontDrawable;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.utilities.StarburstLooper;
import com.mitatra.whereami.utilities.Utilities;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class RatingDialogFragment extends CustomDialogFragment implements DialogListener, View.OnClickListener {
	/**
	 * The gap is a right margin in pixels between social buttons, and the delay is the number of
	 * milliseconds before show runs.
	 */
	private static final int SOCIAL_ICON_GAP = 65, SHOW_DIALOG_DELAY = 2000;
	/**
	 * Each social button's padding is this fraction of its measured width.
	 */
	private static final float SOCIAL_ICON_PADDING_PERCENTAGE = 0.2f;
	/**
	 * Compared with the stored show counter in showDialog; see the trace there.
	 */
	private static final int SHOW_TO_USER_REPETITIONS = 2;
	private static final String TWITTER_CALLBACK = "http://www.photo-share.example/twitter/callback";
	
	private SocialAuthAdapter mSocialAdapter = null;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// The adapter reports sign-in results back to this fragment through the DialogListener
		// methods below, and it must exist before onCreateView hands it the social bar.
		mSocialAdapter = new SocialAuthAdapter (this);
		// The drawable ids given here come back as the button tags that onCreateView uses to pick
		// each button's label.
		mSocialAdapter.addProvider (SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
		mSocialAdapter.addProvider (SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
		mSocialAdapter.addCallBack (SocialAuthAdapter.Provider.TWITTER, TWITTER_CALLBACK);
		mSocialAdapter.addProvider (SocialAuthAdapter.Provider.LINKEDIN, R.drawable.linkedin);
		this.setStyle (STYLE_NO_TITLE, R.style.CustomThemeDialog);
        this.setStyle (STYLE_NO_FRAME, R.style.CustomThemeDialog);
	}
	
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog (savedInstanceState);
		dialog.getWindow ().addFlags (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		dialog.getWindow ().setWindowAnimations (R.style.AnimationRatingDialog);
		// Either branch leaves the background dimmed to 0.2.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			dialog.getWindow ().setDimAmount (0.2f);			
		else {
			dialog.getWindow ().addFlags (WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow ().getAttributes ().dimAmount = 0.2f;
		}
		return dialog;
	}
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	//create view
    	final View view = inflater.inflate (R.layout.rating_window, container, false);
		TextView btnCloseDialog = (TextView) view.findViewById (R.id.btnCloseDialog);
		btnCloseDialog.setTypeface (MainActivity.mIconFontTypeFace);
		btnCloseDialog.setOnClickListener (mOnClickCloseDialogListener);             
		((Button) view.findViewById (R.id.btnRateUs)).setOnClickListener (this);
		LinearLayout llSocialButtons = (LinearLayout) view.findViewById (R.id.llSocialButtons);
		// enable fills the layout with the provider buttons; the loop below expects each child to
		// be an ImageView tagged with the Integer drawable id from addProvider.
		mSocialAdapter.enable (llSocialButtons);
		int childCount = llSocialButtons.getChildCount ();
		for (int i = 0; i < childCount; ++i) {
			ImageView socialButton = (ImageView) llSocialButtons.getChildAt (i);			
			int textResourceId = -1, resId = (Integer) socialButton.getTag ();
			if (resId == R.drawable.facebook)
				textResourceId = R.string.social_facebook;
			else if (resId == R.drawable.twitter)
				textResourceId = R.string.social_twitter;
			else if (resId == R.drawable.linkedin)
				textResourceId = R.string.social_linkedin;
			// A tag that matches none of the three drawables keeps its original image and only
			// gets the background, margin and padding.
			if  (textResourceId != -1) {				
				Spannable spannable = Utilities.createIconicSpannable 
					(llSocialButtons.getContext (), getResources ().getString (textResourceId), MainActivity.mIconFontTypeFace, R.style.SocialBarTitle);
				socialButton.setImageDrawable (new IconicFontDrawable (llSocialButtons.getContext (), spannable));
				socialButton.setScaleType (ImageView.ScaleType.FIT_XY);
			}
			socialButton.setBackgroundResource (R.drawable.abc_item_background_holo_light);
			//create margin for item (except last one)
			if (i < childCount - 1) {
				// Every button except the last gets SOCIAL_ICON_GAP on its right, so no gap trails
				// the row; the copied params keep the button's width and height.
				ViewGroup.MarginLayoutParams buttonMarginParams = new ViewGroup.MarginLayoutParams (socialButton.getLayoutParams ());
				buttonMarginParams.setMargins (0, 0, SOCIAL_ICON_GAP, 0);
				socialButton.setLayoutParams (new LinearLayout.LayoutParams (buttonMarginParams));
			}
			//resolve padding
			socialButton.measure (0, 0);
			// measure(0, 0) uses unspecified specs and so gives the button's natural width; a
			// button 100 pixels wide gets 20 pixels of padding on every side.
			int padding = (int) (socialButton.getMeasuredWidth () * SOCIAL_ICON_PADDING_PERCENTAGE);
			socialButton.setPadding (padding, padding, padding, padding);
		}
		// The quotation marks are glyphs of the icon font, drawn into image views the same way as
		// the social labels.
		Spannable spannable = Utilities.createIconicSpannable
				(getActivity (), getString (R.string.quotation_left), MainActivity.mIconFontTypeFace, R.style.ActionBarTitle);
		((ImageView) view.findViewById (R.id.imgQuotationLeft))
			.setImageDrawable (new IconicFontDrawable (getActivity (), spannable));		
		spannable = Utilities.createIconicSpannable
				(getActivity (), getString (R.string.quotation_right), MainActivity.mIconFontTypeFace, R.style.ActionBarTitle);
		((ImageView) view.findViewById (R.id.imgQuotationRight))
			.setImageDrawable (new IconicFontDrawable (getActivity (), spannable));
		StarburstLooper starBurstLooper = new StarburstLooper (view, 1000, R.id.imgStarBurst1, R.id.imgStarBurst2);
		starBurstLooper.start ();		
    	return view;
    }
    
    /**
     * A field initializer, so the listener exists before onCreateView attaches it;
     * dismissAllowingStateLoss closes the dialog even after the activity has saved its state.
     */
    private View.OnClickListener mOnClickCloseDialogListener = new View.OnClickListener () {
		@Override
		public void onClick (View v) {		
			dismissAllowingStateLoss ();
		}
	};
    
    @Override
    public void onDestroyView () {
    	super.onDestroyView ();
   	 
    }
    
    public void showDialog (final Context context, final FragmentManager manager) {
        // Without a network nothing happens and the counter is left alone.
        if (!Utilities.isNetworkAvailable ()) return;
        //check number of shows to user and return if max exceeded
        SharedPreferences settings = context.getSharedPreferences
            (MainActivity.PRIVATE_PREF, Context.MODE_PRIVATE);
        // Trace with a limit of 2. A stored 0 becomes 1 and a stored 1 becomes 2, and both return
        // at the second check. A stored 2 becomes 3, passes, is raised to 4, and the dialog is
        // shown. From then on 4 exceeds the limit, so every call returns at the first check, and
        // the dialog appears once, on the third call made with a network.
        int ratingDialogShows = settings.getInt (SettingsFragment.RATING_DIALOG_SHOWS, 0);
        if (ratingDialogShows > SHOW_TO_USER_REPETITIONS) return;
        SharedPreferences.Editor editor = settings.edit ();
        editor.putInt (SettingsFragment.RATING_DIALOG_SHOWS, ++ratingDialogShows).commit ();
        if (ratingDialogShows <= SHOW_TO_USER_REPETITIONS) return;
        editor = settings.edit ();
        editor.putInt (SettingsFragment.RATING_DIALOG_SHOWS, ++ratingDialogShows).commit ();
		//execute pending transactions and remove dialog if exists
		manager.executePendingTransactions ();
		// Pending transactions run first so that a queued dialog under this tag is found and
		// removed before the new one is shown.
		DialogFragment currentDialog = (DialogFragment) manager.findFragmentByTag ("ratingDialog");
		if (currentDialog != null)
			manager.beginTransaction ().remove (currentDialog).commitAllowingStateLoss ();
		//show dialog with delay
        Handler handler = new Handler ();
        handler.postDelayed (new Runnable () {            
            @Override
            public void run () {
                //show dialog
                RatingDialogFragment.this.show (manager, "ratingDialog");
            }
        }, SHOW_DIALOG_DELAY);        		
    }

	/**
	 * Backing out of or cancelling the sign-in changes nothing, and the dialog stays open.
	 */
	@Override
	public void onBack () {
	}

	@Override
	public void onCancel () {
	}

	/**
	 * Runs after a provider's sign-in succeeds; the status update starts on the UI thread, and its
	 * result arrives in MessageListener.
	 */
	@Override
	public void onComplete (Bundle values) {
		//ready to update status
		getActivity ().runOnUiThread (new Runnable () {
			@Override
			public void run () {			
				mSocialAdapter.updateStatus (getString (R.string.social_share_message), new MessageListener (), true);
			}
		});
	}

	@Override
	public void onError (final SocialAuthError error) {
		//auth failed - do not proceed
		getActivity ().runOnUiThread (new Runnable () {
			@Override
			public void run () {
				// Signs out only when a provider is current; the toast text is formatted with the
				// error's message.
				if (mSocialAdapter.getCurrentProvider () != null) //sign out of this provider
					mSocialAdapter.signOut (getActivity (), mSocialAdapter.getCurrentProvider ().getProviderId ());
				Toast.makeText (getActivity (), 
					getString (R.string.social_auth_failed, error.getMessage ()), Toast.LENGTH_LONG).show ();			
			}
		});
	}

	@Override
	public void onClick (View v) {
		// The rate-us button opens the Play Store page and then closes the dialog.
		Utilities.showGooglePlay (getActivity (), false);
		dismissAllowingStateLoss ();
	}
	
    /**
     * Receives the result of updateStatus and reports it in a toast on the UI thread.
     */
    private final class MessageListener implements SocialAuthListener <Integer> {
		@Override
		public void onExecute (final String provider, final Integer response) {
			//status update completed
			getActivity ().runOnUiThread (new Runnable () {
				@Override
				public void run () {
					// Only HTTP 200, 201 and 204 count as success; a 403, for example, shows the
					// failure toast and leaves the dialog open.
					if (!(response == 200 || response == 201 || response == 204))
						Toast.makeText (getActivity (), getString (R.string.social_status_failed), Toast.LENGTH_LONG).show ();
					else
					{
						Toast.makeText (getActivity (), getString (R.string.social_status_updated, provider), Toast.LENGTH_LONG).show ();
						dismissAllowingStateLoss ();
					}
				}
			});
		}
	
		@Override
		public void onError (final SocialAuthError error) {
			//status update error
			getActivity ().runOnUiThread (new Runnable () {
				@Override
				public void run () {
					// As in the sign-in onError, a failed post signs out of the current provider
					// before the error toast.
					if (mSocialAdapter.getCurrentProvider () != null)
						mSocialAdapter.signOut (getActivity (), mSocialAdapter.getCurrentProvider ().getProviderId ());
					Toast.makeText (getActivity (), 
						getString (R.string.social_auth_failed, error.getMessage ()), Toast.LENGTH_LONG).show ();
				}
			});
		}	
    }
  }
