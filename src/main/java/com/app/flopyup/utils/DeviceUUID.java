/*
 * Provides a random UUID that lasts for the install: the constructor reads it from private
 * preferences, and on first use it creates one and saves it.
 */
package com.app.flopyup.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUUID {

    private static final String PREFS_NAME = "device_uuid";
    private static final String KEY_UUID = "uuid";

    private final UUID uuid;

    // Made once per install and kept in preferences.
    public DeviceUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_UUID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before the constructor returns.
            prefs.edit().putString(KEY_UUID, id).commit();
        }
        // fromString throws IllegalArgumentException if the stored string is not a valid UUID.
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
