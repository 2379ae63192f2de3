/*
 * Thin wrapper over one private SharedPreferences file, reading and writing string values by key.
 * Both methods take the value or default first and the key second.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存: 连接记录、打印机列表、标签编辑数据
 */
public class SharedPreferencesUtil {
    private static final String NAME = "gprintnew";
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        // Going through the application context means every instance opens the same file,
        // whichever context is passed.
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstantiation(Context context) {
        return new SharedPreferencesUtil(context);
    }

    public String getString(String defaultValue, String key) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String value, String key) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        preferences.edit().putString(key, value).apply();
    }
}
