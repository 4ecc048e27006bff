/*
 * Base for the app's Robolectric tests: each test opens MainActivity through start() and then runs
 * services by hand, because Robolectric only records startService and stopService. Shadows named
 * in @Config play the phone's part. They are a location manager whose test provider passes mock
 * positions on to the listeners, secure settings that can refuse writes, and a geocoder with fixed
 * answers. Their static fields are shared by all tests, so resetPhone resets the location and
 * settings flags before each test.
 */
package de.ralrovio.movemygps;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Runs MainActivity, and does the host's part that Robolectric leaves out: it runs the services that the app starts
 * and stops, and hands a test provider's location to the location listeners, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostedTest.TestProviderLocationManager.class, HostedTest.NoRootSecureSettings.class,
		HostedTest.TestGeocoder.class })
public abstract class HostedTest {

	@Implements(LocationManager.class)
	public static class TestProviderLocationManager extends ShadowLocationManager {
		/** Set by a test: the phone refuses mock locations. */
		static boolean mockRefused;
		/**
		 * The last location the service handed to the test provider; tests read its latitude,
		 * longitude and altitude.
		 */
		static Location mockLocation;

		@Implementation
		protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
				boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
				boolean supportsBearing, int powerRequirement, int accuracy) {
			// Throwing here drives the service into its refused branch: it reports MSG_MOCK_LOCK
			// and stops itself.
			if (mockRefused) throw new SecurityException("mock locations are off");
		}

		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			mockLocation = location;
			// Passed on as a real fix, so MainActivity's location listeners see the mock position
			// as they would on a phone.
			simulateLocation(location);
		}
	}

	/** Without root rights, writes to the secure settings are refused. */
	@Implements(Settings.Secure.class)
	public static class NoRootSecureSettings extends ShadowSettings.ShadowSecure {
		static boolean noRoot;

		@Implementation
		protected static boolean putInt(ContentResolver resolver, String name, int value) {
			// Throws the SecurityException that a phone without root rights gives; otherwise the
			// write goes to Robolectric's own settings store.
			if (noRoot) throw new SecurityException("no root");
			return ShadowSettings.ShadowSecure.putInt(resolver, name, value);
		}
	}

	/** The geocoding service answers with what a test gives it. */
	@Implements(Geocoder.class)
	public static class TestGeocoder {
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			// Returns the list as the test set it, null included, whatever the query.
			return addresses;
		}
	}

	ActivityController<MainActivity> screen;
	MainActivity activity;
	ServiceController<MoveMyGPSService> service;

	@Before
	public void resetPhone() {
		// Registers an accelerometer so that getDefaultSensor finds one for the service and for
		// the calibration dialog.
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		TestProviderLocationManager.mockRefused = false;
		TestProviderLocationManager.mockLocation = null;
		NoRootSecureSettings.noRoot = false;
		// The stored last position, 48.1 / 11.5, where MainActivity opens and the service starts;
		// commit writes it before start().
		prefs().edit().putFloat(MainActivity.PREF_LAT, 48.1f).putFloat(MainActivity.PREF_LON, 11.5f).commit();
	}

	void start() {
		// setup() takes the activity through create, start and resume, so any dialog shown at
		// start is already up when it returns.
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
	}

	/** Closes the app as Android does, so that no receiver of this test's screen or service outlives it. */
	@After
	public void closeApp() {
		if (service != null) service.destroy();
		if (screen != null) screen.pause().stop().destroy();
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The accelerometer reads these values. */
	static void tilt(float x, float y, float z) {
		Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Delivered to every listener registered for the sensor, such as the service in G mode or
		// the calibration dialog.
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).build());
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefMoveMyGPS", Context.MODE_PRIVATE);
	}

	GoogleMap map() {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Runs the service that the app started last (after stopping the one before, where it asked for that). */
	void runStartedService() {
		runStoppedService();
		// Each call takes the oldest start not yet taken; the assert fails when the app started
		// nothing.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", intent);
		// startCommand(0, 1) calls onStartCommand with flags 0 and start id 1; idle(0) then runs
		// the first update that it posted.
		service = Robolectric.buildService(MoveMyGPSService.class, intent).create().startCommand(0, 1);
		idle(0);
	}

	/** Ends the running service where the app or the service itself stopped it. */
	void runStoppedService() {
		// Each stopService that the app recorded ends the running service; the loop drains all of
		// them.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
			if (service != null) service.destroy();
			service = null;
		}
		// A service that called stopSelf (after a critical server message or a refused mock
		// location) is ended as well.
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		// Runs what the ending posted to the main looper, such as broadcasts to MainActivity.
		idle(0);
	}

	void idle(long millis) {
		// The main looper is paused; idleFor moves its clock on by millis and runs every task due
		// by then, so idle(200) runs one update at the default 200 ms interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// idle() runs what is due now without moving the clock; being static, this helper needs no
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The drawable resource that a view's background was made from. */
	int background(int id) {
		// The buttons show their state by background drawable, so tests compare resource ids such
		// as b_1_a and b_1_n.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
