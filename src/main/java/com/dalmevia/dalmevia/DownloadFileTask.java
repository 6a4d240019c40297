/*
 * Streams a file from a URL into a directory on a background thread, naming it from the server's
 * Content-Disposition header and updating a progress bar as bytes arrive. The arguments are the
 * URL then the target directory; the delegate receives the request code, an error message or null,
 * and the saved path. Each stage runs only if the previous one left error null.
 */
package com.dalmevia.dalmevia;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class DownloadFileTask extends AsyncTask<String, Integer, String> {

	private final AsyncResponse delegate;
	private final ProgressBar progress;
	private final int requestCode;
	private String error = null;

	DownloadFileTask(AsyncResponse delegate, ProgressBar progress,
					 int requestCode) {

		this.delegate = delegate;
		this.progress = progress;
		this.requestCode = requestCode;

	}

	@Override
	protected void onPreExecute() {

		progress.setProgress(0);
		// Stretches the bar to three times its height.
		progress.setScaleY(3f);

	}

	@Override
	protected String doInBackground(String... dirs) {

		// Initialize variables
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String path = null;
		int fileLength = 0;

		try {

			// Open a stream
			URL uri = new URL(dirs[0]);
			URLConnection connection = uri.openConnection();
			// Identity encoding keeps the reported content length equal to the bytes the loop
			// below reads, which the percentage depends on.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.connect();
			fileLength = connection.getContentLength();

			// Get metadata for saving the file properly
			String disposition = connection.getHeaderField("Content-Disposition");
			if (disposition != null && disposition.contains("=")) {
				// Takes the text after the first '=' and strips quotes and any directory part:
				// 'attachment; filename="book.epub"' gives book.epub, saved as dirs[1] +
				// "/book.epub".
				String encodedName = new File(disposition.split("=")[1].replace("\"", "")).getName();
				if (encodedName.isEmpty() || encodedName.equals(".") || encodedName.equals("..")) {
					throw new Exception("File has no name.");
				}
				path = dirs[1] + "/" + encodedName;
			} else {
				throw new Exception("File has no name.");
			}

			// Open a buffered stream for reading
			inputStream = new BufferedInputStream(connection.getInputStream(),
					8192);

		} catch (MalformedURLException e) {
			error = dirs[0] + " is not a valid URL.";
		} catch (FileNotFoundException e) {
			// A missing resource surfaces as FileNotFoundException, which is caught before its
			// parent IOException.
			error = "This code is not valid.";
		} catch (IOException e) {
			error = "Unable to download the book. Please try again.";
		} catch (Exception e) {
			error = "The server returned an unexpected response.";
		}

		if (error == null) {

			// Open the output stream
			try {
				outputStream = new FileOutputStream(path);
			} catch (FileNotFoundException e) {
				error = "Unable to write to " + path + ".";
			}

		}

		// Begin the download
		if (error == null) {

			byte data[] = new byte[1024];
			long total = 0;
			int count;

			try {

				// Loop through all the data
				while ((count = inputStream.read(data)) != -1) {

					// Add the amount of downloaded bytes to the progress
					total += count;
					// total is a long, so the product cannot overflow before dividing: 512 of 2048
					// bytes gives 25.
					this.publishProgress((int) (total * 100 / fileLength));

					// Write the data to disk
					outputStream.write(data, 0, count);

				}

			} catch (IOException e) {
				error = "The download was interrupted. Please try again.";
			}

		}

		// Close the streams properly
		try {
			// Each stream is closed in its own try so a failure on one still closes the other.
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException ignored) {
		}
		try {
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
		} catch (IOException ignored) {
		}

		// The path is returned even when error is set, so the delegate must check the error first.
		return path;

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		this.progress.setProgress(progress[0]);

	}

	@Override
	protected void onPostExecute(String result) {

		// Pass the response to the delegate
		delegate.processFinish(requestCode, error, result);

	}
}
