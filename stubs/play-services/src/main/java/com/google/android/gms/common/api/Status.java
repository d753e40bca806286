// Part of the Google Play services stand-in (stubs/play-services): the outcome of a request.
package com.google.android.gms.common.api;

/**
 * Status code 0 is success.
 */
public class Status {

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + (statusCode == 0 ? "SUCCESS" : Integer.toString(statusCode)) + "}";
	}
}
