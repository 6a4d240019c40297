package com.dalmevia.dalmevia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import stubs.BookService;

/**
 * The device's part, for the tests and the start: the book service stand-in, one external
 * storage folder, granted permissions, installed reader apps and the user's clicks.
 */
class Device {

	// One folder for every run, since FileProvider keeps its roots in a static
	static final File STORAGE = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();

	/**
	 * Puts Downloads and Documents under the external storage folder, and runs the app's tasks
	 * on the calling thread, their results posted to the main looper.
	 */
	static void prepare() {

		// This must run before any activity is built. Otherwise the app's tasks go to the real
		// executor and the tests would race them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());

	}

	/**
	 * Starts the book service stand-in on a free port over the given folder and points the app
	 * at it.
	 */
	static HttpServer start(Path books) throws IOException {

		HttpServer server = BookService.start(0, books);
		// The app fills %s with the book code. The port comes from the server because port 0
		// picked a free one. The property must be set before Chooser loads the details.
		System.setProperty("dalmevia.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/d/%s/?json");
		prepare();
		return server;

	}

	/**
	 * Writes a book's files into the service's folder, each holding its own name.
	 */
	static void book(Path books, String code, String... files) throws IOException {

		// createDirectories accepts an existing folder, so a test may add files to a code later,
		// as DownloadTest does with later.epub.
		Files.createDirectories(books.resolve(code));
		for (String file : files) {
			// Name-as-content lets tests tell from a saved file which format arrived.
			Files.write(books.resolve(code).resolve(file), file.getBytes());
		}

	}

	static void grantPermissions() {

		// INTERNET is for the submit and WRITE_EXTERNAL_STORAGE is for Download.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	}

	/**
	 * Installs an app with a launcher activity.
	 */
	static void install(String pkg) {

		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		pm.installPackage(info);
		// The launcher filter lets a launch intent resolve for the package. That is what the
		// reader-app deliveries start.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);

	}

	/**
	 * Clicks the visible button that shows the given label; false when there is none.
	 */
	static boolean click(Activity activity, int label) {

		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		// Only the first match is clicked. performClick is false when the view has no click
		// listener.
		return !views.isEmpty() && views.get(0).performClick();

	}
}
