/*
 * Shows a title-less info dialog whose message is supplied afterwards through setText and which
 * closes on its OK button.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.ralrovio.movemygps.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {

	private Button okButton;
	private TextView textView;

	public UpdateDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_update);
		okButton = (Button) findViewById(R.id.button_update_ok);
		okButton.setOnClickListener(this);
		textView = (TextView) findViewById(R.id.textView_info_update);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == okButton.getId()) dismiss();
	}

	public void setText(String text) {
		// textView is looked up in the constructor, so this can be called any time after
		// construction, before or after show.
		this.textView.setText(text);
	}

}
