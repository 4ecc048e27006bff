/*
 * Follows a map ID end to end. Each test puts a position on the hosting server by HTTP PUT,
 * connects to that map ID through MainActivity's dialog and runs the started service. It then
 * waits until the mock location or the dialogs show the server's answer. Requests and answers
 * cross real threads, so await mixes real sleeps with advances of the looper clock.
 */
package de.ralrovio.movemygps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import de.ralrovio.movemygps.dialogs.UpdateDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Following a map ID: the hosting server's stand-in (stubs/GpsHost.java, newest version 1.2) runs on this machine,
 * and the test run's hosts file points gps-host.example at it.
 */
public class HostingTest extends HostedTest {

	/**
	 * A random map ID from 100000 to 900099999, so that runs sharing the server do not read each
	 * other's positions.
	 */
	private final int mapId = 100000 + new Random().nextInt(900000000);

	/** What the map's owner sends to the hosting server. */
	private static void put(String path, String value) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://gps-host.example/" + path).openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		}
		// Any answer other than 200 fails the test before the test relies on the value.
		assertEquals(200, connection.getResponseCode());
	}

	private void connect(String id) {
		click(R.id.imageButton_mapId);
		Dialog connection = latestDialog();
		((TextView) connection.findViewById(R.id.editText_map_id)).setText(id);
		click(connection, R.id.button_connect);
	}

	/** Runs updates while the server's answers come in, until the condition holds. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds: each sleeps 50 ms of real time for the worker's request, then
		// idle(200) runs the next update and any answer that was posted; after about 5 s the final
		// assert fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(200);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static boolean mockAt(double latitude) {
		Location mock = TestProviderLocationManager.mockLocation;
		// An exact compare works because the service parses the same text that the test put, which
		// gives the same double.
		return mock != null && mock.getLatitude() == latitude;
	}

	private static String dialogText(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.textView_info_update)).getText().toString();
	}

	private static List<Dialog> updateDialogs() {
		List<Dialog> dialogs = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof UpdateDialog) dialogs.add(dialog);
		}
		return dialogs;
	}

	@Test
	public void followsTheMapIdsPositionOnTheHostingServer() throws Exception {
		put("" + mapId, "52.52 13.4 34");
		start();
		// The arguments are in the order used in ScreensTest: stepwise off, so the position jumps
		// to the server's, and auto altitude on, so the server's 34 replaces the stored 80.
		activity.setPreferences(false, 1, 80, 1f, null, true, 0, 200);
		connect("" + mapId);
		runStartedService();
		await(() -> mockAt(52.52));
		assertEquals(13.4, TestProviderLocationManager.mockLocation.getLongitude(), 0);
		assertEquals(34, TestProviderLocationManager.mockLocation.getAltitude(), 0);
		// MainActivity shows eight decimals for the position and one for the altitude.
		assertEquals("52.52000000", text(R.id.textViewLat));
		assertEquals("13.40000000", text(R.id.TextViewLon));
		assertEquals("34.0", text(R.id.TextViewAlt));
		assertEquals(R.drawable.b_1_a, background(R.id.imageButton_mapId));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonG).getVisibility());
		// MainActivity stores the new position as the last one; it is a float, hence the float
		// compare.
		assertEquals(52.52f, prefs().getFloat(MainActivity.PREF_LAT, 0), 0);
		assertEquals(mapId, activity.getLastMapId());

		// The changed position line becomes the new target after a later fetch.
		put("" + mapId, "52.53 13.41 35");
		await(() -> mockAt(52.53));
		assertEquals(35, TestProviderLocationManager.mockLocation.getAltitude(), 0);

		// Clicking the map ID button again stops the service, which runStoppedService then ends.
		click(R.id.imageButton_mapId);
		runStoppedService();
		assertNull(service);
		assertEquals(R.drawable.b_1_n, background(R.id.imageButton_mapId));
	}

	@Test
	public void aMapIdThatIsNoNumberStartsNothing() {
		start();
		// "12a" is not a number, so MainActivity only shows a toast and starts no service.
		connect("12a");
		assertEquals("Wrong id", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void anUnknownMapIdShowsTheServersMessageAndStops() throws Exception {
		start();
		connect("" + mapId);
		runStartedService();
		// Mock locations are allowed here, so the service can only stop itself because the
		// server's message about the unknown map ID is critical.
		await(() -> latestDialog() instanceof UpdateDialog);
		assertEquals("Map ID " + mapId + " is unknown.", dialogText(latestDialog()));
		runStoppedService();
		assertNull(service);
		assertEquals(R.drawable.b_1_n, background(R.id.imageButton_mapId));
	}

	@Test
	public void anOlderVersionAndAServerMessageShowOnceEach() throws Exception {
		put("" + mapId, "1 2 3");
		put("message", "Maintenance at noon");
		try {
			start();
			// Set after start(), because MainActivity sets appVersion at start and would overwrite
			// it.
			Constants.appVersion = "1.1";
			connect("" + mapId);
			runStartedService();
			// The older version brings an UPDATE message and the server adds its MSG line;
			// idle(1000) then runs five more updates, and neither message may show again.
			await(() -> updateDialogs().size() >= 2);
			idle(1000);
			List<Dialog> dialogs = updateDialogs();
			assertEquals(2, dialogs.size());
			assertEquals(activity.getString(R.string.info_update), dialogText(dialogs.get(0)));
			assertEquals("Maintenance at noon", dialogText(dialogs.get(1)));
		} finally {
			// Cleared so that later tests get no server message.
			put("message", "");
		}
	}
}
