// Part of the Google Play services stand-in (stubs/play-services): a result already known.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * The stand-in answers every request at once, so the result is known when this is created; it
 * still reaches the callback later, on the main looper, as the real service's answer would.
 */
public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/**
	 * The time limit is never reached, since the result is already there.
	 */
	public void setResultCallback(final ResultCallback<? super R> callback, long time, TimeUnit unit) {
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
