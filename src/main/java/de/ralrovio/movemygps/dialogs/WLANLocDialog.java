/*
 * Shows a notice whose OK button calls killMe on the host MainActivity and then dismisses; when
 * the dialog stops, the system location source settings screen is opened.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.ralrovio.movemygps.MainActivity;
import de.ralrovio.movemygps.R;

public class WLANLocDialog extends Dialog implements View.OnClickListener {

	private Button ok;
	private Context context;

	public WLANLocDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		setContentView(R.layout.dialog_wlan);
		ok = (Button) findViewById(R.id.button_ok);
		ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View eingang) {
		if (eingang.getId() == ok.getId()) {
			((MainActivity) context).killMe();
			dismiss();
		}
	}

	@Override
	public void onStop() {
		try {
			// Any failure to start the settings screen, such as no activity handling the action,
			// is ignored.
			this.context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} catch (Exception e) {
		}
	}
}
