/*
 * HTTP methods; InternetBoxAsyncTask parses the first task parameter into one of these.
 */
package com.weldenor.commoninterface.http;

public enum HttpRequestType {
	POST, GET, PUT, DELETE
}
