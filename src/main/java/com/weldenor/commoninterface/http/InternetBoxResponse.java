/*
 * Records the status code and headers of an Apache HttpClient response and, for status 200 only,
 * its body as text and parsed JSON. A read or parse failure is logged and leaves text or json
 * null, so callers check getJson for null. InternetBoxAsyncTask may later replace json through
 * setJson.
 */
package com.weldenor.commoninterface.http;

import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.JSONUtils;
import com.weldenor.commoninterface.utils.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class InternetBoxResponse {

	private static final String TAG = "InternetBoxResponse";

	private int statusCode;
	private Header[] headers;
	private String text;
	private JSONObject json;

	public InternetBoxResponse(HttpResponse response) {
		this(response, false);
	}

	public InternetBoxResponse(HttpResponse response, boolean withoutResult) {

		statusCode = response.getStatusLine().getStatusCode();
		headers = response.getAllHeaders();

		if (isOk()) {
			try {
				text = JSONUtils.readResponseText(response, false);
				// A blank body gives null json without parsing; if the read succeeds but parsing
				// fails, text is kept and json stays null.
				json = !BaseTextUtils.isBlank(text) ? JSONUtils.readJSONFromResponseText(text) : null;
			} catch (Throwable e) {
				Log.d(TAG, "Error during parse response: " + e.getMessage());
			}
		}

	}

	/**
	 * Only exactly 200 counts, so isResponseOk treats 201 or 204 as failures.
	 */
	public boolean isOk() {
		return statusCode == HttpStatus.SC_OK;
	}

	public boolean isUnauthorized() {
		return statusCode == HttpStatus.SC_UNAUTHORIZED;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getText() {
		return text;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public Header[] getHeaders() {
		return headers;
	}

	@Override
	public String toString() {
		return TAG + " statusCode: " + statusCode + ", text: " + text;
	}

}
