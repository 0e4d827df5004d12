/*
 * Tests the bearing strategies directly, with no activity. A stub position mode panel records the
 * last mode passed to showPositionMode, and fixed sensor vectors describe a flat device facing
 * north or east. The chain is driven with different inputs left null to see which strategy answers
 * and which mode it reports. Each strategy is then checked alone for its distance and accuracy
 * limits, its turn by display rotation, and its smoothing.
 */
package com.mitatra.whereami.strategies;

import android.content.Context;
import android.location.Location;
import android.view.Surface;
import android.view.WindowManager;

import com.mitatra.whereami.fragments.interfaces.PositionModeFragmentInterface;
import com.mitatra.whereami.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bearing strategies: chain order and fallback, and each strategy's own rules. */
@RunWith(RobolectricTestRunner.class)
public class StrategyTest
{
	/**
	 * FLAT is gravity along +z. NORTH and EAST are magnetic vectors whose horizontal part lies
	 * along +y and -x, which gives headings of 0 and 90 degrees.
	 */
	private static final float[] FLAT = {0, 0, 9.81f};
	private static final float[] NORTH = {0, 20, -40};
	private static final float[] EAST = {-20, 0, -40};

	/**
	 * The value -1 means no mode has been shown yet. The chain's last case expects 0 after every
	 * strategy has given up.
	 */
	private int shownMode = -1;
	private final PositionModeFragmentInterface panel = new PositionModeFragmentInterface()
	{
		public void setupPositionMode(boolean show)
		{
		}

		public void showPositionMode(int positionMode)
		{
			shownMode = positionMode;
		}

		public void changeBackgroundResource(int resId)
		{
		}
	};
	private final Context context = RuntimeEnvironment.getApplication();

	private static Location fix(double latitude, double longitude, float accuracy)
	{
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void chainTriesLocationThenSensorsThenLegacyAndReportsTheWinner()
	{
		StrategyChainOfResponsibility chain = new StrategyChainOfResponsibility(context, panel);
		// The two positions are 0.0001 degrees of latitude apart, about 11 m north, with 5 m
		// accuracy. So the location strategy wins with a heading near 0, even though the sensors
		// face east.
		Location last = fix(48.1436, 17.1089, 5), walked = fix(48.1437, 17.1089, 5);
		float walking = chain.computeBearingChained(FLAT, EAST, null, last, walked);
		assertEquals(R.string.position_mode_walk, shownMode);
		assertTrue(walking < 10 || walking > 350);

		// Without positions, the sensors answer 90 in the stay mode. With only the orientation
		// array, the legacy value 123 passes through as it is. With nothing at all, INVALID_VALUE
		// comes back and the mode reported is 0.
		assertEquals(90f, chain.computeBearingChained(FLAT, EAST, null, null, null), 1f);
		assertEquals(R.string.position_mode_stay, shownMode);

		assertEquals(123f, chain.computeBearingChained(null, null, new float[]{123, 0, 0}, null, null), 0);
		assertEquals(R.string.position_mode_stay, shownMode);

		assertEquals(AbstractStrategy.INVALID_VALUE, chain.computeBearingChained(null, null, null, null, null), 0);
		assertEquals(0, shownMode);
	}

	@Test
	public void locationNeedsMoreThan2mAndGoodAccuracyWithoutACourse()
	{
		LocationStrategyImpl strategy = new LocationStrategyImpl(panel);
		Location start = fix(48.1436, 17.1089, 5);
		// A step of 0.00001 degrees is about 1.1 m, under 2 m, and is refused. A step of 0.0001,
		// about 11 m, is accepted at 5 m accuracy but refused at 12 m. A step of 0.001, about 111
		// m, is refused at 5 m.
		assertEquals(AbstractStrategy.INVALID_VALUE, strategy.computeBearing(null, null, null, start, fix(48.14361, 17.1089, 5)), 0);
		assertTrue(strategy.computeBearing(null, null, null, start, fix(48.1437, 17.1089, 5)) != AbstractStrategy.INVALID_VALUE);
		assertEquals(AbstractStrategy.INVALID_VALUE, strategy.computeBearing(null, null, null, start, fix(48.1437, 17.1089, 12)), 0);
		assertEquals(AbstractStrategy.INVALID_VALUE, strategy.computeBearing(null, null, null, start, fix(48.1446, 17.1089, 5)), 0);
		// A position with its own course of 200 gives about 200, even at 30 m accuracy and 111 m
		// away.
		Location coursed = fix(48.1446, 17.1089, 30);
		coursed.setBearing(200);
		assertTrue(Math.abs(strategy.computeBearing(null, null, null, start, coursed) - 200) < 10);
	}

	@Test
	public void legacyAzimuthIsTurnedWithTheDisplay()
	{
		LegacySensorStrategyImpl strategy = new LegacySensorStrategyImpl(context, panel);
		WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The display rotation is added to the azimuth modulo 360. At ROTATION_90, 300 + 90 = 390
		// gives 30. At ROTATION_270, 100 + 270 = 370 gives 10.
		shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(30f, strategy.computeBearing(null, null, new float[]{300, 0, 0}, null, null), 0);
		shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		assertEquals(10f, strategy.computeBearing(null, null, new float[]{100, 0, 0}, null, null), 0);
	}

	@Test
	public void sensorReadingsAreSmoothedByTheLowPassFilter()
	{
		SensorStrategyImpl strategy = new SensorStrategyImpl(context, panel);
		// Clones are passed, so the shared NORTH and EAST arrays stay as they are, whatever the
		// strategy does with its input. After a north reading near 0, one east reading moves the
		// output only to between 1 and 10, not to 90.
		assertEquals(0f, strategy.computeBearing(FLAT, NORTH.clone(), null, null, null), 1f);
		float turned = strategy.computeBearing(FLAT, EAST.clone(), null, null, null);
		assertTrue(turned > 1 && turned < 10);
	}
}
