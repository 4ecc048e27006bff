/*
 * Builds the warning from its layout in the constructor; its one button opens the developer
 * settings and then closes the dialog.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.ralrovio.movemygps.R;

/**
 * Warns that mock locations are off; its button opens the developer settings where they are switched on.
 */
public class MocLocDialog extends Dialog implements View.OnClickListener {

	private Button ok;
	private Context context;

	public MocLocDialog(Context context) {
		super(context);
		// Asked for before setContentView, because Android accepts window features only before the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		setContentView(R.layout.dialog_mocloc);
		ok = (Button) findViewById(R.id.button_ok);
		ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View eingang) {
		if (eingang.getId() == ok.getId()) {
			// A failed start is ignored, as in WLANLocDialog.
			try {
				this.context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
			} catch (Exception e) {
			}
			// Closes whether or not the settings screen opened.
			dismiss();
		}
	}
}
