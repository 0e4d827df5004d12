/*
 * Unit tests of helper routines under Robolectric. They cover segment intersection, the screen end
 * point for a bearing and distance, geocoder JSON parsing, and an HTTP download with request
 * headers and status. They also cover great-circle distance, a background thread whose call
 * throws, and a named photo cache pool. The download test runs its own loopback HTTP server and
 * stops it in finally. The thread test replaces the default uncaught exception handler and
 * restores the previous one in finally.
 */
package com.mitatra.whereami.utilities;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;

import com.mitatra.whereami.gpsTrackers.GpsTracker;
import com.mitatra.whereami.views.PlacesAutoCompleteTextView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The geometry, parsing, download and cache rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest
{
	private static Utilities.Line line(float x1, float y1, float x2, float y2)
	{
		return new Utilities.Line(new PointF(x1, y1), new PointF(x2, y2));
	}

	@Test
	public void intersectionOnlyWithinBothSegments()
	{
		// The diagonals of the 2 by 2 square cross at (1, 1). The lines y = x and y = 3 - x meet
		// at (1.5, 1.5), which lies outside both short segments, so the result is null. Parallel
		// segments also give null.
		PointF crossing = Utilities.intersectionF(line(0, 0, 2, 2), line(0, 2, 2, 0));
		assertEquals(1f, crossing.x, 1e-6);
		assertEquals(1f, crossing.y, 1e-6);
		assertNull(Utilities.intersectionF(line(0, 0, 1, 1), line(3, 0, 2, 1)));
		assertNull(Utilities.intersectionF(line(0, 0, 2, 2), line(0, 1, 2, 3)));
	}

	@Test
	public void endPointFollowsTheScreenAzimuth()
	{
		// From (100, 100), bearing 90 with distance 10 ends at (110, 100), and bearing 0 ends at
		// (100, 90). Screen y grows downward, so up means a smaller y.
		PointF east = Utilities.endPointFromBearingAndDistanceF(new Point(100, 100), 90, 10);
		PointF up = Utilities.endPointFromBearingAndDistanceF(new Point(100, 100), 0, 10);
		assertArrayEquals(new float[]{110, 100, 100, 90}, new float[]{east.x, east.y, up.x, up.y}, 1e-4f);
	}

	@Test
	public void geocoderAnswersParseToPointsEmptyOrNull()
	{
		// One result gives one InfoPoint with the formatted address and the coordinates.
		// ZERO_RESULTS with an empty array gives an empty list. Text that is not JSON gives null.
		List<PlacesAutoCompleteTextView.InfoPoint> points = Utilities.parseGeocoderPoints(
				"{\"results\":[{\"formatted_address\":\"Main Square\",\"geometry\":{\"location\":{\"lat\":48.1436,\"lng\":17.1089}}}],\"status\":\"OK\"}");
		assertEquals("Main Square", points.get(0).getFormattedAddress());
		assertEquals(17.1089, points.get(0).getLongitude(), 1e-9);
		assertTrue(Utilities.parseGeocoderPoints("{\"results\":[],\"status\":\"ZERO_RESULTS\"}").isEmpty());
		assertNull(Utilities.parseGeocoderPoints("<html>"));
	}

	@Test
	public void downloadSendsHolderHeadersAndGivesNullBeyond200() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The /echo handler writes back the User-Agent header it received, so the body proves the
		// holder's header was sent.
		server.createContext("/echo", exchange -> {
			byte[] agent = exchange.getRequestHeaders().getFirst("User-Agent").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, agent.length);
			exchange.getResponseBody().write(agent);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			Utilities.ConnectionHolder holder = new Utilities.ConnectionHolder();
			holder.setInHeaders(Collections.singletonMap("User-Agent", Collections.singletonList("WhereAmI-test")));
			assertEquals("WhereAmI-test", new String(Utilities.getConnectionStream(new URL(base + "/echo"), 2000, holder), StandardCharsets.UTF_8));
			// Any other path gets a 404 from the server. The call then returns null, and the
			// holder keeps the status code.
			assertNull(Utilities.getConnectionStream(new URL(base + "/missing"), 2000, holder));
			assertEquals(404, holder.getStatusCode().intValue());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void greatCircleDistanceOfOneDegreeOfLatitude()
	{
		// 111195 m is one degree on a sphere of radius 6371 km: 6371000 × π / 180 ≈ 111194.9.
		assertEquals(111195, GpsTracker.grcDistance(48, 17, 49, 17), 1);
	}

	@Test
	public void failedBackgroundCallFinishesWithNullAndLeavesTheProcessAlive() throws Exception
	{
		final List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The handler collects any exception that escapes a thread, so the test can check that the
		// failing call let none out.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try
		{
			final List<String> results = new ArrayList<>();
			NotifyThread<String> notifyThread = new NotifyThread<>(new NotifyThread.NotifyThreadCallable<String>()
			{
				@Override
				public String call(Object... args)
				{
					// call always throws. NotifyThread is expected to catch this and still hand
					// null to finished.
					throw new IllegalStateException("no answer");
				}

				@Override
				public void finished(String result, Object... args)
				{
					results.add(result);
				}
			});
			notifyThread.start();
			// The loop waits for the worker thread to end. Idling the main looper then runs
			// whatever the thread posted there, which is where finished is expected to run.
			while (notifyThread.isAlive())
				Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			// singletonList(null) means finished ran exactly once, with a null result.
			assertEquals(Collections.singletonList(null), results);
			assertTrue(uncaught.isEmpty());
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void photoCacheKeepsTheFirstBytesUntilReset()
	{
		PhotoCache.PhotoCachePool pool = PhotoCache.getPhotoCachePool("UtilitiesTest");
		pool.putDataFromUrl("u", new byte[]{1});
		// A second put under the same URL leaves the first bytes in place. Only reset empties the
		// pool.
		pool.putDataFromUrl("u", new byte[]{2});
		assertArrayEquals(new byte[]{1}, pool.getDataByUrl("u"));
		pool.reset();
		assertNull(pool.getDataByUrl("u"));
	}
}
