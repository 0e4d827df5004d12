/*
 * Runs as a one-test JUnit program: Phone prepares a Robolectric phone and launches MainActivity,
 * the main looper is advanced before and after one GPS fix, and the visible state is then printed:
 * action bar, two panels, pin button, open dialogs, bubble text and map camera.
 */
package com.mitatra.whereami.start;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.MapFragment;
import com.mitatra.whereami.lib.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way a phone does and prints what a person would see. Run it with
 * "mvn -q clean test-compile exec:exec".
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		// The Robolectric runner sets up the Android environment only for tests, so main runs this
		// class as one; exit code 1 on any failure fails the calling build step.
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		MainActivity activity = Phone.start().get();
		// Lets work posted during startup, such as the stub GoogleApiClient's onConnected, run
		// before the fix arrives.
		Phone.run(500);
		Phone.fix(48.1436, 17.1089);
		// Gives timed work started by the fix four seconds of looper time before anything is read.
		Phone.run(4000);

		FragmentManager fragments = activity.getSupportFragmentManager();
		System.out.println("Action bar: " + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden")
				+ ", title \"" + activity.getSupportActionBar().getTitle() + "\"");
		print("Street View panel", fragments.findFragmentById(R.id.streetView));
		print("Position mode panel", fragments.findFragmentById(R.id.positionMode));
		TextView pinButton = (TextView) activity.findViewById(R.id.btnPinPoint);
		// isShown on the parent also checks its ancestors, so a hidden container reports the
		// button hidden.
		System.out.println("Pin button: " + (((View) pinButton.getParent()).isShown() ? "shown" : "hidden")
				+ ", text \"" + pinButton.getText() + "\"");
		// getShownDialogs keeps dialogs since dismissed, so isShowing filters them out.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				System.out.println("Dialog open: " + dialog.getClass().getSimpleName());
		// Bubbles may sit in their own windows, so every window root is searched.
		for (View window : WindowManagerGlobal.getInstance().getWindowViews())
		{
			TextView bubble = (TextView) window.findViewById(R.id.txtContent);
			if (bubble != null && bubble.isShown())
				System.out.println("Bubble: " + bubble.getText());
		}

		SupportMapFragment map = (SupportMapFragment) fragments.findFragmentByTag(MapFragment.class.getSimpleName());
		map.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				System.out.println("Map camera: " + googleMap.getCameraPosition().target + " zoom " + googleMap.getCameraPosition().zoom
						+ " bearing " + googleMap.getCameraPosition().bearing + ", map type " + googleMap.getMapType());
			}
		});
		// Idles the looper so a getMapAsync callback posted there can print before the test ends.
		Phone.run(100);
	}

	private static void print(String name, Fragment fragment)
	{
		// A fragment that is absent gives null here and fails the test with a
		// NullPointerException.
		System.out.println(name + ": " + (fragment.isVisible() ? "shown" : "hidden"));
	}
}
