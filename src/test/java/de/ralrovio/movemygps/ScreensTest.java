/*
 * Drives MainActivity's screen and dialogs by clicks on the Robolectric main looper. Each test
 * checks what they leave behind: camera position and map type, button backgrounds, toasts, stored
 * preferences, the dialogs shown and the activities started. Warnings, calibration and the service
 * are set up through HostedTest's shadows and helpers.
 */
package de.ralrovio.movemygps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.ralrovio.movemygps.dialogs.AboutDialog;
import de.ralrovio.movemygps.dialogs.CalibrateGDialog;
import de.ralrovio.movemygps.dialogs.MocLocDialog;
import de.ralrovio.movemygps.dialogs.SettingsDialog;
import de.ralrovio.movemygps.dialogs.WLANLocDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/** The screens that MainActivity and its dialogs join. */
public class ScreensTest extends HostedTest {

	@Test
	public void startShowsMapAtLastPositionWithMarkerAndNoWarningsOnAGoodPhone() {
		start();
		CameraPosition camera = map().getCameraPosition();
		// The tolerance is 1e-5 because the position was stored as a float, and 48.1f is not
		// exactly 48.1.
		assertEquals(48.1, camera.target.latitude, 1e-5);
		assertEquals(11.5, camera.target.longitude, 1e-5);
		// One marker, titled as MainActivity spells it.
		assertEquals(1, markers("My Postion"));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void startWarnsOfNetworkLocationAndOfMockLocationsOffWithoutRoot() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// An enabled network provider is what brings up the WLAN location warning.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION, 0);
		// Set after the putInt above so that write still goes through; from here on writes are
		// refused, so the mock location setting stays 0 and the warning shows.
		NoRootSecureSettings.noRoot = true;
		start();

		// The mock location warning is shown first and the WLAN warning second.
		Dialog mocLoc = ShadowDialog.getShownDialogs().get(0);
		Dialog wlan = ShadowDialog.getShownDialogs().get(1);
		assertTrue(mocLoc instanceof MocLocDialog);
		assertTrue(wlan instanceof WLANLocDialog);
		// The mock location warning cannot be cancelled with the back key; only its button closes
		// it.
		assertFalse(shadowOf(mocLoc).isCancelable());

		click(wlan, R.id.button_ok);
		assertFalse(wlan.isShowing());
		// Each OK closes its dialog and opens the matching system settings screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
		click(mocLoc, R.id.button_ok);
		assertFalse(mocLoc.isShowing());
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextActivity().getAction());
	}

	@Test
	public void calibrateGShowsTranslatedTiltAndStoresNewZero() {
		start();
		click(R.id.button_menue);
		click(latestDialog(), R.id.button_calibrate_g);
		Dialog calibrate = latestDialog();
		assertTrue(calibrate instanceof CalibrateGDialog);

		// The dialog shows x 3.2 and y -2.4 rounded to 3 and -2, each with a bracketed value; z
		// 9.8 means the phone lies face up, so row 0 applies.
		tilt(3.2f, -2.4f, 9.8f);
		assertEquals("3 (13)", ((TextView) calibrate.findViewById(R.id.textViewGLR)).getText().toString());
		assertEquals("-2 (10) ", ((TextView) calibrate.findViewById(R.id.textViewGTD)).getText().toString());

		// Setting the new zero rewrites both stored matrices, so that row 0 (face up) translates
		// the given columns to 0.
		click(calibrate, R.id.button_g_set_to_null);
		PreferenceHelper preferenceHelper = new PreferenceHelper(activity);
		assertEquals(0, CalibrateGDialog.translate(preferenceHelper.readTranslationMatrix(true), 0, 13));
		assertEquals(0, CalibrateGDialog.translate(preferenceHelper.readTranslationMatrix(false), 0, 8));
		click(calibrate, R.id.button_ok);
		assertFalse(calibrate.isShowing());
	}

	@Test
	public void settingsShowCurrentValuesAndStoreEditsWithDefaultsAndMinimumInterval() {
		start();
		// Step size 3, altitude 90 and interval 500 show in the fields below, and true checks auto
		// altitude.
		activity.setPreferences(false, 3, 90, 2f, null, true, 0, 500);
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Dialog settings = latestDialog();
		assertTrue(settings instanceof SettingsDialog);
		assertEquals("3", field(settings, R.id.editText_step_size));
		assertEquals("90.0", field(settings, R.id.editText_altitude));
		assertEquals("500", field(settings, R.id.editText_updateinterval));
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBox_auto_alt)).isChecked());
		// With auto altitude on, the altitude field is disabled.
		assertFalse(settings.findViewById(R.id.editText_altitude).isEnabled());

		click(settings, R.id.checkBox_stepwise);
		// Checking stepwise enables the step size field.
		assertTrue(settings.findViewById(R.id.editText_step_size).isEnabled());
		((TextView) settings.findViewById(R.id.editText_step_size)).setText("7");
		((TextView) settings.findViewById(R.id.editText_accuracy)).setText("x");
		((TextView) settings.findViewById(R.id.editText_updateinterval)).setText("50");
		// The invalid accuracy "x" is stored as 0.001, and the interval 50 is raised to 100, the
		// smallest allowed.
		click(settings, R.id.button_settings_ok);

		assertFalse(settings.isShowing());
		assertTrue(prefs().getBoolean(activity.getString(R.string.stepwise), false));
		assertEquals(7, prefs().getInt(activity.getString(R.string.stepsize), 0));
		assertEquals(0.001f, prefs().getFloat(activity.getString(R.string.accuracy), 0), 1e-6);
		assertEquals(100, prefs().getInt(activity.getString(R.string.updateinterval), 0));
		// The activity's own interval follows the stored one.
		assertEquals(100, activity.getUpdateInterval());
	}

	@Test
	public void searchMovesTheCameraToTheFirstAddressOrSaysNotFound() {
		start();
		Address address = new Address(Locale.GERMANY);
		address.setLatitude(52.52);
		address.setLongitude(13.40);
		address.setLocality("Berlin");
		TestGeocoder.addresses = Arrays.asList(address);
		// The first address moves the camera to it at zoom 15, and its locality becomes the toast.
		search("Berlin");
		assertEquals(52.52, map().getCameraPosition().target.latitude, 1e-9);
		assertEquals(15, map().getCameraPosition().zoom, 0);
		assertEquals("Berlin", ShadowToast.getTextOfLatestToast());

		TestGeocoder.addresses = Collections.emptyList();
		search("Nowhere");
		// No address leaves the camera where it was.
		assertEquals(52.52, map().getCameraPosition().target.latitude, 1e-9);
		assertEquals("Not found!", ShadowToast.getTextOfLatestToast());

		// A null answer from the geocoder is handled like an empty list.
		TestGeocoder.addresses = null;
		search("Nowhere");
		assertEquals("Not found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapControlsCentreSwitchTypeAndZoom() {
		start();
		// Starts away from the stored position at zoom 12, to show that centring keeps the zoom.
		map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 12));
		// img_bb_4 centres the camera on the last position, 48.1 here.
		click(R.id.img_bb_4);
		assertEquals(48.1, map().getCameraPosition().target.latitude, 1e-5);
		assertEquals(12, map().getCameraPosition().zoom, 0);

		// img_bb_3 toggles between hybrid and normal, and its background shows which is on.
		click(R.id.img_bb_3);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
		assertEquals(R.drawable.bb_3_2, background(R.id.img_bb_3));
		click(R.id.img_bb_3);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
		assertEquals(R.drawable.bb_3_1, background(R.id.img_bb_3));

		// img_bb_2 zooms in one step and img_bb_1 zooms out one step: 12 to 13, then twice out to
		// 11.
		click(R.id.img_bb_2);
		assertEquals(13, map().getCameraPosition().zoom, 0);
		click(R.id.img_bb_1);
		click(R.id.img_bb_1);
		assertEquals(11, map().getCameraPosition().zoom, 0);
	}

	@Test
	public void gpsUpdatesMoveTheMarkerAndSaveThePosition() {
		start();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.4);
		location.setLongitude(-3.7);
		// The fix reaches MainActivity's location listener as a fix from the phone would; idle(0)
		// delivers it.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(0);
		// Still one marker: the fix moves it rather than adding another.
		assertEquals(1, markers("My Postion"));
		// The fix becomes the stored last position, which img_bb_4 then centres on.
		assertEquals(40.4f, prefs().getFloat(MainActivity.PREF_LAT, 0), 1e-5);
		click(R.id.img_bb_4);
		assertEquals(-3.7, map().getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void exitConfirmationStopsTheService() {
		start();
		// The local button starts the map-centre service (contype 1) for runStartedService to run.
		click(R.id.imageButton_local);
		runStartedService();
		click(R.id.button_exit);
		AlertDialog confirm = (AlertDialog) latestDialog();
		// Confirming the exit stops the service and says so in a toast.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Service stopped", ShadowToast.getTextOfLatestToast());
		runStoppedService();
		assertNull(service);
		// The local button's background returns to its off state.
		assertEquals(R.drawable.b_2_n, background(R.id.imageButton_local));
	}

	@Test
	public void aboutShowsTheVersionFromButtonAndMenu() {
		start();
		click(R.id.button_about);
		Dialog about = latestDialog();
		// The about dialog shows the app name with the version.
		assertEquals("Move My GPS. v.1.2", ((TextView) about.findViewById(R.id.textView_version_name)).getText());
		click(about, R.id.button_ok);
		assertFalse(about.isShowing());
		// The menu item opens the same kind of dialog again.
		shadowOf(activity).clickMenuItem(R.id.menu_show_about);
		assertTrue(latestDialog() instanceof AboutDialog);
		assertTrue(latestDialog().isShowing());
	}

	@Test
	public void starOpensTheStorePageOrNothing() {
		start();
		click(R.id.button_star);
		// "Not now" closes the dialog and opens nothing.
		click(latestDialog(), R.id.button_not_now);
		assertFalse(latestDialog().isShowing());
		assertNull(nextActivity());
		click(R.id.button_star);
		click(latestDialog(), R.id.button_ok_i_give);
		// Giving a star opens a view intent on the app's store page, whose link ends with the
		// package id.
		Intent store = nextActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().endsWith("id=de.ralrovio.movemygps"));
	}

	private void search(String text) {
		// img_bb_5 opens the search dialog; the text is typed in and OK pressed.
		click(R.id.img_bb_5);
		Dialog search = latestDialog();
		((TextView) search.findViewById(R.id.editText_search)).setText(text);
		click(search, R.id.button_ok_search);
	}

	private int markers(String title) {
		// Counts the direct children of the map fragment's view that are TextViews with this text,
		// which is how markers appear in this test run.
		ViewGroup mapView = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		int count = 0;
		for (int i = 0; i < mapView.getChildCount(); i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().toString().equals(title)) count++;
		}
		return count;
	}

	private static String field(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private Intent nextActivity() {
		// The next activity that the app started and that no test took yet, or null when there is
		// none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
