package com.dalmevia.dalmevia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity that asks the user to pick a folder with the system picker and then keeps write
 * access to it across restarts.
 */
public class requestFolderAccess extends AppCompatActivity {

    private String accessSubFolder;
    private String accessRequestType;
    private String accessFileKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen recreated while the picker is open still checks the folder it asked for.
        if (savedInstanceState != null) accessSubFolder = savedInstanceState.getString("accessSubFolder");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accessSubFolder", accessSubFolder);
    }

    /**
     * Request access to a folder
     * @param accessRequestType
     * @param accessFileKey
     * @param accessSubFolder sub folder the picker starts in and the user has to choose
     * @param requestCode
     */
    public void requestFolderAccess( String accessRequestType, String accessFileKey, String accessSubFolder, int requestCode) {

        // These values are kept on the instance, and accessSubFolder in the saved state, because
        // onActivityResult reads accessSubFolder to check the folder the user chose.
        this.accessSubFolder = accessSubFolder;
        this.accessRequestType = accessRequestType;
        this.accessFileKey = accessFileKey;

        // Choose a directory using the system's file picker.
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = sm.getPrimaryStorageVolume();
        Intent intent = volume.createOpenDocumentTreeIntent();
        // Start the picker in the requested sub folder
        Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        String scheme = uri.toString();
        ErrorNotification.notify( "scheme = " + scheme + "%3A" + accessSubFolder ,this );
        // "%3A" is the URL-encoded ':' that separates the volume from the path in the tree id, so
        // "…/document/primary" becomes "…/document/primary%3A" plus the sub folder.
        scheme += "%3A" + accessSubFolder;
        uri = Uri.parse(scheme);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

        try {
            // Callers match the result by requestCode.
            startActivityForResult(intent, requestCode);
        }
        catch( ActivityNotFoundException ex )
        {
            ErrorNotification.notify( getString( R.string.errorRequestFolderPermissions).replace("{sub_folder}",accessSubFolder) , this );
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that the user selected.
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                // The decoded path ends in ":" plus the sub folder only when the user picked
                // exactly that folder. Any other choice is reported and no permission is kept.
                if( !uri.getPath().endsWith( ":" + accessSubFolder ))
                {
                    ErrorNotification.notify( getString( R.string.wrongFolderPermissions ).replace("{sub_folder}",accessSubFolder) , this);
                }
                else
                {
                    // Only write access is persisted, so a later read through this grant relies on
                    // it alone.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
        else if( resultCode == Activity.RESULT_CANCELED )
        {
            ErrorNotification.notify( getString(R.string.errorWritePermissionExplanation) ,this);
        }
    }



}
