// Stand-in for the Fabric crash-report SDK: with() only logs the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

	public static void with(Context context, Crashlytics... kits) {
		Log.d("Fabric", "with " + kits.length + " kit(s)");
	}
}
