/*
 * Tests the Download screen for each delivery. For every delivery it opens Chooser for GOODBOOK,
 * clicks that delivery's button, and builds Download from the intent Chooser started. Tasks run on
 * the calling thread, so the file is saved by the time setup returns. Files land under
 * Device.STORAGE, one folder shared by every run, so it is emptied before each test. Shared files
 * are checked through their FileProvider content URIs, and launches through the intents recorded
 * by Robolectric.
 */
package com.dalmevia.dalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * This is the FileProvider authority prefix. The saved files' URIs add the provider's
	 * "downloads" path and the file name.
	 */
	private static final String CONTENT = "content://com.dalmevia.dalmevia.fileProvider/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private Path books;

	@Before
	public void startService() throws Exception {

		// Device.STORAGE stays the same across runs, so files left by earlier tests are removed.
		// Sorting in reverse order deletes each child before its folder, because File.delete fails
		// on a non-empty folder.
		if (Device.STORAGE.exists()) {
			Files.walk(Device.STORAGE.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		books = folder.getRoot().toPath();
		server = Device.start(books);
		Device.book(books, "GOODBOOK", "book.epub", "book.mobi");
		// Internet and write access are granted up front, so Download does not stop to ask. The
		// permission test takes write access back.
		Device.grantPermissions();

	}

	@After
	public void stopService() {

		server.stop(0);

	}

	// Opens Chooser for the book, clicks the delivery and starts the Download it asks for
	private Download deliver(int label) {

		Chooser chooser = Robolectric.buildActivity(Chooser.class, new Intent().putExtra(CodeInput.CODE, "GOODBOOK")).setup().get();
		Device.click(chooser, label);
		// The intent Chooser started carries the URL, PATH and ACTION extras that Download reads.
		return Robolectric.buildActivity(Download.class, shadowOf(chooser).getNextStartedActivity()).setup().get();

	}

	private static String saved(String path) throws Exception {

		// Device.book writes each file's name as its content, so reading back "book.epub" proves
		// the right file was saved.
		return new String(Files.readAllBytes(new File(Device.STORAGE, path).toPath()));

	}

	private static String result(Download download) {

		return ((TextView) download.findViewById(R.id.result)).getText().toString();

	}

	private static Intent launch(Download download) {

		// This presses the button that opens the result, and returns the activity it started.
		download.findViewById(R.id.launch).performClick();
		return shadowOf(download).getNextStartedActivity();

	}

	@Test
	public void downloadSavesIntoDownloadsAndOpensTheFolder() throws Exception {

		Download download = deliver(R.string.inputLabelDownload);
		// Device.prepare points the public folders at STORAGE, so Downloads is STORAGE/Download.
		assertEquals("book.epub", saved("Download/book.epub"));
		// The help text has its {downloads} placeholder replaced by the folder name.
		assertEquals(download.getString(R.string.helpDownload).replace("{downloads}", "Download"), result(download));
		Intent folder = launch(download);
		assertEquals(Intent.ACTION_VIEW, folder.getAction());
		// The folder is opened with a VIEW intent whose data is the plain folder path.
		assertEquals(new File(Device.STORAGE, "Download").getPath(), folder.getData().toString());

		// On an Amazon device the same Download delivery saves the mobi instead of the epub.
		ShadowBuild.setManufacturer("Amazon");
		deliver(R.string.inputLabelDownload);
		assertEquals("book.mobi", saved("Download/book.mobi"));

	}

	@Test
	public void openWithOffersTheFileToAnyAppAtOnce() throws Exception {

		Download download = deliver(R.string.inputLabelOpenWith);
		// The started activity wraps the VIEW intent in EXTRA_INTENT. The file is passed as a
		// content URI, not as a path.
		Intent view = shadowOf(download).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(CONTENT + "downloads/book.epub", view.getData().toString());
		assertEquals("book.epub", saved("Download/book.epub"));

	}

	@Test
	public void kindleAppGetsTheMobiInDocuments() throws Exception {

		Device.install("com.amazon.kindle");
		Download download = deliver(R.string.inputLabelSendToKindleApp);
		// The Kindle app gets the mobi, saved in Documents rather than Downloads.
		assertEquals("book.mobi", saved("Documents/book.mobi"));
		assertEquals(download.getString(R.string.helpKindleApp).replace("{documents}", "Documents"), result(download));
		// Launching opens the Kindle app by its package name.
		assertEquals("com.amazon.kindle", launch(download).getPackage());

	}

	@Test
	public void koboAppIsLaunchedForTheEpub() throws Exception {

		Device.install("com.kobobooks.android");
		Download download = deliver(R.string.inputLabelSendToKoboApp);
		assertEquals("book.epub", saved("Download/book.epub"));
		// The Kobo help text names the saved file in place of {file_name}.
		assertEquals(download.getString(R.string.helpKoboApp).replace("{file_name}", "book.epub"), result(download));
		assertEquals("com.kobobooks.android", launch(download).getPackage());

	}

	@Test
	public void nookAppOpensTheEpub() throws Exception {

		Device.install("bn.ereader");
		Download download = deliver(R.string.inputLabelSendToNookApp);
		assertEquals(download.getString(R.string.helpNookApp).replace("{file_name}", "book.epub"), result(download));
		// The launch wraps a VIEW intent aimed at the Nook package, with the epub's content URI.
		Intent view = launch(download).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("bn.ereader", view.getPackage());
		assertEquals(CONTENT + "downloads/book.epub", view.getData().toString());

	}

	@Test
	public void amazonServersGetTheEpubSharedWithTheKindleApp() throws Exception {

		Device.install("com.amazon.kindle");
		Download download = deliver(R.string.inputLabelSendToAmazonServers);
		// A SEND intent aimed at the Kindle package carries the epub as EXTRA_STREAM, wrapped in
		// EXTRA_INTENT.
		Intent send = shadowOf(download).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.amazon.kindle", send.getPackage());
		assertEquals(CONTENT + "downloads/book.epub", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("book.epub", saved("Download/book.epub"));

	}

	@Test
	public void writePermissionIsAskedForAndTheDownloadRetriedWhenGranted() throws Exception {

		// With write access denied, Download asks for WRITE_EXTERNAL_STORAGE and shows the retry
		// button instead of saving.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Download download = deliver(R.string.inputLabelDownload);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(download).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(View.VISIBLE, download.findViewById(R.id.retry).getVisibility());

		// Permissions.WRITE is the request code. A denial shows the explanation, and no file is
		// written.
		download.onRequestPermissionsResult(Permissions.WRITE, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(download.getString(R.string.errorWritePermissionExplanation), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Device.STORAGE, "Download/book.epub").exists());

		// The grant is recorded in the app before the result arrives, so the app's permission
		// state matches what the result reports.
		Device.grantPermissions();
		download.onRequestPermissionsResult(Permissions.WRITE, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("book.epub", saved("Download/book.epub"));

	}

	@Test
	public void badLinksAndFoldersAreReportedAndRetried() throws Exception {

		// The intent is built by hand, so the download can point at a file the book does not have
		// yet and at a folder under a regular file.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Download.class)
				.putExtra(Chooser.URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/files/GOODBOOK/later.epub")
				.putExtra(Chooser.PATH, folder.newFile("plain").getPath() + "/books")
				.putExtra(Chooser.ACTION, Chooser.DOWNLOAD);
		Download download = Robolectric.buildActivity(Download.class, intent).setup().get();
		// "plain" is a file, so the folder under it cannot be created. The message gives the full
		// path.
		assertEquals("Unable to create " + folder.getRoot() + "/plain/books", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, download.findViewById(R.id.retry).getVisibility());

		// With a valid folder the request now reaches the service, which answers 404 for
		// later.epub. Download shows its unexpected-response message.
		intent.putExtra(Chooser.PATH, Device.STORAGE.getPath());
		download = Robolectric.buildActivity(Download.class, intent).setup().get();
		assertEquals("The server returned an unexpected response.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, download.findViewById(R.id.retry).getVisibility());

		// Once the file exists, Try again saves it directly under STORAGE, the PATH given, and the
		// retry button is hidden.
		Device.book(books, "GOODBOOK", "later.epub");
		Device.click(download, R.string.inputLabelTryAgain);
		assertEquals("later.epub", saved("later.epub"));
		assertEquals(View.GONE, download.findViewById(R.id.retry).getVisibility());

	}
}
