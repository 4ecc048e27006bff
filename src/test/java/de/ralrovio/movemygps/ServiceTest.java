/*
 * Drives MainActivity through its buttons, map camera and tilt, and checks the position the
 * service hands to TestProviderLocationManager, which mock() reads back. Each test clicks the
 * local button and then calls runStartedService, and afterwards waits with idle so that service
 * updates can land before the assertions. Besides the position, the tests check the shown
 * coordinates, the button backgrounds, notification 101, the mock-location secure setting and the
 * warning dialog.
 */
package de.ralrovio.movemygps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import de.ralrovio.movemygps.dialogs.MocLocDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** MoveMyGPSService in local mode, run as Android runs it for MainActivity. */
public class ServiceTest extends HostedTest {

	/**
	 * The click comes before runStartedService, because the click is what asks for the service.
	 */
	private void startLocal() {
		start();
		click(R.id.imageButton_local);
		runStartedService();
	}

	/**
	 * Reads the static field on each call, so a reference kept earlier still holds the older
	 * position while mock() gives the latest one.
	 */
	private Location mock() {
		return TestProviderLocationManager.mockLocation;
	}

	@Test
	public void localModeFollowsTheMapCentre() {
		startLocal();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_center_gps).getVisibility());
		// Before any camera move the mock already has latitude 48.1, so the service pushes a
		// position as soon as it runs.
		assertEquals(48.1, mock().getLatitude(), 1e-5);
		assertEquals(R.drawable.b_2_a, background(R.id.imageButton_local));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonG).getVisibility());

		// After this move one idle of 200 ms is enough for the mock to match the centre to within
		// 1e-9 while the altitude stays at 80. The labels show latitude and longitude with eight
		// decimals and altitude with one.
		map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47.5, 9.75)));
		idle(200);
		assertEquals(47.5, mock().getLatitude(), 1e-9);
		assertEquals(9.75, mock().getLongitude(), 1e-9);
		assertEquals(80, mock().getAltitude(), 0);
		assertEquals("47.50000000", text(R.id.textViewLat));
		assertEquals("9.75000000", text(R.id.TextViewLon));
		assertEquals("80.0", text(R.id.TextViewAlt));

		// another app's broadcast with the same action reaches neither the screen nor the service
		Intent foreign = new Intent(MainActivity.BROADCAST_ACTION).putExtra(MainActivity.PARAM_LAT, 1.0)
				.putExtra(MainActivity.PARAM_LON, 1.0);
		// The first broadcast goes out as a copy because putExtra below changes foreign itself. It
		// carries STATUS_FINISH, and the unchanged active background checked below shows that the
		// screen did not act on it.
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(foreign).putExtra(MainActivity.PARAM_STATUS, MainActivity.STATUS_FINISH));
		// This broadcast asks for a move to 1.0, 1.0. The latitude is still 47.5 after 200 ms,
		// which shows the service ignored it.
		RuntimeEnvironment.getApplication()
				.sendBroadcast(foreign.putExtra(MainActivity.PARAM_STATUS, MainActivity.STATUS_MOVE_LOCAL_TO));
		idle(0);
		assertEquals(R.drawable.b_2_a, background(R.id.imageButton_local));
		idle(200);
		assertEquals(47.5, mock().getLatitude(), 1e-9);
	}

	@Test
	public void stepwiseMovesByTheStepSizeEachUpdate() {
		start();
		// The preferences are set before the local click so the service starts with them.
		activity.setPreferences(true, 10, 80, 1f, null, false, 0, 200);
		click(R.id.imageButton_local);
		runStartedService();
		Location from = mock();
		// The target is far away, so each update moves one full step toward it: 10 m from the
		// start after the first wait and 20 m after the second, heading north because the latitude
		// grows.
		map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.2, 11.5)));
		idle(200);
		assertEquals(10, from.distanceTo(mock()), 0.1);
		assertTrue(mock().getLatitude() > from.getLatitude());
		idle(200);
		assertEquals(20, from.distanceTo(mock()), 0.2);
	}

	@Test
	public void stoppingResetsTheButtonsAndCancelsTheNotice() {
		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		startLocal();
		assertNotNull(shadowOf(notices).getNotification(101));
		click(R.id.imageButton_local);
		runStoppedService();
		assertNull(service);
		assertEquals(R.drawable.b_2_n, background(R.id.imageButton_local));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButtonG).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView_center_gps).getVisibility());
		assertNull(shadowOf(notices).getNotification(101));
		// The same object is still there after 1000 ms, which shows that no location was set once
		// the service stopped.
		Location last = mock();
		idle(1000);
		assertSame(last, mock());
	}

	@Test
	public void gModeMovesWithTheTiltAtTheGSpeed() {
		startLocal();
		click(R.id.imageButtonG);
		click(R.id.button_G_Speed_Plus);
		assertEquals("6", text(R.id.textView_G_Speed));
		tilt(-2f, -1f, 9.8f);
		Location from = mock();
		idle(200);
		assertEquals(R.drawable.b_5_a, background(R.id.imageButtonG));
		assertTrue(mock().getLongitude() > from.getLongitude());
		assertTrue(mock().getLatitude() > from.getLatitude());
		float[] distance = new float[2];
		// The expected distance has legs of 12 m and 6 m, about 13.42 m in all, within 0.2 m, with
		// both latitude and longitude growing.
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), mock().getLatitude(),
				mock().getLongitude(), distance);
		assertEquals(Math.hypot(12, 6), distance[0], 0.2);

		click(R.id.imageButtonG);
		// This idle after turning G off lets any update still due land before the snapshot, so the
		// next 200 ms must leave the position exactly unchanged. The map does not move, so local
		// mode changes nothing either.
		idle(200);
		Location off = mock();
		idle(200);
		assertEquals(R.drawable.b_5_n, background(R.id.imageButtonG));
		assertEquals(off.getLatitude(), mock().getLatitude(), 0);
		assertEquals(off.getLongitude(), mock().getLongitude(), 0);
	}

	@Test
	public void withRootMockLocationsAreOnWhileTheServiceRuns() {
		// Starting from 0 shows that the 1 read below was set by the running service, and the 0
		// read after stopping shows that the service set it back.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION, 0);
		startLocal();
		assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, -1));
		click(R.id.imageButton_local);
		runStoppedService();
		assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, -1));
	}

	@Test
	public void refusedMockLocationShowsTheWarningAndStops() {
		// Set before startLocal so the service meets the refusal from its very start.
		TestProviderLocationManager.mockRefused = true;
		startLocal();
		assertTrue(latestDialog() instanceof MocLocDialog);
		assertTrue(latestDialog().isShowing());
		runStoppedService();
		assertNull(service);
		// The local button must not stay shown as active once the refused service has stopped.
		assertFalse(R.drawable.b_2_a == background(R.id.imageButton_local));
	}
}
