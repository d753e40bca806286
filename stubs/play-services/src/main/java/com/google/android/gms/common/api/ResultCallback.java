// Part of the Google Play services stand-in (stubs/play-services): receives a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

	void onResult(R result);
}
