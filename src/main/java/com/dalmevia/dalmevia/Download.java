package com.dalmevia.dalmevia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

/**
 * Downloads the ebook to the given directory and then acts on it according to the action extra.
 */
public class Download extends AppCompatActivity implements AsyncResponse {

	private String url;
	private String path;
	private String fullPath;
	private String action;
	private final static int DOWNLOAD = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		Intent intent = getIntent();
		action = intent.getStringExtra(Chooser.ACTION);
		url = intent.getStringExtra(Chooser.URL);
		path = intent.getStringExtra(Chooser.PATH);

		downloadFile();

	}

	public void downloadFile() {

		findViewById(R.id.finished).setVisibility(View.GONE);
		// Both panels start hidden; retry appears if permissions or the directory block the
		// download.
		findViewById(R.id.progress).setVisibility(View.GONE);

		// Request permissions to download
		if (!Permissions.require(Permissions.INTERNET, this) ||
				!Permissions.require(Permissions.WRITE, this)) {
			findViewById(R.id.retry).setVisibility(View.VISIBLE);
			return;
		}

		// Create the directory if it doesn't exist already
		if (path != "") {
			File dir = new File(path);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					ErrorNotification.notify("Unable to create " + path, this);
					findViewById(R.id.retry).setVisibility(View.VISIBLE);
					return;
				}
			}
		}

		// Show the progress spinner
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.retry).setVisibility(View.GONE);

		// Start download
		new DownloadFileTask(
				this,
				findViewById(R.id.progressBar),
				DOWNLOAD
		).execute(url, path);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Continue attempting to download if the user has given the proper
		// permissions
		if (Permissions.gavePermission(requestCode, grantResults, this)) {
			downloadFile();
		}
	}

	public void tryAgain(View view) {

		downloadFile();

	}

	@Override
	public void processFinish(int identifier, String errors, String output) {

		// output is the saved file path, or null if the name could not be read from the response
		// headers.
		fullPath = output;

		// Hide the progress bar
		findViewById(R.id.progress).setVisibility(View.GONE);

		// Handle errors
		if (errors != null) {
			ErrorNotification.notify(errors, this);
			findViewById(R.id.retry).setVisibility(View.VISIBLE);
			return;
		}

		// Reached only without errors, so fullPath is set.
		File file = new File(fullPath);

		TextView result = findViewById(R.id.result);
		Button launch = findViewById(R.id.launch);
		Button alternate = findViewById(R.id.alternate);
		alternate.setVisibility(View.GONE);

		// Prepare variables for specific actions
		switch (action) {

			// Download the Kindle book and send it to the Kindle app
			case Chooser.KINDLE_APP:

				launch.setText(R.string.inputLabelLaunchKindle);
				result.setText(getString(R.string.helpKindleApp).replace("{documents}", Environment.DIRECTORY_DOCUMENTS));

				break;

			// Open the download screen in the file manager
			case Chooser.DOWNLOAD:

				result.setText(getString(R.string.helpDownload).replace("{downloads}", Environment.DIRECTORY_DOWNLOADS));
				launch.setText(R.string.inputLabelOpenFolder);

				break;

			// Open the Kobo book with the Kobo app
			case Chooser.KOBO_APP:

				result.setText(getString(R.string.helpKoboApp).replace("{file_name}", file.getName()));
				launch.setText(R.string.inputLabelLaunchKobo);

				break;

			// Open the Nook book with the Nook app
			case Chooser.NOOK_APP:

				result.setText(getString(R.string.helpNookApp).replace("{file_name}", file.getName()));
				launch.setText(R.string.inputLabelLaunchNook);

				break;

			// Open the book with any app that supports the format
			case Chooser.OPEN:

				result.setText(R.string.helpOpen);
				launch.setText(R.string.inputLabelOpenBook);

				// Launch right away
				launch();

				break;

			// Send it to the Amazon Cloud and afterward to the Kindle app
			case Chooser.AMAZON_SERVERS:

				launch.setText(R.string.inputLabelLaunchKindle);
				result.setText(R.string.helpAmazonServers);

				// Send to Kindle so it's in the Cloud.
				sendToAmazonServers();

				break;
			default:
				ErrorNotification.notify(getString(R.string.errorNotSupported), this);
				findViewById(R.id.retry).setVisibility(View.VISIBLE);
				return;
		}

		// Show everything
		findViewById(R.id.finished).setVisibility(View.VISIBLE);

	}

	public void launchApp(View view) {

		launch();

	}

	/**
	 * Kindle and Kobo apps are only started; Nook and open pass the file through a content URI.
	 */
	private void launch() {

		Intent intent = null;

		switch (action) {

			// The Kindle app is only launched, it is not given the file
			case Chooser.KINDLE_APP:
			case Chooser.AMAZON_SERVERS:

				intent = getPackageManager().getLaunchIntentForPackage("com.amazon.kindle");
				if (intent == null) {
					ErrorNotification.notify(getString(R.string.errorKindleAppNotInstalled), this);
				}
				break;

			// Launches the Kobo app
			case Chooser.KOBO_APP:

				intent = getPackageManager().getLaunchIntentForPackage("com.kobobooks.android");
				if (intent == null) {
					ErrorNotification.notify(getString(R.string.errorKoboAppNotInstalled), this);
				}
				break;

			// Opens the Nook book with the Nook app
			case Chooser.NOOK_APP:

				openBook("bn.ereader", null);
				break;

			// Opens the book with any app that supports the file format
			case Chooser.OPEN:

				openBook(null, null);
				break;

			// Or just show us in the folder
			case Chooser.DOWNLOAD:

				intent = new Intent(Intent.ACTION_VIEW);
				// Shows the save directory rather than the file itself.
				intent.setDataAndType(Uri.parse(path), "vnd.android.document/root");
				break;
			default:

				ErrorNotification.notify(getString(R.string.errorNotSupported), this);
				break;
		}

		if (intent != null) {
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				ErrorNotification.notify(getString(R.string.errorLaunchIntent), this);
			}
		}

	}

	private void openBook(String pkg, String contentType) {

		// Prepare file
		File file = new File(fullPath);

		// Fail if the book doesn't exist
		if (!file.exists()) {
			ErrorNotification.notify(getString(R.string.errorBookDeleted), this);
			return;
		}

		// Construct intent
		Uri bookUri = FileProvider.getUriForFile(getApplicationContext(), "com.dalmevia.dalmevia.fileProvider", file);
		if (contentType == null) {
			// The MIME type is guessed from the file extension, falling back to any type.
			contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(bookUri.toString()));
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(bookUri, contentType != null ? contentType : "*/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (pkg != null) intent.setPackage(pkg);

		// start activity
		Intent chooser = Intent.createChooser(intent, getString(R.string.inputLabelChooseApp));
		if (chooser != null) {
			startActivity(chooser);
		}

	}

	private void sendToAmazonServers() {

		// Prepare file
		File file = new File(fullPath);

		// Construct intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage("com.amazon.kindle");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		Uri bookUri = FileProvider.getUriForFile(getApplicationContext(), "com.dalmevia.dalmevia.fileProvider", file);
		intent.setDataAndType(bookUri, "application/vnd.amazon.ebook");
		intent.putExtra(Intent.EXTRA_STREAM, bookUri);

		// start activity
		startActivity(Intent.createChooser(intent, getString(R.string.inputLabelChooseApp)));

	}

}
