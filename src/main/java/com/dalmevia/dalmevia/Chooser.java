package com.dalmevia.dalmevia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches book details for a code, then offers ways to deliver the ebook; the result to CodeInput
 * carries an "error" extra on failure.
 */
public class Chooser extends AppCompatActivity implements AsyncResponse {

	private String code;
	private static final int REQUEST_DETAILS = 1;
	private static final int REQUEST_COVER = 2;
	private static final String EPUB = "epub";
	private static final String MOBI = "mobi";
	private static final String COVER = "cover";
	private static final String ERROR = "error";
	static final String URL = "url";
	static final String ACTION = "type";
	static final String KINDLE_APP = "kindle";
	static final String KOBO_APP = "kobo";
	static final String NOOK_APP = "nook";
	static final String AMAZON_SERVERS = "amazon";
	static final String DOWNLOAD = "download";
	static final String OPEN = "open";
	static final String PATH = "path";

	private JSONObject data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chooser);

		// Null if launched without the extra; the task then formats "null" into its URL.
		code = getIntent().getStringExtra(CodeInput.CODE);

		// Runs before hideButtons, which is fine since visibility changes do not depend on the
		// download.
		retrieveBookDetails();
		hideButtons();

	}

	private void hideButtons() {

		// Hide buttons for unsupported services
		if (!isInstalled("com.amazon.kindle")) {
			findViewById(R.id.kindleAppButton).setVisibility(View.GONE);
			findViewById(R.id.amazonServersButton).setVisibility(View.GONE);
		} else if (Miscellaneous.onKindle()) {
			findViewById(R.id.amazonServersButton).setVisibility(View.GONE);
		}
		if (!isInstalled("com.kobobooks.android")) {
			findViewById(R.id.koboAppButton).setVisibility(View.GONE);
		}
		if (!isInstalled("bn.ereader")) {
			findViewById(R.id.nookAppButton).setVisibility(View.GONE);
		}

	}

	public void retrieveBookDetails() {

		// Display progress spinner
		findViewById(R.id.finished).setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);

		// Initialize download task
		new DownloadJsonTask(this, REQUEST_DETAILS).execute(code);

	}

	/**
	 * Only called after data has been parsed without an "error" key, so data is non-null here.
	 */
	public void downloadCover() {

		try {
			// The cover task reports back with REQUEST_COVER, which processFinish ignores, so
			// cover failures are silent.
			new DownloadCoverTask(this, findViewById(R.id.cover),
					REQUEST_COVER).execute(data.getString(COVER));
		} catch (JSONException e) {
			// Ignore missing or invalid cover URL.
		}

	}

	public void sendToAmazonServers(View view) {

		if (!isInstalled("com.amazon.kindle")) {
			ErrorNotification.notify(
					getString(R.string.errorSendToKindleAppNotInstalled), this);
		} else {
			// Sends the EPUB even though the Kindle app route uses MOBI.
			startDownload(AMAZON_SERVERS, EPUB, null, null);
		}

	}

	public void sendToKindleApp(View view) {

		if (!isInstalled("com.amazon.kindle")) {
			ErrorNotification.notify(
					getString(R.string.errorKindleAppNotInstalled), this);
		} else {
			startDownload(
					KINDLE_APP,
					MOBI,
					null,
					Environment.DIRECTORY_DOCUMENTS
			);
		}

	}

	public void sendToKoboApp(View view) {

		if (!isInstalled("com.kobobooks.android")) {
			ErrorNotification.notify(
					getString(R.string.errorKoboAppNotInstalled), this);
		} else {
			startDownload(
					KOBO_APP,
					EPUB,
					null,
					null
			);
		}

	}

	public void sendToNookApp(View view) {

		if (!isInstalled("bn.ereader")) {
			ErrorNotification.notify(
					getString(R.string.errorNookAppNotInstalled), this);
		} else {
			startDownload(
					NOOK_APP,
					EPUB,
					null,
					null
			);
		}

	}

	/**
	 * Kindle devices get MOBI, everything else EPUB.
	 */
	public void straightDownload(View view) {

		startDownload(
				DOWNLOAD,
				(Miscellaneous.onKindle() ? MOBI : EPUB),
				null,
				null
		);

	}

	public void openWith(View view) {

		startDownload(
				OPEN,
				(Miscellaneous.onKindle() ? MOBI : EPUB),
				null,
				null
		);

	}

	/**
	 * Launches the Download activity to save a file to the given location.
	 *
	 * @param action What to do with the file afterward.
	 * @param type   The file type to download.
	 * @param path   Where to save the file. This may be null, in which case
	 *               the public external directory given by dir is used.
	 * @param dir    The public external directory type, or null for downloads.
	 */
	private void startDownload(String action, String type, String path, String dir) {

		// Set a default path if necessary
		if (path == null && dir == null) {
			// Both null means the public Downloads directory; a non-null path always wins over
			// dir.
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		} else if (path == null) {
			path = Environment.getExternalStoragePublicDirectory(dir).toString();
		}

		try {

			// Start a download activity
			Intent intent = new Intent(this, Download.class);
			// Throws if the details lack the chosen format key, shown as "no ebook".
			intent.putExtra(URL, data.getString(type));
			intent.putExtra(PATH, path);
			intent.putExtra(ACTION, action);
			startActivity(intent);

		} catch (JSONException e) {
			ErrorNotification.notify(getString(R.string.errorNoEbook), this);
		}

	}

	/**
	 * Check if a package is installed
	 *
	 * @param pkg The package to check.
	 * @return Whether the package is installed or not.
	 */
	private boolean isInstalled(String pkg) {

		PackageManager pm = this.getPackageManager();
		try {
			pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

	/**
	 * Only REQUEST_DETAILS is handled; callbacks with any other identifier, such as the cover
	 * task's, are dropped.
	 */
	@Override
	public void processFinish(int identifier, String errors, String output) {

		// Handle JSON download
		if (identifier == REQUEST_DETAILS) {

			// Do something with the data
			if (errors == null && output == null) {
				// Both null should not happen from DownloadJsonTask, but is treated as unexpected.
				errors = getString(R.string.errorUnexpected);
			} else if (errors == null) {

				// Try to parse the JSON returned from the server
				try {

					data = new JSONObject(output);

					// Handle errors returned through the API
					if (data.has(ERROR)) {
						errors = data.getString(ERROR);
					} else {
						// The server's links arrive with HTML-escaped ampersands; both epub and
						// mobi must be present or parsing fails as unexpected.
						data.put(EPUB, data.getString(EPUB).replace("&amp;", "&"));
						data.put(MOBI, data.getString(MOBI).replace("&amp;", "&"));
					}

				} catch (JSONException e) {
					errors = getString(R.string.errorUnexpected);
				}

			}

			// Handle errors
			if (errors != null) {
				// Any error closes this screen and hands the message back to CodeInput through the
				// "error" extra.
				Intent intent = new Intent();
				intent.putExtra(CodeInput.ERROR, errors);
				setResult(RESULT_CANCELED, intent);
				finish();
			} else {
				findViewById(R.id.progress).setVisibility(View.GONE);
				findViewById(R.id.finished).setVisibility(View.VISIBLE);
				downloadCover();
			}

		}

	}
}
