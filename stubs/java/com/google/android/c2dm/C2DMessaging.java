// Stand-in for Google's C2DM helper library C2DMessaging: push messaging cannot be had here, so
// register() just makes up a registration id and keeps it in the app's SharedPreferences.
package com.google.android.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {

	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";

	public static void register(Context context, String senderId) {
		prefs(context).edit().putString(REGISTRATION_ID, UUID.randomUUID().toString()).commit();
	}

	public static void unregister(Context context) {
		prefs(context).edit().remove(REGISTRATION_ID).commit();
	}

	/** "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REGISTRATION_ID, "");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
