/*
 * Keeps the GPS provider fed with a mock position from an update loop on the main looper. Each
 * update asks the hosting server for the map ID's position when contype is 0, and lets G mode turn
 * the accelerometer tilt into a target. It then moves the position to the target, all at once or
 * by at most stepsize metres, and hands it to a test provider. MainActivity steers the service by
 * local broadcasts and hears each position back the same way. Server answers come on a worker
 * thread and are posted back, so the position fields are only used on the main thread.
 */
package de.ralrovio.movemygps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import de.ralrovio.movemygps.dialogs.CalibrateGDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets the phone's GPS position (a mock location) every update interval: the position that the hosting server holds
 * for a map ID (contype 0), or the map centre that MainActivity sends (contype 1), moved by the tilt in G mode.
 */
public class MoveMyGPSService extends Service implements SensorEventListener {

	private static final String LOG_TAG = "MoveMyGPSService";
	/**
	 * Metres in one degree of latitude, and in one degree of longitude at the equator; a degree of
	 * longitude shrinks by the cosine of the latitude.
	 */
	private static final double METRES_PER_DEGREE = 111320;

	/**
	 * The update loop and the server answers that are taken both run on this main-looper handler,
	 * so lat, lon and the targets need no locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One worker thread, so server requests run one after another and off the main thread.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private LocationManager locationManager;
	private SensorManager sensorManager;
	private SharedPreferences prefs;

	private int mapId;
	private boolean isRoot;
	/**
	 * The mock location setting found at start, written back in onDestroy when running as root.
	 */
	private int oldMockLocation;
	private boolean stepwise;
	private int stepsize;
	private String hosting;
	private int contype;
	/**
	 * True once the GPS test provider was added, so it is added only once and removed in
	 * onDestroy.
	 */
	private boolean testProvider;

	/**
	 * The position last set and the one it moves towards; both start at the position stored in the
	 * preferences.
	 */
	private double lat, lon, targetLat, targetLon;
	/**
	 * The server's altitude, or null when the last position line had none.
	 */
	private Double serverAlt;
	/**
	 * The raw position line last taken; a repeated line is skipped so it does not reset the
	 * target.
	 */
	private String lastServerPosition;
	/**
	 * Written by the worker thread and read on the main thread, hence volatile; true while a
	 * request is out.
	 */
	private volatile boolean fetching;
	/**
	 * Types of server messages already sent to MainActivity, so each kind is shown once per run.
	 */
	private final Set<Integer> messagesSent = new HashSet<Integer>();

	private boolean gOn;
	/**
	 * Latest accelerometer values (x, y, z); null until the first event.
	 */
	private float[] tilt;
	private int[][] translationMatrixLR, translationMatrixTD;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(MainActivity.PARAM_STATUS, 0);
			// A new target from MainActivity counts only when the service follows the map centre
			// (contype 1); while it follows a map ID, only the server sets the target.
			if (status == MainActivity.STATUS_MOVE_LOCAL_TO && contype == 1) {
				targetLat = intent.getDoubleExtra(MainActivity.PARAM_LAT, targetLat);
				targetLon = intent.getDoubleExtra(MainActivity.PARAM_LON, targetLon);
			}
			// The gOn guard keeps the listener from being registered twice. The calibration
			// matrices are read only here, so a new calibration takes effect only at the next
			// activation.
			if (status == MainActivity.STATUS_ACTIVATE_G && !gOn) {
				PreferenceHelper preferenceHelper = new PreferenceHelper(MoveMyGPSService.this);
				translationMatrixLR = preferenceHelper.readTranslationMatrix(true);
				translationMatrixTD = preferenceHelper.readTranslationMatrix(false);
				sensorManager.registerListener(MoveMyGPSService.this,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
				gOn = true;
			}
			if (status == MainActivity.STATUS_DEACTIVATE_G) stopG();
		}
	};

	private final Runnable update = new Runnable() {
		public void run() {
			// The request is asynchronous: its answer changes the target on a later update, not on
			// this one.
			if (contype == 0) fetch();
			// G mode runs after fetch and sets the target from the current position, so while it
			// is on it overrides any target from the server or MainActivity.
			moveG();
			if (stepwise) {
				// Worked example: at lat 48.1 with the target 0.001° further north, dNorth is
				// 111.32 m; with stepsize 10, f = 10 / 111.32 ≈ 0.09, so lat grows by about
				// 0.00009°, which is 10 m. Within stepsize metres f is 1 and the target is
				// reached.
				double dNorth = (targetLat - lat) * METRES_PER_DEGREE;
				// The east distance is scaled by cos(lat): at lat 60 one degree of longitude is
				// about 55660 m.
				double dEast = (targetLon - lon) * METRES_PER_DEGREE * Math.cos(Math.toRadians(lat));
				double distance = Math.hypot(dNorth, dEast);
				double f = distance > stepsize ? stepsize / distance : 1;
				lat += (targetLat - lat) * f;
				lon += (targetLon - lon) * f;
			} else {
				lat = targetLat;
				lon = targetLon;
			}
			// The loop reschedules itself only while the mock location is accepted; a refusal ends
			// it. The interval comes from the preferences and is 200 ms by default.
			if (setMockLocation()) handler.postDelayed(this, prefs.getInt(getString(R.string.updateinterval), 200));
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Defaults when the starting intent leaves an extra out: map ID 0, stepsize 1 metre,
		// contype 1 (follow the map centre).
		mapId = intent.getIntExtra("MapID", 0);
		isRoot = intent.getBooleanExtra("isRoot", false);
		stepwise = intent.getBooleanExtra("stepwise", false);
		stepsize = intent.getIntExtra("stepsize", 1);
		hosting = intent.getStringExtra("hosting");
		contype = intent.getIntExtra("contype", 1);

		prefs = getSharedPreferences("MyPrefMoveMyGPS", Context.MODE_PRIVATE);
		// lat and target start equal, so the first update does not move the position.
		lat = targetLat = prefs.getFloat(MainActivity.PREF_LAT, 0);
		lon = targetLon = prefs.getFloat(MainActivity.PREF_LON, 0);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Notification notification = new Notification.Builder(this).setContentTitle(getString(R.string.service_name))
				.setContentText(getString(R.string.service_running))
				.setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.notify(intent.getIntExtra("notifyId", 0), notification);

		if (isRoot) {
			// Root mode reads the old setting before switching mock locations on, so that
			// onDestroy can restore it.
			oldMockLocation = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0);
			Settings.Secure.putInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(MainActivity.BROADCAST_ACTION));

		// Without this removal, a repeated start command would run two update loops side by side.
		handler.removeCallbacks(update);
		handler.post(update);
		// The system does not restart the service after killing it; every start needs the intent's
		// extras.
		return START_NOT_STICKY;
	}

	/** Sets the current position as the GPS position and tells MainActivity; false when that is refused. */
	private boolean setMockLocation() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		boolean autoAlt = prefs.getBoolean(getString(R.string.auto), false);
		// The altitude is the server's when auto altitude is on and the last position line had
		// one; otherwise it is the stored altitude, 80 by default.
		location.setAltitude(autoAlt && serverAlt != null ? serverAlt : prefs.getFloat(getString(R.string.high), 80));
		location.setAccuracy(prefs.getFloat(getString(R.string.accuracy), 1));
		location.setTime(System.currentTimeMillis());
		// Both times are set because a test provider location without them counts as incomplete
		// and is refused.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		try {
			// The GPS test provider is added and enabled only on the first call.
			if (!testProvider) {
				locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false, true, true,
						true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
				locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
				testProvider = true;
			}
			locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
		} catch (SecurityException e) {
			Log.w(LOG_TAG, "mock location refused", e);
			sendStatus(MainActivity.PARAM_MSG_MOCK_LOCK, null);
			stopSelf();
			return false;
		}
		Intent intent = new Intent(MainActivity.BROADCAST_ACTION);
		// MainActivity learns which mode runs (global for the server, local for the map centre),
		// together with the position, the altitude and the G state.
		intent.putExtra(MainActivity.PARAM_STATUS,
				contype == 0 ? MainActivity.STATUS_START_GLOBAL : MainActivity.STATUS_START_LOCAL);
		intent.putExtra(MainActivity.PARAM_LAT, lat);
		intent.putExtra(MainActivity.PARAM_LON, lon);
		intent.putExtra(MainActivity.PARAM_ALT, location.getAltitude());
		intent.putExtra(MainActivity.PARAM_G, gOn);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		return true;
	}

	/** Asks the hosting server for the map ID's position, off the main thread; a failed request changes nothing. */
	private void fetch() {
		// At most one request is out at a time; while one waits (up to the 5 s timeouts), every
		// update skips fetching.
		if (fetching) return;
		fetching = true;
		final String address = "http://" + hosting + "/" + mapId + "?version=" + Constants.appVersion;
		executor.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					final List<String> lines = new ArrayList<String>();
					for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
					in.close();
					// The lines are handed to the main looper, where the position fields live;
					// takeAnswer never runs on the worker.
					handler.post(new Runnable() {
						public void run() {
							takeAnswer(lines);
						}
					});
				} catch (IOException e) {
					// A failed or timed-out request is only logged; the target stays and the next
					// update asks again.
					Log.w(LOG_TAG, "no answer from " + address, e);
				} finally {
					// Reset in finally even on failure; otherwise no later update would fetch
					// again.
					fetching = false;
				}
			}
		});
	}

	/** The position line "lat lon alt" becomes the target when it changed; each kind of message goes out once. */
	private void takeAnswer(List<String> lines) {
		for (String line : lines) {
			ServerMessage message = ServerMessage.parse(line);
			if (message == null) {
				String[] position = line.trim().split("\\s+");
				// Lines with fewer than two fields are skipped, and so is a line equal to the last
				// one taken, so an unchanged answer leaves the target where G mode last put it.
				if (position.length < 2 || line.equals(lastServerPosition)) continue;
				lastServerPosition = line;
				// Example: "52.52 13.4 34" sets the target to 52.52, 13.4 and serverAlt to 34;
				// "52.52 13.4" sets serverAlt to null, so the stored altitude applies.
				targetLat = Double.parseDouble(position[0]);
				targetLon = Double.parseDouble(position[1]);
				serverAlt = position.length > 2 ? Double.valueOf(position[2]) : null;
			} else if (messagesSent.add(message.type)) {
				sendStatus(message.type, message.text);
				if (message.type == ServerMessage.MSG_CRITICAL) stopSelf();
			}
		}
	}

	/** G mode: the tilt, read as CalibrateGDialog reads it, moves the target by the G speed in metres. */
	private void moveG() {
		if (!gOn || tilt == null) return;
		// Row 0 of the matrices is for the phone face up, row 1 for face down (rounded z below 0).
		int z = Math.round(tilt[2]) < 0 ? 1 : 0;
		// x and y are rounded to whole m/s² before CalibrateGDialog turns them into a column and a
		// translated value.
		int lr = CalibrateGDialog.translate(translationMatrixLR, z, CalibrateGDialog.toColumn(Math.round(tilt[0])));
		int td = CalibrateGDialog.translate(translationMatrixTD, z, CalibrateGDialog.toColumn(Math.round(tilt[1])));
		// The target is set from the current position, not from the old target, so a held tilt
		// moves td * gSpeed metres per update instead of piling up. Example: td 2 with g_speed 5
		// puts the target 10 m south of lat, 10 / 111320 ≈ 0.00009°.
		int gSpeed = prefs.getInt("g_speed", 5);
		// the accelerometer reads x below 0 with the right edge down, y below 0 with the top edge down
		targetLat = lat - td * gSpeed / METRES_PER_DEGREE;
		targetLon = lon - lr * gSpeed / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)));
	}

	private void stopG() {
		// tilt keeps its last values; moveG ignores them once gOn is false.
		sensorManager.unregisterListener(this);
		gOn = false;
	}

	private void sendStatus(int status, String msg) {
		// A status-only broadcast to MainActivity; msg is null except for server messages.
		Intent intent = new Intent(MainActivity.BROADCAST_ACTION);
		intent.putExtra(MainActivity.PARAM_STATUS, status);
		intent.putExtra(MainActivity.PARAM_MSG, msg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Copied because the platform may reuse the event's values array for later events.
		tilt = event.values.clone();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// also drops answers of the hosting server that came in and wait to be taken
		handler.removeCallbacksAndMessages(null);
		// shutdownNow interrupts the worker if a request is still running.
		executor.shutdownNow();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		stopG();
		// The provider is removed only when setMockLocation added it.
		if (testProvider) locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
		// Root mode writes back the setting read in onStartCommand.
		if (isRoot) Settings.Secure.putInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, oldMockLocation);
		// MainActivity hears of the end last, after everything is released.
		sendStatus(MainActivity.STATUS_FINISH, null);
	}

}
