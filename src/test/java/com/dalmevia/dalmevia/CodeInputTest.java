/*
 * Checks CodeInput on its own. It tests the messages for an empty or rejected code, the start of
 * Chooser for a result with the code, and the toast for an error that Chooser returns. It also
 * tests how the internet permission result is handled. Chooser is never created here; only the
 * intent that starts it is recorded, so no book service is needed.
 */
package com.dalmevia.dalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodeInputTest {

	private CodeInput activity;

	@Before
	public void launch() {

		activity = Robolectric.buildActivity(CodeInput.class).setup().get();

	}

	@Test
	public void checksTheCodeOpensChooserAndShowsItsError() {

		// Submitting with the field still empty gives errorEnterCode.
		Device.click(activity, R.string.inputLabelSubmit);
		assertEquals(activity.getString(R.string.errorEnterCode), ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.code)).setText("SAMPLE0");
		// "SAMPLE0" (seven characters) is refused with errorEnterValidCode and starts nothing; the
		// eight-character "SAMPLE01" below passes.
		Device.click(activity, R.string.inputLabelSubmit);
		assertEquals(activity.getString(R.string.errorEnterValidCode), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		((EditText) activity.findViewById(R.id.code)).setText("SAMPLE01");
		Device.click(activity, R.string.inputLabelSubmit);
		// The intent is taken as "for result" because CodeInput waits for Chooser's answer.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Chooser.class.getName(), chooser.intent.getComponent().getClassName());
		assertEquals("SAMPLE01", chooser.intent.getStringExtra(CodeInput.CODE));

		// This feeds back the cancelled result that Chooser returns for an unknown code. CodeInput
		// toasts its ERROR extra unchanged.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED,
				new Intent().putExtra(CodeInput.ERROR, "This is not a valid code."));
		assertEquals("This is not a valid code.", ShadowToast.getTextOfLatestToast());

	}

	@Test
	public void grantedPermissionRetriesTheSubmitAndDeniedOneIsExplained() {

		((EditText) activity.findViewById(R.id.code)).setText("SAMPLE01");
		// Permissions.INTERNET is the request code. A denial shows the explanation and does not
		// start Chooser.
		activity.onRequestPermissionsResult(Permissions.INTERNET, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.errorInternetPermissionExplanation), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A grant retries the submit with the code already typed in the field.
		activity.onRequestPermissionsResult(Permissions.INTERNET, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("SAMPLE01", shadowOf(activity).getNextStartedActivity().getStringExtra(CodeInput.CODE));

	}
}
