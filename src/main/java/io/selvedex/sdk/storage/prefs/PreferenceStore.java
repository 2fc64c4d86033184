/*
 * Stores SDK strings in one private SharedPreferences file chosen once, at construction. It uses
 * the default file when that exists. Otherwise it uses the first other file in the app's
 * shared_prefs folder whose name contains "shared_prefs:" and that already holds registry data. If
 * neither applies, it falls back to the default name.
 */
package io.selvedex.sdk.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;

import java.io.File;

public final class PreferenceStore implements KeyValueStore {
    private Context context;
    private SharedPreferences prefs;

    public PreferenceStore(Context context) {
        this.context = context;
        String name = resolvePrefsName();
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // Prefers the default prefs file, otherwise any "shared_prefs:" file that already holds registry data
    private String resolvePrefsName() {
        String defaultFileName = "shared_prefs:io.selvedex";
        String path = context.getApplicationInfo().dataDir + "/shared_prefs/";
        AbxLog.d("SharedPreference Path: " + path, true);
        // listFiles returns null when the folder does not exist yet, which falls through to the
        // default name.
        File[] fileList = (new File(path)).listFiles();

        if (fileList != null && fileList.length > 0) {
            AbxLog.d("SharedPreference Size: " + fileList.length, true);

            for (File file : fileList) {
                if (file.getName().equals("shared_prefs:io.selvedex.xml")) {
                    AbxLog.d("Selected fileName: " + file.getName(), true);
                    return defaultFileName;
                }
            }

            // listFiles gives no defined order, so with several qualifying files the choice
            // follows the file system's listing.
            for (File file : fileList) {
                if (file.getName().contains("shared_prefs:")) {
                    AbxLog.d("FileName: " + file.getName(), true);
                    // getSharedPreferences takes the name without the .xml extension.
                    String prefsName = file.getName().replace(".xml", "");
                    SharedPreferences storedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    if (storedPrefs != null && storedPrefs.getString("abx_data_registry_v1", null) != null) {
                        AbxLog.d("Selected fileName: " + prefsName, true);
                        return prefsName;
                    }
                }
            }
        }

        return defaultFileName;
    }

    @Override
    public final String getValue(String key) {
        return prefs.getString(key, null);
    }

    @Override
    public final void clear() {
        prefs.edit().clear().apply();
    }

    @Override
    public final void putValue(String key, String value) {
        // apply updates memory at once and writes the file in the background, so a following
        // getValue already sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
