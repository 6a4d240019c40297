/*
 * Callback by which background tasks return request code, error and output.
 */
package com.dalmevia.dalmevia;

interface AsyncResponse {
	void processFinish(int identifier, String errors, String output);
}
