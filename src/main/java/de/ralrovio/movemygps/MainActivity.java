/*
 * Runs a map screen that starts, stops and steers a mock-location background service and shows the
 * state it reports. The activity and MoveMyGPSService talk only through local broadcasts with
 * action BROADCAST_ACTION. The activity sends map-camera targets and G on/off commands, and the
 * receiver turns status codes back into button graphics, coordinate text and dialogs. Settings
 * live in one private SharedPreferences file, and setPreferences always writes and then reloads
 * through loadPreferences, so the fields mirror stored values. The mode flags change through the
 * set*Enabled helpers, mostly when a broadcast arrives rather than when the click asking for a
 * mode happens.
 */
package de.ralrovio.movemygps;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.ralrovio.movemygps.dialogs.AboutDialog;
import de.ralrovio.movemygps.dialogs.ConnectionDialog;
import de.ralrovio.movemygps.dialogs.MocLocDialog;
import de.ralrovio.movemygps.dialogs.SearchDialog;
import de.ralrovio.movemygps.dialogs.SettingsDialog;
import de.ralrovio.movemygps.dialogs.StarDialog;
import de.ralrovio.movemygps.dialogs.UpdateDialog;
import de.ralrovio.movemygps.dialogs.WLANLocDialog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class MainActivity extends FragmentActivity
{
	/**
	 * Keys for the last known position, stored as floats; saveLastKnownPosition writes them and
	 * loadPreferences reads them back into myPosition.
	 */
	public static final String PREF_LAT = "prefLat";
	public static final String PREF_LON = "prefLon";
	/**
	 * Used in both directions; the receiver registered in onCreate also receives this activity's
	 * own outgoing intents with this action.
	 */
	public static final String BROADCAST_ACTION = "de.ralrovio.movemygps";
	public static final String PARAM_STATUS = "status";
	public static final String PARAM_LAT = "parLat";
	public static final String PARAM_LON = "parLon";
	public static final String PARAM_ALT = "parAlt";
	public static final String PARAM_G = "parG";
	public static final String PARAM_MSG = "myMsg";
	/**
	 * Values of PARAM_STATUS: 100, 301 and 200 are reported to the activity, and 300, 350 and 351
	 * are sent by it. The receiver tests each code with an independent if, so these must stay
	 * distinct from each other and from the ServerMessage codes it also tests, or two branches
	 * would run for one intent.
	 */
	public static final int STATUS_START_GLOBAL = 100;
	public static final int STATUS_START_LOCAL = 301;
	public static final int STATUS_FINISH = 200;
	public static final int STATUS_ACTIVATE_G = 350;
	public static final int STATUS_DEACTIVATE_G = 351;
	public static final int STATUS_MOVE_LOCAL_TO = 300;
	/**
	 * Status of a broadcast asking the activity to show the mock-location dialog again.
	 */
	public static final int PARAM_MSG_MOCK_LOCK = 555;
	private static final String LOG_TAG = "MainActivity";
	/**
	 * Mirrors of stored settings: loadPreferences overwrites them, so a value set without
	 * setPreferences lasts only until the next load.
	 */
	private int stepsize;
	private boolean stepwise;
	private double altitude;
	private Vibrator vibrator;
	private String hosting = "gps-host.example";
	private double accuracy;
	/**
	 * Position of the marker: it starts from the stored last position, (0,0) when none is stored,
	 * and each GPS fix replaces it.
	 */
	LatLng myPosition;
	/**
	 * True until the first showMyPos call; after that the previous marker is removed before a new
	 * one is added, so only one marker exists.
	 */
	boolean firstTime = true;
	private Button buttonMapId;
	/**
	 * Outer-instance reference the anonymous listeners use as Context and dialog owner.
	 */
	MainActivity me = this;
	private String mapId = "";
	private boolean restartService = false;
	private Button buttonLocal;
	private Button buttonStop;
	private Button buttonInfo;
	private Button buttonStar;

	private TextView g_speed;
	private Button g_speed_plus;
	private Button g_speed_minus;
	private BroadcastReceiver br;
	private TextView textLat;
	private TextView textAlt;
	private TextView textLon;
	private Button buttonG;
	/**
	 * Mirror the on/off graphics of the three mode buttons; the click handlers branch on them to
	 * decide between starting and stopping.
	 */
	private boolean buttonMapIdSet = false;
	private boolean buttonLocalSet = false;
	private boolean buttonGSet = false;
	private Button buttonMenue;
	private boolean autoAlt = false;
	/**
	 * Last connected map id; 0 means none stored, because setPreferences never writes 0.
	 */
	private int lastMapId = 0;
	private ImageView imageGpsCenter;
	/**
	 * Kept between 1 and 50 by the plus/minus buttons; default 5.
	 */
	private int gSpeed = 5;
	/**
	 * Milliseconds as stored; default 200, and setPreferences floors it at 100.
	 */
	private int updateInterval = 200;
	private NotificationManager nm;

	LocationListener locationListener;
	private LocationManager locationManager;

	private GoogleMap map; // Might be null if Google Play services APK is not available.
	Marker myPositionMarker;

	// OnClick Button

	private Button map_b_search;
	private Button map_b_center;
	private Button map_b_type;
	private Button map_b_zoom_p;
	private Button map_b_zoom_m;
	/**
	 * Handed to the service and cancelled here when the service stops or reports finish.
	 */
	private static final int NOTIFY_ID = 101;

	public MainActivity()
	{
		// Holds only until onCreate's loadPreferences replaces it with the stored value, whose
		// default is also 80.
		setAltitude(80);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

		setContentView(R.layout.activity_main);
		// Must run before showMyPos below, which dereferences the myPosition set here.
		loadPreferences();

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// On lookup failure Constants.appVersion keeps its previous value.
			Constants.appVersion = pinfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Warnung nur, wenn Mock-Locations aus sind und keine Root-Rechte vorliegen
		if (!isMocLoc() && !isRootRights()) showMockLocDialog();

		// Mapellements
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// First call: no old marker to remove; the camera jumps to the stored position.
		showMyPos();
		UiSettings settings = map.getUiSettings();
		// Built-in zoom controls are off because the img_bb_1/img_bb_2 buttons below zoom instead.
		settings.setZoomControlsEnabled(false);

		// First Button Row

		buttonMapId = (Button) findViewById(R.id.imageButton_mapId);
		// When off, this only opens ConnectionDialog; the button graphic turns on later, when the
		// service reports STATUS_START_GLOBAL. When on, it turns off at once and stops the
		// service.
		buttonMapId.setOnClickListener(new OnClickListener() {

			public void onClick(View v)
			{
					vibrator.vibrate(50);

					if(!buttonMapIdSet) { // Button-Grafik einschalten und Map-Connection starten
						ConnectionDialog connectionDialog = new ConnectionDialog(me);
						connectionDialog.show();
					} else {
						setMapIdConnectionEnabled(false);
						killService();
					}
			}

		});

		// Lokale Pos senden Button
		buttonLocal = (Button) findViewById(R.id.imageButton_local);
		buttonLocal.setOnClickListener(new OnClickListener() {

			public void onClick(View v)
			{
				vibrator.vibrate(50);
				
				// Local mode stores the current camera centre as the last known position before
				// starting the service. The button turns on only when STATUS_START_LOCAL comes
				// back, but the crosshair appears immediately.
				if(!buttonLocalSet) {
					imageGpsCenter.setVisibility(View.VISIBLE);	
					CameraPosition cp = map.getCameraPosition();
					saveLastKnownPosition((float)cp.target.latitude, (float) cp.target.longitude);
					startServiceLocal();
				} else {
					imageGpsCenter.setVisibility(View.INVISIBLE);
					setLocalEnabled(false);
					killService();
				}
			}

		});

		// Close Service
		buttonStop = (Button) findViewById(R.id.button_exit);
		// After confirmation, killMe stops the service and resets the buttons; the activity itself
		// stays open.
		buttonStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				vibrator.vibrate(50);
				AlertDialog.Builder dlgAlert;

				dlgAlert = new AlertDialog.Builder(me);
				dlgAlert.setMessage(R.string.exit_text);
				dlgAlert.setTitle(R.string.exit_title);
				dlgAlert.setNegativeButton(R.string.button_cancel,null);
				dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						Toast.makeText(me, "Service stopped", Toast.LENGTH_SHORT).show();  
						killMe();
					}
				});

				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
			}
		});

		// G on Button
		buttonG = (Button) findViewById(R.id.imageButtonG);
		buttonG.setOnClickListener(new OnClickListener() {

			public void onClick(View v)
			{
				vibrator.vibrate(50);
					
				// buttonGSet is not changed here; it follows PARAM_G in the next START_*
				// broadcast, so tapping again before that reply sends activate a second time.
				if(!buttonGSet) {	
					Intent intent = new Intent(BROADCAST_ACTION);
					intent.putExtra(PARAM_STATUS, STATUS_ACTIVATE_G);
					LocalBroadcastManager.getInstance(me).sendBroadcast(intent);

					// Reloads stored values and, if stepwise is on, saves everything with stepwise
					// false, so stepwise is stored as off whenever G is activated.
					loadPreferences();
					// Uberprüfen ob die Stepwise+ Funktion aktiv ist
					if(stepwise == true) {
						// Für den Fall das die Mittleren Settings nicht gespeichert wurden
						setPreferences(false, stepsize, altitude, (float)accuracy, hosting, autoAlt, lastMapId, updateInterval);
					}

					// Zeige G-Speed an
					g_speed.setVisibility(View.VISIBLE);
					g_speed_plus.setVisibility(View.VISIBLE);
					g_speed_minus.setVisibility(View.VISIBLE);
				} else {	
					Intent intent = new Intent(BROADCAST_ACTION);
					intent.putExtra(PARAM_STATUS, STATUS_DEACTIVATE_G);
					LocalBroadcastManager.getInstance(me).sendBroadcast(intent);
					
					// Verstecke G-Speed
					g_speed.setVisibility(View.INVISIBLE);
					g_speed_plus.setVisibility(View.INVISIBLE);
					g_speed_minus.setVisibility(View.INVISIBLE);
				}

			}

		});

		// G-Speed Setting
		g_speed = (TextView) findViewById(R.id.textView_G_Speed);
		// Shows the value read by the loadPreferences call earlier in onCreate.
		g_speed.setText(gSpeed + "");
		
		// G-Speed Plus
		g_speed_plus = (Button) findViewById(R.id.button_G_Speed_Plus);
		g_speed_plus.setOnClickListener(new OnClickListener() {

			public void onClick(View v)
			{
				vibrator.vibrate(50);
				
				// At 50 a tap does nothing. setPreferences writes gSpeed from the field, so
				// incrementing first persists the new value, e.g. 5 becomes 6 in storage.
				if(gSpeed < 50) {
					gSpeed++;
					g_speed.setText(gSpeed +"");
					setPreferences(false, stepsize, altitude, (float)accuracy, hosting, autoAlt, lastMapId, updateInterval);
				}
				
			}

		});
		
		// G-Speed Minus
		g_speed_minus = (Button) findViewById(R.id.button_G_Speed_Minus);
		g_speed_minus.setOnClickListener(new OnClickListener() {

			public void onClick(View v)
			{
				vibrator.vibrate(50);
				
				// Lower bound 1: at 1 a tap changes nothing and saves nothing.
				if(gSpeed > 1) {
					gSpeed--;
					g_speed.setText(gSpeed +"");
					setPreferences(false, stepsize, altitude, (float)accuracy, hosting, autoAlt, lastMapId, updateInterval);
				}
				
			}

		});
		
		// Map Function Buttons
		map_b_search = (Button) findViewById(R.id.img_bb_5);
		map_b_search.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				vibrator.vibrate(50);
				SearchDialog searchDialog = new SearchDialog(me);
				searchDialog.show();
			}
		});

		map_b_center = (Button) findViewById(R.id.img_bb_4);
		map_b_center.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				vibrator.vibrate(50);
				// Re-centres on myPosition at the current zoom.
				showCenter();
			}
		});

		map_b_type = (Button) findViewById(R.id.img_bb_3);
		map_b_type.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				vibrator.vibrate(50);
				// Only hybrid switches to normal; any other type switches to hybrid, and the
				// button background tracks the choice.
				if(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					map_b_type.setBackgroundResource(R.drawable.bb_3_1);
				} else {
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					map_b_type.setBackgroundResource(R.drawable.bb_3_2);
				}
			}
		});

		map_b_zoom_p = (Button) findViewById(R.id.img_bb_2);
		map_b_zoom_p.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				vibrator.vibrate(50);
				// One zoom level per tap, animated.
				map.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});

		map_b_zoom_m = (Button) findViewById(R.id.img_bb_1);
		map_b_zoom_m.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				vibrator.vibrate(50);
				map.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});

		// Custom Menu Buttons
		// Settings
		buttonMenue = (Button) findViewById(R.id.button_menue);
		buttonMenue.setOnClickListener(new OnClickListener() {

			public void onClick(View v)
			{
				vibrator.vibrate(50);
				SettingsDialog settingsDialog = new SettingsDialog(me);
				settingsDialog.show();
			}

		});

		// About
		buttonInfo = (Button) findViewById(R.id.button_about);
		buttonInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				vibrator.vibrate(50);

				AboutDialog aboutDialog = new AboutDialog(me);
				aboutDialog.show();
			}
		});

		// Star
		buttonStar = (Button) findViewById(R.id.button_star);
		buttonStar.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				vibrator.vibrate(50);

				StarDialog starDialog = new StarDialog(me);
				starDialog.show();
			}
		});
		
		// Textviews
		textLat = (TextView) findViewById(R.id.textViewLat);
		textLon = (TextView) findViewById(R.id.TextViewLon);
		textAlt = (TextView) findViewById(R.id.TextViewAlt);
		
		// Fadenkreuz in der Kartenmitte
		imageGpsCenter = (ImageView) findViewById(R.id.imageView_center_gps);
		
		// LocationManager
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// BroadCastReceiver
		br = new BroadcastReceiver() {
			// status defaults to 0 when the extra is missing; every branch below is an independent
			// if.
			public void onReceive(Context context, Intent intent)
			{
				// results of updates
				int status = intent.getIntExtra(PARAM_STATUS, 0);

				if (status == STATUS_START_GLOBAL) {
					// Map-id mode on, local mode off, crosshair hidden; G button shown with the
					// state the service reports.
					setMapIdConnectionEnabled(true);
					setLocalEnabled(false);
					buttonG.setVisibility(View.VISIBLE);
					setGEnabled(intent.getBooleanExtra(PARAM_G, false));

					imageGpsCenter.setVisibility(View.INVISIBLE);					

					// Eight decimals for coordinates and one for altitude, e.g. latitude 52.52
					// shows "52.52000000" and altitude 80 shows "80.0".
					DecimalFormat f = new DecimalFormat("#0.00000000");
					DecimalFormat a = new DecimalFormat("#0.0");
					textLat.setText("" + f.format(intent.getDoubleExtra(
					PARAM_LAT, 0)));
					textLon.setText(""
							+ f.format(intent.getDoubleExtra(PARAM_LON, 0)));
					textAlt.setText(""
							+ a.format(intent.getDoubleExtra(PARAM_ALT, 0)));

					// Stored as float: near latitude 52 a float resolves about 0.0000038 degrees,
					// so the stored value is coarser than the eight digits displayed.
					saveLastKnownPosition((float) intent.getDoubleExtra(PARAM_LAT, 0), (float) intent.getDoubleExtra(PARAM_LON, 0));
				}
				
				// Started Local
				if (status == STATUS_START_LOCAL) {
					// Unlike the global branch, the map-id button is left as it is.
					setLocalEnabled(true);
					buttonG.setVisibility(View.VISIBLE);
					setGEnabled(intent.getBooleanExtra(PARAM_G, false));

					imageGpsCenter.setVisibility(View.VISIBLE);					

					DecimalFormat f = new DecimalFormat("#0.00000000");
					DecimalFormat a = new DecimalFormat("#0.0");
					textLat.setText("" + f.format(intent.getDoubleExtra(PARAM_LAT, 0)));
					textLon.setText("" + f.format(intent.getDoubleExtra(PARAM_LON, 0)));
					textAlt.setText("" + a.format(intent.getDoubleExtra(PARAM_ALT, 0)));

					saveLastKnownPosition((float) intent.getDoubleExtra(PARAM_LAT, 0), (float) intent.getDoubleExtra(PARAM_LON, 0));
				}

				// Full reset: both modes off, G hidden and off, crosshair hidden, notification
				// removed.
				if (status == STATUS_FINISH) {
					imageGpsCenter.setVisibility(View.INVISIBLE);		
					
					setMapIdConnectionEnabled(false);
					setLocalEnabled(false);	
					
					buttonG.setVisibility(View.INVISIBLE);
					setGEnabled(false);
					nm.cancel(NOTIFY_ID);
				}

				if (status == ServerMessage.MSG_UPDATE) {
					// Shown without text; the overload below adds the server message.
					showUpdateDialog();
				}			
				
				if (status == ServerMessage.MSG_SERVER_MSG || status == ServerMessage.MSG_CRITICAL) {
					// The text comes from PARAM_MSG and may be null if the sender omitted it.
					String msg = intent.getStringExtra(PARAM_MSG);
					showUpdateDialog(msg);
				}	
			
				if (status == PARAM_MSG_MOCK_LOCK) {
					showMockLocDialog();
				}
					
			}
		};

		// registering broadcastReceiver
		IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
		// Registered here and removed only in onDestroy, so statuses still arrive while the
		// activity is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(br, intFilt);

		// camera listener
		map.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				// Fires for every camera change, including moves made by showMyPos, showCenter and
				// moveMyCameraTo, and sends the new centre in every mode.
				sendLocalPositionToService(position);
			}
		});

		// LocationManager und Hinweis das GPS zu aktivieren

		boolean netWorkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// The dialog appears whenever the network provider is on or GPS is off; it is skipped only
		// with GPS on and network off.
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// check NETWORK_PROVIDER is enable or not, then warn
		if (netWorkEnabled || !gpsEnabled) {
			// Dialog with information to enamble gps

			WLANLocDialog wlanLocDialog = new WLANLocDialog(me);
			wlanLocDialog.show();
		}

		// define a listener that responds to location updates
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location)
			{
				// Every fix redraws the marker and persists the position through showMyPos.
				myPosition = new LatLng(location.getLatitude(), location.getLongitude());
				showMyPos();
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			public void onProviderEnabled(String provider)
			{
			}

			public void onProviderDisabled(String provider)
			{
			}
		};
	}

	/**
	 * The three helpers below set a button graphic and its flag together, so the two never
	 * disagree.
	 */
	private void setMapIdConnectionEnabled(boolean status) {
		if(status) {
			buttonMapId.setBackgroundResource(R.drawable.b_1_a);
		} else {
			buttonMapId.setBackgroundResource(R.drawable.b_1_n);
		}
		
		buttonMapIdSet = status;
	}
	
	private void setLocalEnabled(boolean status) {
		if(status) {
			buttonLocal.setBackgroundResource(R.drawable.b_2_a);
		} else {
			buttonLocal.setBackgroundResource(R.drawable.b_2_n);
		}
		
		buttonLocalSet = status;
	}
	private void setGEnabled(boolean status) {
		if(status) {
			buttonG.setBackgroundResource(R.drawable.b_5_a);
		} else {
			buttonG.setBackgroundResource(R.drawable.b_5_n);
		}
		buttonGSet = status;
	}

	private void sendLocalPositionToService(CameraPosition position)
	{
		// Carries full double precision, unlike the float values saved in preferences.
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(PARAM_STATUS, STATUS_MOVE_LOCAL_TO);
		intent.putExtra(PARAM_LAT, position.target.latitude);
		intent.putExtra(PARAM_LON, position.target.longitude);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}

	private void showMockLocDialog()
	{
		MocLocDialog mockLoc = new MocLocDialog(this);
		// Not cancelable, so Back and touches outside the dialog do not dismiss it.
		mockLoc.setCancelable(false);
		mockLoc.show();
	}

	private void showUpdateDialog() {
		UpdateDialog updateDialog = new UpdateDialog(this);
		updateDialog.show();
	}
		
	private void showUpdateDialog(String msg) {
		UpdateDialog updateDialog = new UpdateDialog(this);
		updateDialog.setText(msg);
		updateDialog.show();
	}
		
	/** Nun alle gespeicherten Inhalte laden mit einem Objekt der Klasse SharedPreferences */
	private void loadPreferences()
	{
		// The same file name is used in setPreferences and saveLastKnownPosition; all three must
		// match to share values.
		SharedPreferences prefs = getSharedPreferences("MyPrefMoveMyGPS", Context.MODE_PRIVATE);

		stepwise = prefs.getBoolean(getString(R.string.stepwise), false);
		autoAlt = prefs.getBoolean(getString(R.string.auto), false);
		// Defaults when a key is absent: stepsize 1, altitude 80, accuracy 1, interval 200,
		// position (0,0).
		stepsize = prefs.getInt(getString(R.string.stepsize), 1);
	
		lastMapId = prefs.getInt("lastmapid", 0);
		gSpeed = prefs.getInt("g_speed", 5);
		
		altitude = prefs.getFloat(getString(R.string.high), 80);
		accuracy = prefs.getFloat(getString(R.string.accuracy), 1);
		hosting = prefs.getString("hosting", "gps-host.example");

		// Floats are widened to double, keeping their float rounding.
		myPosition = new LatLng(prefs.getFloat(PREF_LAT, 0), prefs.getFloat(PREF_LON, 0));

		updateInterval = prefs.getInt(getString(R.string.updateinterval), 200);
	
		if (restartService == true) {
			killService();
			startServiceWithId(mapId, hosting);
		}

		Log.d(LOG_TAG, "Loaded preferencen: stepwise: " + stepwise + ", stepsize: " + stepsize + ", altitude: " +  altitude + ", accuracy: " + accuracy + ", hosting: " + hosting + ", myPosition: (" + myPosition.latitude + ", " + myPosition.longitude + ")");
	}

	/** Nun gespeicherte Inhalte speichern mit einem Objekt der Klasse SharedPreferences */
	public void setPreferences(boolean stepwise, int stepsize, double altitude, float accuracy, String hosting, boolean autoAlt, int mapId, int updateInterval)
	{
		// Mit editor ist es möglich Inhalte zu speichern
		SharedPreferences activityPreferences = this.getSharedPreferences("MyPrefMoveMyGPS", Context.MODE_PRIVATE);
		// All settings go into one editor and are committed together; then loadPreferences
		// refreshes the fields. g_speed comes from the gSpeed field, not from a parameter.
		Editor editor = activityPreferences.edit();
		
		// Config
		editor.putBoolean(getString(R.string.stepwise), stepwise);
		editor.putBoolean(getString(R.string.auto), autoAlt);
		editor.putInt(getString(R.string.stepsize), stepsize);
		editor.putInt("g_speed", gSpeed);
		if(mapId != 0) { // Nulle bleibt gespeichert nur echte Ids
			editor.putInt("lastmapid", mapId);
		}
		
		// Floor of 100, e.g. 50 is stored as 100 while 200 stays 200; the caller's field changes
		// through the reload below.
		if(updateInterval < 100) updateInterval = 100;
		editor.putInt(getString(R.string.updateinterval), updateInterval);
		
		editor.putFloat(getString(R.string.high), (float)altitude);
		editor.putFloat(getString(R.string.accuracy), accuracy);
		
		// A null hosting leaves the previously stored host in place.
		if(hosting != null) {
			editor.putString("hosting", hosting);
		}

		// commit writes synchronously, so the loadPreferences call below reads the new values.
		editor.commit();
		
		loadPreferences();
	
	}

	/*
	 * GoogleMap
	 */
	// Zentriert auf meine Marker
	public void showCenter()
	{
		// Keeps the current zoom and moves without animation.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, map.getCameraPosition().zoom));
	}

	// Zentriert auf meine Position
	public void showMyPos()
	{
		if(!firstTime) { // Damit nicht zum Pulsen führt
			myPositionMarker.remove();
		} else {
			// First call: jump to zoom 15 on myPosition, then animate out to zoom 10 over 2000 ms.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 15));
			map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
		}
		
		// Einen Wert kann es dann immer schonmal nicht sein
		if(myPosition.latitude == 0 && myPosition.longitude == 0){
			// (0,0) means no stored position yet, so the whole world is shown at zoom 1.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 1));
		}

		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		// In local mode the camera centre is what gets sent to the service, so the camera is not
		// pulled back to the GPS fix.
		if (!bounds.contains(myPosition) && !buttonLocalSet) {
			// only if not set
			map.animateCamera(CameraUpdateFactory.newLatLng(myPosition));
		}
		
		// Mein Marker
		myPositionMarker = map.addMarker(new MarkerOptions()
				.position(myPosition).title("My Postion"));
		
		// Every call persists the position, so the next start opens where the last fix was.
		saveLastKnownPosition((float)myPosition.latitude, (float)myPosition.longitude );
		
		firstTime = false;
	}

	private void saveLastKnownPosition(float latitude, float longitude) {
		// Overwrites both keys and commits synchronously on the calling thread.
		SharedPreferences activityPreferences = this.getSharedPreferences("MyPrefMoveMyGPS", Context.MODE_PRIVATE );
		Editor editor = activityPreferences.edit();

		editor.putFloat(PREF_LAT, latitude);
		editor.putFloat(PREF_LON, longitude);

		editor.commit();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
		// Also done in onStop; removing a listener that is no longer registered has no effect.
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// start request for Location Updates
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// stop the Location Updates until onStart
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both items open their dialog and then fall through to the superclass result.
		switch (item.getItemId()) {
	
		case R.id.menu_settings:
	
			SettingsDialog settingsDialog = new SettingsDialog(this);
			settingsDialog.show();
			break;
	
		case R.id.menu_show_about:
			AboutDialog aboutDialog = new AboutDialog(this);
			aboutDialog.show();
			break;
	
		default:
			break;
		}
	
		return super.onOptionsItemSelected(item);
	}

	public void startServiceWithId(String mapId, String hosting)
	{
		// killMe runs first, so the previous service is stopped and the buttons reset even when
		// the id then turns out invalid.
		killMe();

		// Try Parse the Integer
		try {
			// Validation only: "12a" shows "Wrong id" and returns with no service running.
			Integer.parseInt(mapId);
		} catch(NumberFormatException nfe) {
			Toast.makeText(me, "Wrong id",  Toast.LENGTH_SHORT).show(); 
			return;
		}

		// Map Id must always parsable
		Intent serviceIntent = new Intent(this, MoveMyGPSService.class);
		serviceIntent.putExtra("MapID", Integer.parseInt(mapId));
		serviceIntent.putExtra("isRoot", isRootRights());
		serviceIntent.putExtra("notifyId",NOTIFY_ID);

		serviceIntent.putExtra("stepwise", stepwise);
		serviceIntent.putExtra("stepsize", stepsize);
		serviceIntent.putExtra("hosting", hosting);
		// 0 selects the map-id connection here; startServiceLocal sends 1.
		serviceIntent.putExtra("contype", 0);
		
		startService(serviceIntent);
		
		this.mapId = mapId;
		
		// Das hier ist notwendig um die mapId + Hosting zu speichern
		loadPreferences();
		setPreferences(stepwise, stepsize, altitude, (float)accuracy, hosting, autoAlt, Integer.parseInt(mapId), updateInterval);			

	}

	public void startServiceLocal()
	{
		// Stops any running service and resets the buttons before the local start; no MapID extra
		// is sent.
		killMe();	
		
		Intent serviceIntent = new Intent(this, MoveMyGPSService.class);
		// The root check runs again on each start, so it reflects the current permission.
		serviceIntent.putExtra("isRoot", isRootRights());
		serviceIntent.putExtra("notifyId",NOTIFY_ID);

		serviceIntent.putExtra("stepwise", stepwise);
		serviceIntent.putExtra("stepsize", stepsize);
		serviceIntent.putExtra("hosting", hosting);
		serviceIntent.putExtra("contype", 1); // local	
		
		startService(serviceIntent);
		
	}
	
	/** Prüft, ob Mock-Locations erlaubt sind */
	private boolean isMocLoc()
	{
		boolean hasPermission = false;
		try {
			// Any nonzero value counts as allowed, and a missing setting is also treated as
			// allowed.
			int oldValue = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);

			if (oldValue == 0) {
				hasPermission = false;
			} else {
				hasPermission = true;
			}

		} catch (SettingNotFoundException e) {
			hasPermission = true;
			e.printStackTrace();
		}
		return hasPermission;
	}

	/** Prüft über einen Schreibzugriff auf die Secure-Settings, ob Root-Rechte vorliegen */
	private boolean isRootRights()
	{
		boolean hasPermission = false;

		try {
			// Writes the unchanged value back; the write throws without permission to change
			// secure settings, and any exception yields false.
			int oldValue = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
			Settings.Secure.putInt(this.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, oldValue);
			hasPermission = true;
		} catch (Exception e) {
			// keine Rootrechte
			hasPermission = false;
			e.printStackTrace();
		}

		return hasPermission;
	}

	
	/** Diese Funktion killt den Service und verschönert den Aufruf*/
	public void killService()
	{
		// stopService finds the service by its class; the extras do not choose which instance
		// stops.
		Intent serviceIntent = new Intent(this, MoveMyGPSService.class);
		serviceIntent.putExtra("MapID", 2);  // dummy Mapid
		serviceIntent.putExtra("isRoot", isRootRights());
		serviceIntent.putExtra("notifyId", NOTIFY_ID);
		stopService(serviceIntent);
		
		// G Speed
		g_speed.setVisibility(View.INVISIBLE);
		g_speed_plus.setVisibility(View.INVISIBLE);
		g_speed_minus.setVisibility(View.INVISIBLE);
		
		nm.cancel(NOTIFY_ID);

	}
	
	/** Setzt die Buttons zurück, versteckt das Fadenkreuz und beendet den Service */
	public void killMe()
	{
		// Both mode buttons go off at once, without waiting for STATUS_FINISH.
		setMapIdConnectionEnabled(false);
		setLocalEnabled(false);	
		
		imageGpsCenter.setVisibility(View.INVISIBLE);	
		killService();
	}
	
	public void decodeName(String locationName)
	{
		Geocoder gc = new Geocoder(me);

		try {
			// At most one result; null, empty and IOException all end in "Not found!".
			List<Address> addresses = gc.getFromLocationName(locationName, 1);

			if (addresses != null && addresses.size() != 0) {
				// Moving the camera triggers the camera listener, so the found place is also sent
				// to the service.
				moveMyCameraTo(addresses.get(0).getLatitude(), addresses.get(0)
						.getLongitude());

				Toast.makeText(me, addresses.get(0).getLocality(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(me, "Not found!", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			Toast.makeText(me, "Not found!", Toast.LENGTH_SHORT).show();
		}
	}

	private void moveMyCameraTo(double latitude, double longitude)
	{
		// Jumps to zoom 15 and then animates zoomTo(15) over 2000 ms.
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15);

		map.moveCamera(update);
		map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
	}
	
	
	public void sendToPlayStore()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.ralrovio.movemygps"));
		startActivity(intent);
	}
	
	public boolean isStepwise()
	{
		return stepwise;
	}
	
	/**
	 * These setters change only the field and write nothing; the next loadPreferences replaces
	 * them with stored values.
	 */
	public void setStepwise(boolean stepwise)
	{
		this.stepwise = stepwise;
	}
	
	public int getStepsize()
	{
		return stepsize;
	}

	public void setStepsize(int stepsize)
	{
		this.stepsize = stepsize;
	}
	
	public double getAltitude()
	{
		return altitude;
	}
	
	public void setAltitude(double altitude)
	{
		this.altitude = altitude;
	}

	public double getAccuracy()
	{
		return accuracy;
	}

	public void setAccuracy(double accuracy)
	{
		this.accuracy = accuracy;
	}
	public boolean isAutoAlt()
	{
		return autoAlt;
	}

	public void setAutoAlt(boolean autoAlt)
	{
		this.autoAlt = autoAlt;
	}

	public int getLastMapId()
	{
		return lastMapId;
	}

	public void setLastMapId(int lastMapId)
	{
		this.lastMapId = lastMapId;
	}
	
	/**
	 * The value the +/- buttons change and setPreferences persists.
	 */
	public int getgSpeed()
	{
		return gSpeed;
	}  

	public void setgSpeed(int gSpeed)
	{
		this.gSpeed = gSpeed;
	}

	public int getUpdateInterval()
	{
		return updateInterval;
	}

	public void setUpdateInterval(int updateInterval)
	{
		// No floor here; the 100 ms minimum applies only when saved through setPreferences.
		this.updateInterval = updateInterval;
	}

}
