// Part of the Google Play services stand-in (stubs/play-services): receives location fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);
}
