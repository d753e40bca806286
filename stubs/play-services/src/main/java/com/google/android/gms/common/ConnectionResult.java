// Part of the Google Play services stand-in (stubs/play-services): the result codes the app checks.
package com.google.android.gms.common;

/**
 * Only the codes the app switches on; they are compile-time constants with the documented values.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SERVICE_INVALID = 9;
	public static final int DATE_INVALID = 12;
}
