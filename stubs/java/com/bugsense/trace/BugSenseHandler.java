// Stand-in for the BugSense crash-report service's BugSenseHandler: nothing is sent, calls are
// only logged.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String LOGTAG = "BugSenseHandler";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(LOGTAG, "initAndStartSession");
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.d(LOGTAG, "breadcrumb: " + breadcrumb);
	}

	public static void setUserIdentifier(String userIdentifier) {
		Log.d(LOGTAG, "user: " + userIdentifier);
	}

	public static void addCrashExtraData(String key, String value) {
		Log.d(LOGTAG, "extra data: " + key + "=" + value);
	}
}
