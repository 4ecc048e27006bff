/*
 * Edits the host MainActivity's movement settings. Fields are prefilled from its getters, two
 * checkboxes enable or disable dependent fields, and OK parses every field and passes the result
 * to setPreferences in one call. A second button opens the accelerometer calibration dialog over
 * this one.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.ralrovio.movemygps.MainActivity;
import de.ralrovio.movemygps.R;

public class SettingsDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private Button okButton;
	private Button calibrateGButton;
	private CheckBox checkBox;
	private CheckBox checkBoxAutoAlt;
	private TextView textViewSize;
	private TextView textViewHigh;
	private TextView textViewAccuracy;
	private TextView textViewUpdateInterval;

	public SettingsDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		setContentView(R.layout.dialog_settings);
		okButton = (Button) findViewById(R.id.button_settings_ok);
		okButton.setOnClickListener(this);
		calibrateGButton = (Button) findViewById(R.id.button_calibrate_g);
		calibrateGButton.setOnClickListener(this);
		checkBox = (CheckBox) findViewById(R.id.checkBox_stepwise);
		checkBoxAutoAlt = (CheckBox) findViewById(R.id.checkBox_auto_alt);
		textViewSize = (TextView) findViewById(R.id.editText_step_size);
		textViewHigh = (TextView) findViewById(R.id.editText_altitude);
		textViewAccuracy = (TextView) findViewById(R.id.editText_accuracy);
		textViewUpdateInterval = (TextView) findViewById(R.id.editText_updateinterval);

		// Each getter result is shown through string concatenation, so every field starts filled.
		checkBox.setChecked(((MainActivity) context).isStepwise());
		checkBoxAutoAlt.setChecked(((MainActivity) context).isAutoAlt());
		textViewSize.setText(((MainActivity) context).getStepsize() + "");
		textViewHigh.setText(((MainActivity) context).getAltitude() + "");
		textViewAccuracy.setText(((MainActivity) context).getAccuracy() + "");
		textViewUpdateInterval.setText(((MainActivity) context).getUpdateInterval() + "");

		// Step size is editable only in stepwise mode, and altitude only when automatic altitude
		// is off; the two checkbox listeners below reapply the same rules on each click.
		if (checkBox.isChecked()) {
			textViewSize.setEnabled(true);
		} else {
			textViewSize.setEnabled(false);
		}
		if (checkBoxAutoAlt.isChecked()) {
			textViewHigh.setEnabled(false);
		} else {
			textViewHigh.setEnabled(true);
		}

		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkBox.isChecked()) {
					textViewSize.setEnabled(true);
				} else {
					textViewSize.setEnabled(false);
				}
			}
		});

		checkBoxAutoAlt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View eingang) {
				if (checkBoxAutoAlt.isChecked()) {
					textViewHigh.setEnabled(false);
				} else {
					textViewHigh.setEnabled(true);
				}

			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == okButton.getId()) {
			// Defaults used when a field fails to parse, e.g. empty or non-numeric text: step 1,
			// interval 200, altitude 0, accuracy 0.001.
			int size = 1;
			int updateInterval = 200;
			float altitude = 0;
			float accuracy = 0.001f;
			boolean autoAlt = checkBoxAutoAlt.isChecked();
			// Parse errors are swallowed per field, so one bad field keeps its default without
			// affecting the others; disabled fields are still parsed and passed on.
			try {
				size = Integer.parseInt(textViewSize.getText().toString());
			} catch (Exception e) {
			}
			try {
				altitude = Float.parseFloat(textViewHigh.getText().toString());
			} catch (Exception e) {
			}
			try {
				accuracy = Float.parseFloat(textViewAccuracy.getText().toString());
			} catch (Exception e) {
			}
			try {
				updateInterval = Integer.parseInt(textViewUpdateInterval.getText().toString());
			} catch (Exception e) {
			}

			((MainActivity) context).setPreferences(checkBox.isChecked(), size, altitude, accuracy,
					null, autoAlt, 0, updateInterval);
			dismiss();
		}
		if (view.getId() == calibrateGButton.getId()) {
			// The calibration dialog loads stored tables or saves defaults, and it opens while
			// this dialog stays open, since this branch does not dismiss.
			CalibrateGDialog calibrateGDialog = new CalibrateGDialog(context, true);
			calibrateGDialog.show();
		}
	}

}
