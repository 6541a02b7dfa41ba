/*
 * Stores one string under a key in the private "NGConfig" preferences; apply() writes it to disk
 * asynchronously.
 */
package com.dorralor;

import android.content.Context;

public class NGConfig {

    public static void setPrefs(Context context, String key, String value) {
        context.getSharedPreferences("NGConfig", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
