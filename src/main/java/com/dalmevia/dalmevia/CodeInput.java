/*
 * Reads a book code from a text field, rejects it unless it has at least eight characters, and
 * opens Chooser for a result with the code as an extra. If Chooser comes back cancelled with an
 * error extra, that message is shown here.
 */
package com.dalmevia.dalmevia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class CodeInput extends AppCompatActivity {

	private final static int CHOOSER = 1;

	/**
	 * Extra keys shared with Chooser, which reads CODE and returns failures under ERROR.
	 */
	static final String ERROR = "error";
	static final String CODE = "code";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_input);

	}

	public void submit(View view) {

		String code = validateCode();
		if (code != null) {
			// Switch to the next activity
			switchToChooser(code);
		}

	}

	public String validateCode() {

		// Retrieve the input
		EditText bookCode = findViewById(R.id.code);
		// Length is checked untrimmed, so spaces count: empty gives errorEnterCode, "abc" (3)
		// gives errorEnterValidCode, and "abcd1234" (8) is returned.
		String value = bookCode.getText().toString();

		// Handle no or invalid code
		if (value.length() <= 0)
			ErrorNotification.notify(getString(R.string.errorEnterCode), this);
		else if (value.length() < 8)
			ErrorNotification.notify(
					getString(R.string.errorEnterValidCode),
					this
			);
		else return value;

		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Continue if the user has given the proper permissions
		if (Permissions.gavePermission(requestCode, grantResults, this)) {
			String code = validateCode();
			if (code != null) {
				// Switch to the next activity
				switchToChooser(code);
			}
		}
	}

	/**
	 * Only cancellations carrying data are reported; a plain back press cancels with null data and
	 * shows nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {

		// Handle errors and cancellation
		if (resultCode == RESULT_CANCELED && data != null)
			ErrorNotification.notify(data.getStringExtra(ERROR), this);

	}

	private void switchToChooser(String code) {

		// Switch to the chooser
		Intent intent = new Intent(this, Chooser.class);
		intent.putExtra(CODE, code);
		startActivityForResult(intent, CHOOSER);

	}
}
