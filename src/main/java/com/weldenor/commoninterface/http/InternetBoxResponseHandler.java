/*
 * Wraps each Apache HttpClient response in an InternetBoxResponse, reading the body inside the
 * handler while the connection is still open.
 */
package com.weldenor.commoninterface.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class InternetBoxResponseHandler implements ResponseHandler<InternetBoxResponse> {
	
	public InternetBoxResponseHandler() {}

	public InternetBoxResponse handleResponse(HttpResponse response) {
		return new InternetBoxResponse(response);
	}
}
