/*
 * Runs the app from launcher to delivery in one Robolectric test, and prints every screen along
 * the way. It reads the code, delivery, installed apps and manufacturer from system properties. It
 * types the code into CodeInput and hands each started intent on to the next activity, stopping
 * once nothing more is started. Download's permission requests are granted as a user would. The
 * saved file and the chain of started intents are printed at the end.
 */
package com.dalmevia.dalmevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part, not a test: runs the app in Robolectric as a device and its user would, and
 * prints each screen. Picked with -Dtest=Host and set with -Dcode, -Ddelivery (download, open,
 * kindle, kobo, nook or amazon), -Dinstalled (kindle, kobo, nook), -Dmanufacturer and -Dstorage.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	/**
	 * DELIVERIES and BUTTONS are parallel lists. The index of the -Ddelivery value picks the label
	 * to click: for example, Chooser.KOBO_APP at index 3 picks inputLabelSendToKoboApp.
	 */
	private static final List<String> DELIVERIES = Arrays.asList(Chooser.DOWNLOAD, Chooser.OPEN,
			Chooser.KINDLE_APP, Chooser.KOBO_APP, Chooser.NOOK_APP, Chooser.AMAZON_SERVERS);
	private static final int[] BUTTONS = {R.string.inputLabelDownload, R.string.inputLabelOpenWith, R.string.inputLabelSendToKindleApp,
			R.string.inputLabelSendToKoboApp, R.string.inputLabelSendToNookApp, R.string.inputLabelSendToAmazonServers};
	/**
	 * APPS and PACKAGES are parallel lists, mapping each -Dinstalled name to the package
	 * Device.install registers.
	 */
	private static final List<String> APPS = Arrays.asList(Chooser.KINDLE_APP, Chooser.KOBO_APP, Chooser.NOOK_APP);
	private static final String[] PACKAGES = {"com.amazon.kindle", "com.kobobooks.android", "bn.ereader"};
	/**
	 * This counts the toasts already printed, so each show call prints only the new ones.
	 */
	private int toasts;

	@Test
	public void run() {

		Device.prepare();
		// An unset property splits into one empty name, and that name, like any unknown name,
		// matches no app and is skipped.
		for (String app : System.getProperty("installed", "").split(",")) {
			if (APPS.contains(app)) Device.install(PACKAGES[APPS.indexOf(app)]);
		}
		ShadowBuild.setManufacturer(System.getProperty("manufacturer", "unknown"));

		// The launcher starts CodeInput; the user types the code and submits it
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CodeInput input = Robolectric.buildActivity(CodeInput.class, launcher).setup().get();
		((EditText) input.findViewById(R.id.code)).setText(System.getProperty("code", ""));
		Device.click(input, R.string.inputLabelSubmit);
		show(input);
		Intent started = shadowOf(input).getNextStartedActivity();
		// Nothing is started when CodeInput rejects the code; its toast has already been printed
		// by show.
		if (started == null) return;

		Chooser chooser = Robolectric.buildActivity(Chooser.class, started).setup().get();
		// Chooser finishes during setup when the service reports an error. Its result is handed
		// back to CodeInput, so CodeInput shows the toast a user would see.
		if (chooser.isFinishing()) {
			shadowOf(input).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
			show(input);
			return;
		}
		// click returns false when the delivery's button is hidden on this screen.
		if (!Device.click(chooser, BUTTONS[DELIVERIES.indexOf(System.getProperty("delivery", "download"))])) {
			System.out.println("No button on this screen for the delivery " + System.getProperty("delivery"));
		}
		show(chooser);
		Intent intent = shadowOf(chooser).getNextStartedActivity();
		if (intent == null) return;

		// The user grants each permission that Download asks for, and the system hands it back
		Download download = Robolectric.buildActivity(Download.class, intent).setup().get();
		Intent asked;
		// Peeking leaves any ordinary intent in place for the launch check below. Each permission
		// request is taken off the queue and granted in the app, then answered with a single
		// GRANTED result. The main looper is then idled, so the retried work runs before the next
		// check.
		while ((asked = shadowOf(download).peekNextStartedActivity()) != null
				&& PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
			shadowOf(download).getNextStartedActivity();
			String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
			shadowOf(download).receiveResult(asked, Activity.RESULT_OK, new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Some deliveries start an activity by themselves; the others wait for the launch button,
		// which is pressed only if it is shown.
		Intent launched = shadowOf(download).getNextStartedActivity();
		if (launched == null && download.findViewById(R.id.launch).isShown()) {
			download.findViewById(R.id.launch).performClick();
			launched = shadowOf(download).getNextStartedActivity();
		}
		show(download);

		// The private fullPath field is read by reflection; it is null when nothing was saved.
		String saved = ReflectionHelpers.getField(download, "fullPath");
		if (saved != null) System.out.println("Saved: " + saved + " (" + new File(saved).length() + " bytes)");
		// This follows the EXTRA_INTENT chain, so both a chooser wrapper and the intent inside it
		// are printed.
		for (; launched != null; launched = launched.getParcelableExtra(Intent.EXTRA_INTENT)) {
			System.out.println("Started: " + launched.getAction() + " package=" + launched.getPackage() + " data=" + launched.getData());
		}

	}

	// Prints the visible texts of a screen and the toasts shown since the last one
	private void show(Activity activity) {

		System.out.println("== " + activity.getClass().getSimpleName());
		texts(activity.findViewById(android.R.id.content));
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
		}

	}

	private static void texts(View view) {

		// Hidden views and everything under them are skipped. EditText is a TextView, so it is
		// caught by the first branch and printed in brackets.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			System.out.println("  " + (view instanceof EditText ? "[" + text + "]" : text));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
		}

	}
}
