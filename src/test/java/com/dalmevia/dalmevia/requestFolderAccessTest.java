/*
 * Checks requestFolderAccess, which asks the system folder picker for one named folder and keeps
 * write access only when the user picks that folder. A primary emulated volume is mounted at
 * Device.STORAGE, so the picker's starting location can be built. The activity is recreated while
 * the picker is open, and the results are sent to the new instance.
 */
package com.dalmevia.dalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class requestFolderAccessTest {

	private static Uri tree(String folder) {

		// Builds the tree URI that the external storage provider returns for a folder on the
		// primary volume.
		return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + folder);

	}

	@Test
	public void picksTheSubFolderAndKeepsWriteAccessToItAlone() {

		shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("primary", Device.STORAGE, "Storage", Process.myUserHandle(), "mounted")
						.setIsPrimary(true).setIsEmulated(true).build());
		ActivityController<requestFolderAccess> controller = Robolectric.buildActivity(requestFolderAccess.class).setup();
		// The arguments are the type, the key, the folder to pick, and request code 7, which the
		// picker request must carry.
		controller.get().requestFolderAccess("type", "key", "Books", 7);
		ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
		// Turning the phone while the picker is open recreates the screen that waits for the folder
		requestFolderAccess activity = controller.recreate().get();
		assertEquals(7, picker.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// "%3A" is the encoded colon after "primary", so the picker starts at the Books folder.
		assertTrue(picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString().endsWith("%3ABooks"));

		// Picking Music toasts the wrongFolderPermissions text with {sub_folder} replaced by
		// "Books", and persists no permission.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree("Music")));
		assertEquals(activity.getString(R.string.wrongFolderPermissions).replace("{sub_folder}", "Books"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());

		// Picking Books persists exactly that tree, with write access.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree("Books")));
		assertEquals(tree("Books"), activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertTrue(activity.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());

		// Cancelling the picker shows the write permission explanation.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.errorWritePermissionExplanation), ShadowToast.getTextOfLatestToast());

	}
}
