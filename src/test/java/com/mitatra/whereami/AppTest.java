package com.mitatra.whereami;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.fragments.MapFragment;
import com.mitatra.whereami.gpsTrackers.GpsTracker;
import com.mitatra.whereami.help.HelpPopupManager;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.markers.DestinationPointMarker;
import com.mitatra.whereami.start.Phone;
import com.mitatra.whereami.views.PlacesAutoCompleteTextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the README's start does and drives it as a user would. The app keeps
 * listeners in static lists, which outlive one test in Robolectric's class loader: they are
 * emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected MapFragment mapFragment;
	protected GoogleMap map;

	@Before
	public void clearAppStatics() throws Exception
	{
		GpsTracker.reset();
		for (Class<?> type : new Class<?>[]{MainActivity.class, TrialReceiver.class, DestinationPointMarker.class,
				PlacesAutoCompleteTextView.class, HelpPopupManager.class})
			for (Field field : type.getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && Collection.class.isAssignableFrom(field.getType()))
					((Collection<?>) read(null, type, field.getName())).clear();
		Field shownPopup = HelpPopupManager.class.getDeclaredField("mShownPopup");
		shownPopup.setAccessible(true);
		shownPopup.set(null, null);
	}

	/** Launches the app and keeps its map. */
	protected MainActivity start() throws Exception
	{
		controller = Phone.start();
		activity = controller.get();
		mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getSimpleName());
		mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				map = googleMap;
			}
		});
		Phone.run(0);
		return activity;
	}

	/** Launches the app and lets the 3 s splash and the environment-ready delay pass. */
	protected MainActivity startPastSplash() throws Exception
	{
		start();
		Phone.run(3200);
		return activity;
	}

	protected WebView page()
	{
		return (WebView) child(fragment(R.id.streetView).getView(), 0);
	}

	protected void pageLoaded()
	{
		shadowOf(page()).getWebViewClient().onPageFinished(page(), shadowOf(page()).getLastLoadedUrl());
		Phone.run(0);
	}

	protected void pageAnswers(String method, Object... args) throws Exception
	{
		Object instago = shadowOf(page()).getJavascriptInterface("instago");
		for (Method each : instago.getClass().getDeclaredMethods())
			if (each.getName().equals(method))
			{
				each.setAccessible(true);
				each.invoke(instago, args);
			}
		Phone.run(0);
	}

	/**
	 * The dialogs' star bursts loop for as long as they show: from here on frames wait for the
	 * app's clock instead of moving it.
	 */
	protected static void framesFollowTheClock()
	{
		ShadowChoreographer.setPaused(true);
	}

	protected Fragment fragment(int id)
	{
		return activity.getSupportFragmentManager().findFragmentById(id);
	}

	@SuppressWarnings("unchecked")
	protected List<Marker> markers()
	{
		return new ArrayList<>((List<Marker>) read(map, GoogleMap.class, "mMarkers"));
	}

	/** The drawable resource a marker was given. */
	protected int iconOf(Marker marker)
	{
		return (Integer) read(marker.getIcon(), marker.getIcon().getClass(), "mResourceId");
	}

	protected static Object read(Object owner, Class<?> type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A finger on the map at the point where the given place is shown. */
	protected void touchMap(LatLng place, long holdMillis)
	{
		android.graphics.Point p = map.getProjection().toScreenLocation(place);
		View view = mapFragment.getView();
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		Phone.run(holdMillis);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
		Phone.run(0);
	}

	/** The window on screen (a popup or dialog) whose txtContent shows this text, or null. */
	protected static View shownWindow(String text)
	{
		for (View root : WindowManagerGlobal.getInstance().getWindowViews())
		{
			TextView content = (TextView) root.findViewById(R.id.txtContent);
			if (content != null && content.isShown() && content.getText().toString().equals(text))
				return root;
		}
		return null;
	}

	/** Lets the app's threads work until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 250; i++)
		{
			Phone.run(10);
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("condition never held");
	}

	/** The text a TextSwitcher was last given (Robolectric's switcher shows its children out of turn). */
	protected static String switcherText(ViewGroup switcher)
	{
		String text = "";
		for (int i = 0; i < switcher.getChildCount(); i++)
			text += ((TextView) switcher.getChildAt(i)).getText();
		return text;
	}

	protected static View child(View parent, int index)
	{
		return ((ViewGroup) parent).getChildAt(index);
	}
}
