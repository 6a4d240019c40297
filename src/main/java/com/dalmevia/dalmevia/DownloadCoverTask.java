/*
 * Fetches an image from the URL given as the first argument on a background thread and, back on
 * the UI thread, puts it into the supplied ImageView before reporting to the delegate. The bitmap
 * and any error travel in fields rather than the task result, which is always null.
 */
package com.dalmevia.dalmevia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class DownloadCoverTask extends AsyncTask<String, Void, String> {

	private final AsyncResponse delegate;
	private final int requestCode;
	private final ImageView cover;
	private String error = null;
	private Bitmap image = null;

	DownloadCoverTask(AsyncResponse delegate, ImageView cover,
					  int requestCode) {

		this.delegate = delegate;
		this.cover = cover;
		this.requestCode = requestCode;

	}

	@Override
	protected String doInBackground(String... url) {

		InputStream inputStream;

		try {

			// Open a stream
			URL uri = new URL(url[0]);
			URLConnection connection = uri.openConnection();
			connection.connect();
			// If the bytes are not a decodable image, image stays null while error stays null too,
			// so the delegate sees success and the view is left unchanged.
			inputStream = new BufferedInputStream(connection.getInputStream(),
					8192);

			// Read the image
			image = BitmapFactory.decodeStream(inputStream);
			inputStream.close();

		} catch (MalformedURLException e) {
			error = url[0] + " is not a valid URL.";
		} catch (IOException e) {
			error = "Unable to download the cover. Please try again.";
		}

		return null;

	}

	@Override
	protected void onPostExecute(String result) {
		// Load the received cover
		if (image != null) cover.setImageBitmap(image);
		// Pass the response to the delegate
		delegate.processFinish(requestCode, error, null);
	}
}
