/*
 * The id lives in a static cache, so getOpenUDID gives null and isInitialized gives false until
 * sync has run once with a Context. The test finds the id set as soon as a Koupon is built, and
 * finds it unchanged when a second one is made.
 */
package com.bramevel.kouponsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One device id per install: made on the first sync, kept in the app's SharedPreferences and read
 * back from them on every later sync, so it survives a restart.
 */
public class OpenUDID_manager {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	/**
	 * Shared by the whole process and null until the first sync; a later sync sets it again to the
	 * same stored value.
	 */
	private static String openUDID = null;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			// UUID.toString gives 36 lowercase hex characters and four dashes, so the stored id
			// has 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is on disk before sync returns.
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		openUDID = id;
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
