/*
 * Stand-in for Google's Geocoding web service ({base}/geocode/json), which can't be reached here:
 * a small HTTP server on loopback that answers address= and latlng= queries from a gazetteer file
 * (one place a line: formatted address, latitude and longitude, separated by tabs).
 */
package geocoding;

import com.mitatra.whereami.gpsTrackers.GpsTracker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GeocodingServer
{
	private static final int MAX_RESULTS = 5;

	private final List<Place> mPlaces = new ArrayList<>();
	private final HttpServer mServer;

	private static final class Place
	{
		final String address;
		final double lat;
		final double lng;

		Place(String address, double lat, double lng)
		{
			this.address = address;
			this.lat = lat;
			this.lng = lng;
		}
	}

	/**
	 * Starts the server on a free loopback port.
	 */
	public GeocodingServer(Path gazetteer) throws IOException
	{
		for (String line : Files.readAllLines(gazetteer, StandardCharsets.UTF_8))
		{
			String[] fields = line.split("\t");
			if (fields.length == 3)
				mPlaces.add(new Place(fields[0], Double.parseDouble(fields[1]), Double.parseDouble(fields[2])));
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/maps/api/geocode/json", this::handle);
		mServer.start();
	}

	/**
	 * The value for the app's Google web services base setting.
	 */
	public String baseUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/maps/api";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String address = null, latLng = null;
		String query = exchange.getRequestURI().getRawQuery();
		// Other parameters, key included, are ignored, so a request without a key is not denied
		// the way the real service denies it.
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (pair.startsWith("address="))
				address = value;
			else if (pair.startsWith("latlng="))
				latLng = value;
		}

		String status;
		List<Place> results = new ArrayList<>();
		try
		{
			if (address != null)
				results = findByName(address);
			else if (latLng != null)
				results = findNearest(latLng);
			status = (address == null && latLng == null) ? "INVALID_REQUEST" : results.isEmpty() ? "ZERO_RESULTS" : "OK";
		}
		catch (NumberFormatException e)
		{
			status = "INVALID_REQUEST";
		}

		byte[] body = toJson(status, results).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * The places whose name holds every word of the query, case-insensitively.
	 */
	private List<Place> findByName(String query)
	{
		// Plain substring matching keeps the first five names in file order, not a real geocode;
		// an empty or blank query yields no word or only an empty one, so every name matches.
		String[] words = query.toLowerCase(Locale.ROOT).split("[\\s,]+");
		List<Place> found = new ArrayList<>();
		for (Place place : mPlaces)
		{
			String name = place.address.toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String word : words)
				all &= name.contains(word);
			if (all && found.size() < MAX_RESULTS)
				found.add(place);
		}
		return found;
	}

	/**
	 * The places nearest to "lat,lng", nearest first, by great-circle distance.
	 */
	private List<Place> findNearest(String latLng)
	{
		String[] parts = latLng.split(",");
		final double lat = Double.parseDouble(parts[0].trim());
		final double lng = Double.parseDouble(parts[1].trim());
		List<Place> sorted = new ArrayList<>(mPlaces);
		sorted.sort(Comparator.comparingDouble(place -> GpsTracker.grcDistance(lat, lng, place.lat, place.lng)));
		// Returns the nearest five however far away they are, so ZERO_RESULTS comes only from an
		// empty gazetteer.
		return sorted.subList(0, Math.min(MAX_RESULTS, sorted.size()));
	}

	private static String toJson(String status, List<Place> places)
	{
		// Results carry only formatted_address and geometry.location, without the real service's
		// address_components, place_id or types.
		StringBuilder json = new StringBuilder("{\"results\":[");
		for (int i = 0; i < places.size(); i++)
		{
			Place place = places.get(i);
			json.append(i == 0 ? "" : ",")
				.append("{\"formatted_address\":\"").append(place.address.replace("\\", "\\\\").replace("\"", "\\\""))
				.append("\",\"geometry\":{\"location\":{\"lat\":").append(place.lat)
				.append(",\"lng\":").append(place.lng).append("}}}");
		}
		return json.append("],\"status\":\"").append(status).append("\"}").toString();
	}
}
