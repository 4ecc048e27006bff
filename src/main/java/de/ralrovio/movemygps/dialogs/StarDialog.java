/*
 * Offers two choices: not now simply closes, while the give button calls
 * MainActivity.sendToPlayStore before closing.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.ralrovio.movemygps.MainActivity;
import de.ralrovio.movemygps.R;

public class StarDialog extends Dialog implements View.OnClickListener {

	private Button okButton, cancelButton;
	private MainActivity mainActivity;

	public StarDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_star);

		okButton = (Button) findViewById(R.id.button_ok_i_give);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.button_not_now);
		cancelButton.setOnClickListener(this);
		// The cast happens at construction, so a context that is not a MainActivity fails right
		// away rather than on click.
		mainActivity = (MainActivity) context;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == cancelButton.getId()) {
			dismiss();
		}
		if (view.getId() == okButton.getId()) {
			// The store request is made first and the dialog is dismissed after it.
			mainActivity.sendToPlayStore();
			dismiss();
		}
	}
}
