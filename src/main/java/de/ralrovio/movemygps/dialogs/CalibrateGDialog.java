/*
 * Lets the user make the current device tilt the zero point for two accelerometer axes. Each axis
 * uses a 2x21 table, row 0 for facing up and row 1 for facing down, indexed by the rounded reading
 * shifted into 0..20. While the dialog is started, accelerometer events store the latest readings
 * and display translated values. The calibrate button rebuilds both tables around those readings,
 * saves them through PreferenceHelper and calls killMe on the host MainActivity.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.ralrovio.movemygps.MainActivity;
import de.ralrovio.movemygps.PreferenceHelper;
import de.ralrovio.movemygps.R;

public class CalibrateGDialog extends Dialog implements View.OnClickListener, SensorEventListener {

	@SuppressWarnings("unused")
	private final String LOG_TAG = "CalibrateGDialog";

	private PreferenceHelper preferenceHelper;
	private SensorManager sensorManager;
	private Button okButton;
	private Button calibrateButton;
	private TextView lrText;
	private TextView tdText;
	private Context context;

	private int[][] translationMatrixLR;
	private int[][] translationMatrixTD;
	/**
	 * Latest rounded x and y readings, unclamped, used as calibration offsets; actualZZ is 1 when
	 * the rounded z reading is negative, else 0.
	 */
	private int[] actualXY;
	private int actualZZ;

	public CalibrateGDialog(Context context, boolean tryLoadPreference) {
		super(context);
		this.context = context;
		preferenceHelper = new PreferenceHelper(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_calibrate_g);
		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);
		calibrateButton = (Button) findViewById(R.id.button_g_set_to_null);
		calibrateButton.setOnClickListener(this);
		lrText = (TextView) findViewById(R.id.textViewGLR);
		tdText = (TextView) findViewById(R.id.textViewGTD);
		actualXY = new int[2];
		actualXY[0] = 0;
		actualXY[1] = 0;
		translationMatrixLR = new int[2][21];
		translationMatrixTD = new int[2][21];
		// With tryLoadPreference, stored tables are reused, or defaults are built and saved at
		// once; otherwise defaults are built but stay unsaved.
		if (tryLoadPreference) {
			if (preferenceHelper.isTranslationMatrixSeted()) {
				translationMatrixLR = preferenceHelper.readTranslationMatrix(true);
				translationMatrixTD = preferenceHelper.readTranslationMatrix(false);
			} else {
				createTranslationMatrix(translationMatrixLR, 0, 1);
				createTranslationMatrix(translationMatrixTD, 0, 1);
				saveMatrix();
			}
		} else {
			createTranslationMatrix(translationMatrixLR, 0, 1);
			createTranslationMatrix(translationMatrixTD, 0, 1);
		}
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	// Fills both rows with a running value derived from the offset, reversing direction at +/-10
	private void createTranslationMatrix(int[][] translationMatrix, int newOffset, int z) {
		// Default call, offset 0 and z 1: the offset becomes 1, wert starts at -10, row 0 climbs
		// -10..10 and row 1 falls 10..-10, so through translate either side reads column minus 10.
		int direktion = 1;
		boolean vormawech = false;
		boolean restart = false;
		if ((newOffset >= 0) && (z == 0)) {
			if (0 == newOffset) {
				newOffset = newOffset + 1;
			} else if (1 == newOffset) {
				restart = true;
			} else {
				direktion = -1;
			}
		} else if ((newOffset >= 0) && (z == 1)) {
			if (0 == newOffset) {
				newOffset = newOffset + 1;
			} else if (1 == newOffset) {
				vormawech = true;
				direktion = -1;
				newOffset = newOffset + 1;
			} else {
				direktion = -1;
				newOffset = newOffset + 1;
				vormawech = true;
			}
		} else if ((newOffset < 0) && (z == 0)) {
			newOffset = (newOffset * -1) + 1;
		} else if ((newOffset < 0) && (z == 1)) {
			if (-1 == newOffset) {
				restart = true;
				newOffset = newOffset * -1;
			} else {
				direktion = -1;
				newOffset = newOffset * -1;
			}
		}
		int wert = newOffset - 10 - 1;
		if (vormawech) wert = wert * -1;
		// wert runs on across both rows; at +/-10 the direction flips and restart repeats that
		// value once. Offset 3 with z 0 gives -8, -9, -10, -10, -9 ..., which puts 0 at column 13,
		// the column of reading 3.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 21; j++) {
				translationMatrix[i][j] = wert;
				if (restart) {
					restart = false;
				} else {
					wert = wert + direktion;
					if ((wert == 10) || (wert == -10)) {
						direktion = direktion * -1;
						restart = true;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == okButton.getId()) dismiss();
		if (view.getId() == calibrateButton.getId()) {
			// The current raw readings and side become the offsets, so the present tilt then
			// translates to 0.
			createTranslationMatrix(translationMatrixLR, actualXY[0], actualZZ);
			createTranslationMatrix(translationMatrixTD, actualXY[1], actualZZ);
			preferenceHelper.writeTranslationMatrix(translationMatrixLR, true);
			preferenceHelper.writeTranslationMatrix(translationMatrixTD, false);
			((MainActivity) context).killMe();
		}

	}

	public void saveMatrix() {
		preferenceHelper.writeTranslationMatrix(translationMatrixLR, true);
		preferenceHelper.writeTranslationMatrix(translationMatrixTD, false);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			getAccelerometer(event);
		}
	}

	private void getAccelerometer(SensorEvent event) {
		float[] values = event.values;
		// Raw rounded values are kept for calibration; only the display uses the clamped columns.
		int x = Math.round(values[0]);
		int y = Math.round(values[1]);
		int z = Math.round(values[2]);
		actualXY[0] = x;
		actualXY[1] = y;
		actualZZ = 0;
		if (z < 0) actualZZ = 1;
		x = toColumn(x);
		y = toColumn(y);
		lrText.setText(translate(translationMatrixLR, actualZZ, x) + " " + "(" + x + ")");
		// The top-down line shows z in parentheses, unlike the left-right line, which shows its
		// column.
		tdText.setText(translate(translationMatrixTD, actualZZ, y) + " " + "(" + z + ")" + " ");
	}

	public static int toColumn(int value) {
		// Examples: 3 gives 13, -15 gives 0, 12 gives 20.
		return Math.max(0, Math.min(20, value + 10));
	}

	// Row 1 (device facing down) is read mirrored
	public static int translate(int[][] translationMatrix, int z, int x) {
		// Face down, column 13 reads index 7.
		if (z == 0) {
			return translationMatrix[z][x];
		} else {
			return translationMatrix[z][20 - x];
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Updates arrive only between onStart and onStop, so sensor use is tied to the dialog
		// being shown.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		sensorManager.unregisterListener(this);
	}

}
