/*
 * Minimal string key-value storage: get by key, put one pair, clear all.
 */
package io.selvedex.sdk.storage.prefs;

public interface KeyValueStore {
    String getValue(String key);

    void clear();

    void putValue(String key, String value);
}
