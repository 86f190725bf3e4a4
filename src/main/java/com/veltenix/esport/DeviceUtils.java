/*
 * Gives each install one identifier: the first call makes a random UUID and stores it in the
 * private "device" preferences, and every later call or launch reads that same string back.
 */
package com.veltenix.esport;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtils {
    static private final String PREFS_NAME = "device";
    static private final String KEY_UNIQUE_ID = "uniqueId";

    /**
     * Synchronized so that two first calls cannot each create and store a different UUID.
     */
    static public synchronized String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UNIQUE_ID, id).apply();
        }
        return id;
    }
}
