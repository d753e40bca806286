/*
 * Maps a numeric status code to a localized message from the app's string resources. Codes 1
 * through 11 each select their own string, and any other value, including 0 or a negative code,
 * falls back to the unknown-error string.
 */
package de.torrorel.geofencing;

import android.content.Context;
import android.content.res.Resources;

import de.vattenfall.SmartHomeManager.R;

public class LocationServiceErrorMessages {

	/**
	 * The private constructor means the class is only used through its static method.
	 */
	private LocationServiceErrorMessages() {
	}
	
	/**
	 * The context must be non-null because its resources are read before the switch. For example,
	 * code 7 returns connection_error_network and code 12 returns connection_error_unknown.
	 */
	public static String getErrorString(Context context, int errorCode) {
		String errorString;
		Resources mResources = context.getResources();
		switch (errorCode) {
		case 1:
			errorString = mResources.getString(R.string.connection_error_missing);
			break;
		case 2:
			errorString = mResources.getString(R.string.connection_error_outdated);
			break;
		case 3:
			errorString = mResources.getString(R.string.connection_error_disabled);
			break;
		case 4:
			errorString = mResources.getString(R.string.connection_error_sign_in_required);
			break;
		case 5:
			errorString = mResources.getString(R.string.connection_error_invalid_account);
			break;
		case 6:
			errorString = mResources.getString(R.string.connection_error_needs_resolution);
			break;
		case 7:
			errorString = mResources.getString(R.string.connection_error_network);
			break;
		case 8:
			errorString = mResources.getString(R.string.connection_error_internal);
			break;
		case 9:
			errorString = mResources.getString(R.string.connection_error_invalid);
			break;
		case 10:
			errorString = mResources.getString(R.string.connection_error_misconfigured);
			break;
		case 11:
			errorString = mResources.getString(R.string.connection_error_license_check_failed);
			break;
		default:
			errorString = mResources.getString(R.string.connection_error_unknown);
			break;
		}
		return errorString;
	}
}
