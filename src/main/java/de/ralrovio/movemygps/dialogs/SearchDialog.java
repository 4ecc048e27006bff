/*
 * Collects a search text and passes it to MainActivity.decodeName when OK is clicked, then closes.
 */
package de.ralrovio.movemygps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import de.ralrovio.movemygps.MainActivity;
import de.ralrovio.movemygps.R;

public class SearchDialog extends Dialog implements View.OnClickListener {

	private Button okButton;
	private EditText textSearch;
	private MainActivity mainActivity;

	public SearchDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_search);
		okButton = (Button) findViewById(R.id.button_ok_search);
		okButton.setOnClickListener(this);
		textSearch = (EditText) findViewById(R.id.editText_search);
		// The context must be the MainActivity; the cast fails with ClassCastException otherwise.
		mainActivity = (MainActivity) context;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == okButton.getId()) {
			// The text is passed exactly as typed, including empty input; any handling of it is
			// left to decodeName.
			mainActivity.decodeName(this.textSearch.getText().toString());
			dismiss();
		}
	}

}
