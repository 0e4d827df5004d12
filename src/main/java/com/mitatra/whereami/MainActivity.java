/*
 * Hosts the map screen. onCreate sets up the shared typefaces and system services, hides the
 * action bar and two side fragments, then either runs a license check (when the package name
 * contains "pro") or goes straight to the Play Services check, drawer setup and fragment loading.
 * Once the main queue goes idle and a delay passes, onSplashFragmentDetach reveals the UI, wires
 * the position-mode and settings fragments, starts ads and, 100 ms later, notifies every
 * registered EnvironmentReadyListener. Local broadcasts from dialogs route positive button presses
 * to the location settings or the exit ad. While resumed, a runnable refreshes the ad every 30
 * seconds.
 */
package com.mitatra.whereami;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.mitatra.whereami.ad.AdDelegator;
import com.mitatra.whereami.drawables.IconicFontDrawable;
import com.mitatra.whereami.fragments.AlertDialogFragment;
import com.mitatra.whereami.fragments.BuyProDialogFragment;
import com.mitatra.whereami.fragments.MapFragment;
import com.mitatra.whereami.fragments.PositionModeFragment;
import com.mitatra.whereami.fragments.RatingDialogFragment;
import com.mitatra.whereami.fragments.SplashFragment;
import com.mitatra.whereami.fragments.StreetViewFragment;
import com.mitatra.whereami.fragments.interfaces.EnvironmentReadyListener;
import com.mitatra.whereami.fragments.interfaces.SettingsFragmentInterface;
import com.mitatra.whereami.fragments.interfaces.SplashFragmentListener;
import com.mitatra.whereami.fragments.interfaces.TrialListener;
import com.mitatra.whereami.help.HelpPopupManager;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.utilities.Utilities;
import com.mitatra.whereami.views.SearchCompoundControl;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends LicenseCheckActivity implements SplashFragmentListener, TrialListener
{
	/**
	 * Request codes for startActivityForResult; only RQS_GooglePlayServices is acted on in
	 * onActivityResult.
	 */
	private static final int RQS_GooglePlayServices = 123;
	private static final int RQS_GpsStatus = 321;
	public static final String PRIVATE_PREF = "WhereAmI";
	/**
	 * Local broadcast actions are built from the class's simple name, and the receiver from
	 * registerMessageReceiver listens for both of them.
	 */
	public static final String BROADCAST_KEY_GPS_SETTINGS = MainActivity.class.getSimpleName() + "_GPS_SETTINGS";
	private static final String BROADCAST_KEY_EXIT_APP = MainActivity.class.getSimpleName() + "_EXIT_APP";
	/**
	 * Milliseconds between ad refreshes, used for the first post in onResume and for each repost
	 * in mAdRefresher.
	 */
	private static final int AD_REFRESH_INTERVAL = 30000;

	/**
	 * Static state shared with other classes; TrialReceiver.launchTimer reads this flag to skip
	 * the trial countdown.
	 */
	public static boolean mIsProVersion = false;
	public static Typeface mIconFontTypeFace;
	public static Typeface mSpecialFontTypeFace;
	public static ActivityManager mActivityManager = null;
	public static ConnectivityManager mConnectivityManager = null;
	/**
	 * Synchronized wrapper, but iterating it still needs its lock, which
	 * fireEnvironmentIsReadyEvent takes; duplicates are allowed, so a listener registered twice is
	 * notified twice.
	 */
	private static final List<EnvironmentReadyListener> mEnvironmentReadyListeners = Collections.synchronizedList(new LinkedList<EnvironmentReadyListener>());

	private AdDelegator mAdDelegator = new AdDelegator();
	private boolean mIsResumed = false;
	/**
	 * Set when onSplashFragmentDetach runs while paused, so the rating dialog is shown by the next
	 * onResume instead.
	 */
	private boolean mShowPostponed = false;
	/**
	 * Set by onExpired; onPrepareOptionsMenu empties the menu while it is true.
	 */
	private boolean mIsTrialExpired = false;


	private MapFragment mMapFragment = null;
	private DrawerLayout mDrawerLayout = null;
	private BroadcastReceiver mMessageReceiver = null;
	private ActionBarDrawerToggle mDrawerToggle = null;
	private RequestPermissionListener mRequestPermissionListener = null;

	/**
	 * Registers for trial expiry and starts the trial countdown; launchTimer returns at once in
	 * the pro version.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		TrialReceiver.registerTrialListener(this);
		TrialReceiver.instance().launchTimer(getBaseContext());

	}

	public void setRequestPermissionListener(RequestPermissionListener listener)
	{
		mRequestPermissionListener = listener;
	}

	/**
	 * The listener gets the result first; returning true consumes it and skips the default
	 * handling.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (mRequestPermissionListener != null  && mRequestPermissionListener.requestPermissionsResult(requestCode, permissions, grantResults)) return;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Pro mode depends only on whether the package name contains "pro"; it drives the progress
		// window feature, the license check and the trial timer.
		mIsProVersion = getPackageName().contains("pro");

		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);

		super.onCreate(savedInstanceState);

		mIconFontTypeFace = Typeface.createFromAsset(getAssets(), getString(R.string.font_icons));
		mSpecialFontTypeFace = Typeface.createFromAsset(getAssets(), getString(R.string.font_special));

		// Forces the compat delegate to report an action bar before the window features below are
		// requested.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) requestFeature();

		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		if (mIsProVersion) supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.map_screen);
		registerMessageReceiver();

		// Done before the license and Play Services checks, so the screen stays bare until startup
		// succeeds.
		hideFragmentsAndActionBar();

		// Only allow continues startup; on dontAllow or applicationError nothing more runs and the
		// action bar stays hidden.
		LicenseCheckerCallback licenseCheckerCallback = new LicenseCheckerCallback()
		{
			public void allow(int policyReason)
			{
				checkState(savedInstanceState);
			}

			public void dontAllow(int policyReason)
			{
			}

			public void applicationError(int errorCode)
			{
			}

		};

		if (mIsProVersion)
			checkLicense(licenseCheckerCallback);
		else
			checkState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// prevent addition of menu items if the trial is expired
		if (mIsTrialExpired) menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Drawer and fragments are set up only when Play Services is available; otherwise
	 * onActivityResult retries later with a null state, which makes loadFragments take its
	 * fresh-start branch.
	 */
	private void checkState(final Bundle savedInstanceState)
	{
		if (checkGooglePlayServices())
		{
			initDrawer();
			loadFragments(savedInstanceState);
		}
	}

	private void hideFragmentsAndActionBar()
	{
		getSupportActionBar().hide();

		FragmentManager fragmentManager = getSupportFragmentManager();
		StreetViewFragment streetViewFragment = (StreetViewFragment) fragmentManager.findFragmentById(R.id.streetView);
		PositionModeFragment positionModeFragment = (PositionModeFragment) fragmentManager.findFragmentById(R.id.positionMode);

		// commitAllowingStateLoss avoids an exception if the state was already saved.
		fragmentManager.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
					   .hide(streetViewFragment)
					   .hide(positionModeFragment).commitAllowingStateLoss();
	}

	/**
	 * The null check keeps the receiver from being registered more than once.
	 */
	private void registerMessageReceiver()
	{
		if (mMessageReceiver == null)
		{
			mMessageReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Intents without "WHICH" get -1000 and are ignored; on a positive button, any
					// action other than the GPS one is the exit confirmation and shows the exit
					// interstitial.
					if (intent.getIntExtra("WHICH", -1000) == Dialog.BUTTON_POSITIVE)
					{
						if (intent.getAction().equals(BROADCAST_KEY_GPS_SETTINGS))
							launchGpsSettings(RQS_GpsStatus);
						else
							mAdDelegator.showExitInterstitialAd(MainActivity.this);
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter(
					BROADCAST_KEY_GPS_SETTINGS);
			intentFilter.addAction(BROADCAST_KEY_EXIT_APP);
			LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
					mMessageReceiver, intentFilter);
		}
	}

	/**
	 * Static, so listeners are shared by every instance until onDestroy clears the list.
	 */
	public static void registerEnvironmentReadyListener(EnvironmentReadyListener listener)
	{
		mEnvironmentReadyListeners.add(listener);
	}

	public static void unregisterEnvironmentReadyListener(EnvironmentReadyListener listener)
	{
		mEnvironmentReadyListeners.remove(listener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mIsResumed = false;
		mAdDelegator.onPause();
		// mAdRefresher reposts itself, so it must be removed here to stop the refresh loop while
		// paused.
		getWindow().getDecorView().removeCallbacks(mAdRefresher);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mIsResumed = true;
		// Shows the rating dialog that onSplashFragmentDetach deferred because the activity was
		// not resumed.
		if (mShowPostponed)
		{
			mShowPostponed = false;
			showRatingDialog();
		}
		if (!Utilities.isNetworkAvailable())
			Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();

		mAdDelegator.onResume();
		// Starts the refresh loop 30000 ms after each resume.
		getWindow().getDecorView().postDelayed(mAdRefresher, AD_REFRESH_INTERVAL);
	}

	private void launchGpsSettings(int tag)
	{
		startActivityForResult(
				new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), tag);
	}

	/**
	 * Sets the private mHasActionBar flag of the AppCompat delegate through reflection; if either
	 * field or class is not found, the exception is ignored and nothing changes.
	 */
	private void requestFeature()
	{
		try
		{
			Field implField = AppCompatActivity.class.getDeclaredField("mImpl");
			implField.setAccessible(true);
			Object impl = implField.get(this);

			Field featureField = Class.forName("android.support.v7.app.ActionBarActivityDelegate")
									  .getDeclaredField("mHasActionBar");
			featureField.setAccessible(true);
			featureField.setBoolean(impl, true);

		}
		catch (Exception ex)
		{
		}
	}

	private void initDrawer()
	{
		final ViewGroup top_frame = (ViewGroup) findViewById(R.id.top_frame);
		final ViewGroup preferenceView = (ViewGroup) findViewById(R.id.left_drawer);
		// Resource flag that turns the 3D rotation effect of the drawer on or off.
		final boolean showDrawerAnimation = getResources().getBoolean(R.bool.show_drawer_animation);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Both titles start with a space and are styled with the special font; appTitle is shown
		// while the drawer is closed, settingsTitle while it is open.
		final Spannable appTitle = Utilities.createIconicSpannable(getBaseContext(), " " + getString(R.string.app_name), mSpecialFontTypeFace, R.style.ActionBarTitle);
		final Spannable settingsTitle = Utilities.createIconicSpannable(getBaseContext(), " " + getString(R.string.action_settings), mSpecialFontTypeFace, R.style.ActionBarTitle);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.action_settings, R.string.app_name)
		{
			public void onDrawerClosed(View view)
			{
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setTitle(appTitle);

				getSupportActionBar().show();

				// The splash fragment lives in the child fragment manager of the drawer fragment;
				// closing the drawer ends it, if one is still there.
				final SplashFragment splashFragment = (SplashFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer)
																			.getChildFragmentManager().findFragmentByTag(
								SplashFragment.class.getSimpleName());

				if (splashFragment != null)
					splashFragment.terminate(false);
			}

			@Override
			public void onDrawerSlide(final View drawerView, final float slideOffset)
			{
				// slideOffset runs from 0 (closed) to 1 (open). At 0.5 the drawer is rotated 90 *
				// (0.5 - 1) = -45 degrees with alpha 0.5, and with a 300 px drawer the top frame
				// scrolls by -150, shifting the content 150 px right.
				Runnable slideIt = new Runnable()
				{
					@Override
					public void run()
					{
						if (showDrawerAnimation && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							preferenceView.setPivotX(preferenceView.getWidth());
							preferenceView.animate().rotationY(90 * (slideOffset - 1)).alpha(slideOffset).setDuration(0);
						}

						top_frame.scrollTo((int) (-drawerView.getWidth() * slideOffset), 0);
					}
				};

				// While the drawer is open the update runs at once; otherwise it is posted to the
				// layout's queue and runs after the current frame work.
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
					slideIt.run();
				else
					mDrawerLayout.post(slideIt);
			}

			@Override
			public void onDrawerStateChanged(int newState)
			{
				super.onDrawerStateChanged(newState);
				// Acts only when the drawer starts settling, snapping the rotation to 0 if it is
				// open and to -90 otherwise.
				if (newState != DrawerLayout.STATE_SETTLING) return;

				if (showDrawerAnimation && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					ObjectAnimator.ofFloat(preferenceView, "rotationY", mDrawerLayout.isDrawerOpen(Gravity.START) ? 0 : -90).setDuration(0).start();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSupportActionBar().setTitle(settingsTitle);
				getSupportActionBar().show();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(appTitle);

		// Syncs the toggle's indicator with the drawer's current open or closed state.
		mDrawerToggle.syncState();
	}

	/**
	 * Returns true only on SUCCESS. A user-recoverable error shows the Play Services dialog, whose
	 * result returns through onActivityResult with RQS_GooglePlayServices, and cancelling it ends
	 * the process; other errors return false with no dialog, and exceptions show their message in
	 * an alert.
	 */
	private boolean checkGooglePlayServices()
	{
		try
		{
			int statusCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(MainActivity.this);
			if (statusCode != ConnectionResult.SUCCESS)
			{
				if (GooglePlayServicesUtil.isUserRecoverableError(statusCode))
				{
					GooglePlayServicesUtil.getErrorDialog(statusCode,
							MainActivity.this, RQS_GooglePlayServices,
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									MainActivity.this.onDestroy();
									System.exit(1);
								}
							}).show();
				}
				return false;
			}
		}
		catch (Exception e)
		{
			new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.ic_launcher)
													  .setTitle(
															  R.string.dialog_title_error)
													  .setMessage(
															  e.getLocalizedMessage())
													  .setInverseBackgroundForced(
															  true).setPositiveButton(
							android.R.string.ok, null).show();
			return false;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.items, menu);

		MenuItem menuItem = menu.findItem(R.id.set_destination);

		HelpPopupManager.addHelpPopupWindow(8, 3, getWindow().getDecorView().getRootView(),
											getString(R.string.help_search_destination_point_view));

		Spannable searchIcon = Utilities.createIconicSpannable(getBaseContext(), getString(R.string.search_search), mIconFontTypeFace, R.style.ActionBarTitle);
		menuItem.setIcon(new IconicFontDrawable(getBaseContext(), searchIcon));

		// The search item's action view is cast to SearchCompoundControl, which then receives the
		// expand and collapse events.
		MenuItemCompat.setOnActionExpandListener(menuItem, (SearchCompoundControl) MenuItemCompat.getActionView(menuItem));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle consumes the home button press to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
									Intent data)
	{
		// Both OK and canceled retry the startup check; posting defers it until this callback has
		// returned.
		if (requestCode == RQS_GooglePlayServices)
		{
			if (resultCode == Activity.RESULT_OK
					|| resultCode == Activity.RESULT_CANCELED)
			{
				getWindow().getDecorView().post(new Runnable()
				{
					@Override
					public void run()
					{
						checkState(null);
					}
				});
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public void loadFragments(Bundle savedInstanceState)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();

		int delay = 0;
		// The help manager's listener is registered before the map fragment, so the list order
		// makes it be notified first.
		registerEnvironmentReadyListener(HelpPopupManager.mEnvironmentReadyListener);

		if (savedInstanceState == null)
		{
			// A fresh start keeps the splash for SPLASH_SCREEN_DELAY (3000 ms), while a restored
			// state continues immediately.
			delay = SplashFragment.SPLASH_SCREEN_DELAY;

			mMapFragment = new MapFragment();
			fragmentManager.beginTransaction()
						   .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
						   .replace(R.id.content_frame, mMapFragment, MapFragment.class.getSimpleName())
						   .commitAllowingStateLoss();
		}
		else
		{
			// On restore, the map fragment kept by the fragment manager is looked up by the tag
			// used in the replace above.
			mMapFragment = (MapFragment) fragmentManager.findFragmentByTag(MapFragment.class.getSimpleName());
		}

		// Runs the pending replace now, so the map fragment exists in the manager before it is
		// registered and used.
		fragmentManager.executePendingTransactions();
		registerEnvironmentReadyListener(mMapFragment);

		// add the runnable to run the required code when
		// the initialization of the views is complete
		final int finalDelay = delay;
		// Returning false removes the idle handler after its first call, so the delayed reveal is
		// posted only once; for example, a restored state gives a delay of 0 and reveals on the
		// first idle moment.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
		{
			@Override
			public boolean queueIdle()
			{
				getWindow().getDecorView().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						onSplashFragmentDetach();
					}
				}, finalDelay);



				return false;
			}
		});
	}

	@Override
	public void onSplashFragmentDetach()
	{
		// The delayed reveal may fire after the activity has started finishing; it then does
		// nothing.
		if (isFinishing()) return;

		getSupportActionBar().show();

		TextView btnPinPoint = (TextView) findViewById(R.id.btnPinPoint);
		btnPinPoint.setTypeface(mIconFontTypeFace);
		((View) btnPinPoint.getParent()).setVisibility(View.VISIBLE);


		FragmentManager fragmentManager = getSupportFragmentManager();

		PositionModeFragment positionModeFragment = (PositionModeFragment) fragmentManager
				.findFragmentById(R.id.positionMode);
		// Both fragments are expected in the layout; findFragmentById returning null here would
		// throw.
		positionModeFragment.setupPositionMode(true);

		SettingsFragmentInterface settingsFragment = (SettingsFragmentInterface)
				fragmentManager.findFragmentById(R.id.left_drawer);
		settingsFragment.registerSettings();

		Location currentLocation = mMapFragment.getCurrentLocation();

		// load Exit Ad and rating dialog
		mAdDelegator.initExitInterstitialAd(this, currentLocation);
		mAdDelegator.requestBannerAd((LinearLayout) findViewById(R.id.ad_container), currentLocation);
		// When paused, the rating dialog is deferred to onResume; when resumed, it is shown right
		// away.
		mShowPostponed = !mIsResumed;

		if (mIsResumed)	 showRatingDialog();

		// Listeners are notified 100 ms after the UI is revealed.
		getWindow().getDecorView().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				fireEnvironmentIsReadyEvent();
			}
		}, 100);
	}

	private void showRatingDialog()
	{
		new RatingDialogFragment().showDialog(getBaseContext(),
											  getSupportFragmentManager());
	}

	private void fireEnvironmentIsReadyEvent()
	{
		// The lock on the synchronized list guards the iteration against concurrent add or remove.
		synchronized (mEnvironmentReadyListeners)
		{
			Iterator<EnvironmentReadyListener> environmentReadyListeners = mEnvironmentReadyListeners.iterator();
			while(environmentReadyListeners.hasNext())
			{
				environmentReadyListeners.next().onEnvironmentReady();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mAdDelegator.onDestroy();
		mAdDelegator = null;
		getWindow().getDecorView().removeCallbacks(mAdRefresher);


		if (mMessageReceiver != null)
		{
			LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(
					mMessageReceiver);
		}

		TrialReceiver.unregisterTrialListener(this);

		// The list is static, so it is cleared here before the process exits.
		mEnvironmentReadyListeners.clear();
		System.exit(0);
	}

	/**
	 * Invalidating the menu calls onPrepareOptionsMenu, which clears it now that the flag is set.
	 */
	@Override
	public void onExpired()
	{
		mIsTrialExpired = true;
		supportInvalidateOptionsMenu();
		new BuyProDialogFragment().showDialog(getBaseContext(), getSupportFragmentManager());
	}


	@Override
	public void onBackPressed()
	{
		// Back closes an open drawer; otherwise it asks for confirmation, and a positive answer
		// arrives as the exit broadcast handled in registerMessageReceiver.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START))
		{
			mDrawerLayout.closeDrawers();
		}
		else
			new AlertDialogFragment(R.string.alert_title_info, R.string.exit_application,
								BROADCAST_KEY_EXIT_APP).showDialog(getSupportFragmentManager());
	}

	/**
	 * Refreshes the ad with the map's current location and reposts itself every 30000 ms until
	 * onPause or onDestroy removes it; before the map fragment exists it skips the refresh but
	 * keeps rescheduling.
	 */
	private final Runnable mAdRefresher = new Runnable()
	{
		@Override
		public void run()
		{
			if (mMapFragment != null)
				mAdDelegator.refreshAd(mMapFragment.getCurrentLocation());

			getWindow().getDecorView().postDelayed(this, AD_REFRESH_INTERVAL);
		}
	};

	/**
	 * Returning true marks the permission result as handled, so MainActivity skips the default
	 * handling.
	 */
	public interface RequestPermissionListener
	{
		boolean requestPermissionsResult(int requestCode, String[] permissions,
										 int[] grantResults);
	}

}
