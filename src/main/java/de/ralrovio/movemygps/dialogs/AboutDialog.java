/*
 * Shows a title-less about dialog whose version line is built from Constants.appVersion, and
 * closes itself when its OK button is clicked.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.ralrovio.movemygps.Constants;
import de.ralrovio.movemygps.R;

public class AboutDialog extends Dialog implements View.OnClickListener {

	private Button okButton;
	private TextView versionName;

	public AboutDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_about);
		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);
		versionName = (TextView) findViewById(R.id.textView_version_name);
		versionName.setText("Move My GPS. v." + Constants.appVersion);
	}

	@Override
	public void onClick(View view) {
		// The dialog is its own click listener, so the clicked view's id is compared with the OK
		// button's before dismissing.
		if (view.getId() == okButton.getId()) dismiss();
	}

}
