/*
 * Asks for a map id and a hosting choice, then hands both to MainActivity.startServiceWithId and
 * closes.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.ralrovio.movemygps.MainActivity;
import de.ralrovio.movemygps.R;

public class ConnectionDialog extends Dialog implements View.OnClickListener {

	private Button connect;
	private EditText mapId;
	private RadioGroup hostingGroup;

	private RadioButton hostingButton;

	private Context context;

	public ConnectionDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		setContentView(R.layout.dialog_connection);
		connect = (Button) findViewById(R.id.button_connect);
		connect.setOnClickListener(this);
		mapId = (EditText) findViewById(R.id.editText_map_id);
		// The last map id is turned into text, and the value 0 leaves the field empty instead of
		// prefilling it.
		String lastMapId = ((MainActivity) context).getLastMapId() + "";
		if (!lastMapId.equals("0")) {
			mapId.setText(lastMapId);
		}
		hostingGroup = (RadioGroup) findViewById(R.id.radioGroup_hosting);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == connect.getId()) {
			int selectedHostingId = hostingGroup.getCheckedRadioButtonId();
			// The hosting value passed on is the label text of the checked radio button, not its
			// id.
			hostingButton = (RadioButton) findViewById(selectedHostingId);
			((MainActivity) context).startServiceWithId(mapId.getText().toString(), hostingButton.getText()
					.toString());
			dismiss();
		}

	}

	/**
	 * However the dialog is closed, stopping it also closes the host activity's options menu.
	 */
	@Override
	public void onStop() {
		((MainActivity) context).closeOptionsMenu();
	}

}
