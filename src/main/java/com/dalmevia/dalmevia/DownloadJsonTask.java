package com.dalmevia.dalmevia;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the JSON details for a book code; the result is null whenever error is set.
 */
class DownloadJsonTask extends AsyncTask<String, Void, String> {

	private final AsyncResponse delegate;
	private final int requestCode;
	private String error = null;

	/**
	 * %s is replaced with the book code as entered; the system property dalmevia.endpoint, read
	 * at each request, points the app at another server in the same format.
	 */
	private static final String ENDPOINT = "https://dalmevia.com/d/%s/?json";

	DownloadJsonTask(AsyncResponse delegate, int requestCode) {

		this.delegate = delegate;
		this.requestCode = requestCode;

	}

	@Override
	protected String doInBackground(String... codes) {

		// Initialize variables
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		String endpoint = System.getProperty("dalmevia.endpoint", ENDPOINT);

		// Create the reader and handle errors
		try {
			URL url = new URL(String.format(endpoint, codes[0]));
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
		} catch (MalformedURLException e) {
			error = String.format(endpoint, codes[0]) + " is not a valid URL.";
		} catch (FileNotFoundException e) {
			// The server answers unknown codes with a 404, which the URL stream raises as
			// FileNotFoundException.
			error = "This is not a valid code.";
		} catch (IOException e) {
			error = "Unable to request data from the server. Please try again.";
		}

		// Download the JSON data
		if (error == null && reader != null) {
			try {
				String input;
				while ((input = reader.readLine()) != null) {
					// A cancelled task returns at once, and onPostExecute is not called for it.
					if (isCancelled()) return null;
					builder.append(input).append('\n');
				}
			} catch (IOException e) {
				error = "The request was interrupted. Please try again.";
			} finally {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}

		// Try to return the string, return null on error
		return error == null ? builder.toString() : null;

	}

	@Override
	protected void onPostExecute(String result) {

		// Pass the response to the delegate
		delegate.processFinish(requestCode, error, result);

	}
}
