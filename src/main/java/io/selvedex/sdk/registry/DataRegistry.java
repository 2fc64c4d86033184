/*
 * Holds SDK values as DataEntry objects keyed by DataKey. They are loaded at construction from a
 * JSON string in a KeyValueStore and written back by persist. put keeps an existing entry only
 * when it has a higher priority, calls registered listeners when notifyEnabled is set, and marks
 * the registry dirty for persistent entries, so persist writes only after such a change. The
 * locked typed getters return a default when the key is missing, the type does not match or
 * parsing fails. One ReentrantReadWriteLock orders writes, listener changes and persisting.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.DataType;
import io.selvedex.sdk.storage.prefs.KeyValueStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataRegistry {

    private final Logger logger;
    final KeyValueStore store;
    ConcurrentHashMap<DataKey, DataEntry> dataUnits;
    /**
     * A plain HashMap, changed in addListener under the write lock and read in notifyChange, which
     * runs inside put under the same lock.
     */
    HashMap<DataKey, List<DataChangeListener>> listeners;
    /**
     * Off by default, so puts change values without calling listeners until a caller turns it on.
     */
    public boolean notifyEnabled = false;
    /**
     * Set by puts of persistent entries and cleared by persist.
     */
    private boolean dirty = false;
    private final ReentrantReadWriteLock lock;

    public DataRegistry(KeyValueStore store, Logger logger) {
        this.store = store;
        this.logger = logger;
        dataUnits = new ConcurrentHashMap<>();
        listeners = new HashMap<>();
        lock = new ReentrantReadWriteLock();
        // A missing stored value means nothing was saved yet, so the registry starts empty.
        String jsonString = store.getValue("abx_data_registry_v1");
        if (jsonString == null) {
            logger.warn("DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
            return;
        }
        loadRegistry(jsonString);
    }

    /**
     * Runs on the caller's thread while put still holds the write lock; oldObject is null on the
     * first put for a key.
     */
    private void notifyChange(DataEntry oldObject, DataEntry newObject) {
        if (!notifyEnabled) {
            return;
        }

        List<DataChangeListener> listOfListeners = listeners.get(newObject.key);
        if (listOfListeners == null) {
            return;
        }
        for (DataChangeListener listener : listOfListeners) {
            listener.onChange(oldObject, newObject);
        }
    }

    /**
     * Expects {"dataUnits":[...]} with key, priority and is_persistence in every item, while
     * src_value and provider are optional. Entries go straight into the map, skipping the priority
     * check, the listeners and the dirty flag.
     */
    private void loadRegistry(String jsonString) {
        try {
            JSONArray array = new JSONObject(jsonString).getJSONArray("dataUnits");
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.getJSONObject(i);
                String srcValue = null;
                String provider = null;
                // Both fields are read together: if either one is missing, the value becomes null,
                // and provider is kept only when both are present.
                try {
                    srcValue = itemObject.getString("src_value");
                    provider = itemObject.getString("provider");
                } catch (JSONException e) {
                    srcValue = null;
                }
                dataUnits.put(DataKey.fromCode(itemObject.getInt("key")), new DataEntry(DataKey.fromCode(itemObject.getInt("key")), srcValue, itemObject.getInt("priority"), provider, itemObject.getBoolean("is_persistence")));
            }
        } catch (Exception e) {
            logger.error("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + jsonString);
        }
    }

    /**
     * Writes nothing unless a persistent entry changed since the last save. dirty is cleared after
     * the attempt whether or not the JSON could be built.
     */
    public void persist() {
        // The read lock keeps puts out until the flag is cleared, so no newer entry loses its mark.
        lock.readLock().lock();
        try {
            if (dirty) {
                try {
                    store.putValue("abx_data_registry_v1", toJsonString());
                } catch (JSONException e) {
                    logger.warn("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.");
                }
                dirty = false;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Thrown only inside getBooleanOrNull, to route a missing key to its null result.
     */
    static public final class MissingDataException extends Exception {}

    /**
     * Adding the same listener twice stores it twice, so it is called twice per change.
     */
    public void addListener(DataKey key, DataChangeListener listener) {
        // Under the write lock, as put walks these lists under it.
        lock.writeLock().lock();
        try {
            if (!listeners.containsKey(key)) {
                listeners.put(key, new ArrayList<>(Arrays.asList(listener)));
            } else {
                List<DataChangeListener> listOfListeners = listeners.get(key);
                listOfListeners.add(listener);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Null entries and null keys are ignored. A new entry wins when its priority is equal to or
     * above the stored one: with a stored priority of 5, a priority 3 entry is dropped and a
     * priority 5 entry replaces it.
     */
    public void put(DataEntry dataEntry) {
        lock.writeLock().lock();
        try {
            if (dataEntry == null) {
                return;
            }

            if (dataEntry.key == null) {
                return;
            }

            DataEntry existingEntry = dataUnits.get(dataEntry.key);

            if (existingEntry != null && dataEntry.priority < existingEntry.priority) {
                return;
            }

            // Listeners see the change before dirty is updated. Because dirty is ORed, a
            // non-persistent put never clears a pending save.
            dataUnits.put(dataEntry.key, dataEntry);
            notifyChange(existingEntry, dataEntry);
            // Make dirty flag if data is persistent.
            dirty |= dataEntry.persistent;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A missing key, or any exception from asBoolean, yields false; the error is only logged.
     */
    public boolean getBoolean(DataKey key) {
        lock.readLock().lock();
        try {
            DataEntry entry = dataUnits.get(key);
            if (entry == null) {
                return false;
            }
            return entry.asBoolean();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }


    public double getDouble(DataKey key) {
        lock.readLock().lock();
        try {
            DataEntry entry = dataUnits.get(key);
            if (entry == null) {
                return 0.0;
            }
            // The stored type must be DOUBLE; a mismatch is thrown into the catch and returns 0.0,
            // the same as a missing key.
            if (entry.type != DataType.DOUBLE)
                throw new DataEntry.DataTypeMismatchException();
            return Double.parseDouble(entry.value);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return 0.0;
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getInt(DataKey key, int defaultValue) {
        lock.readLock().lock();
        try {
            DataEntry entry = dataUnits.get(key);
            if (entry == null) {
                return defaultValue;
            }
            // Only INT entries are parsed; a type mismatch or a value that Integer.parseInt
            // rejects falls back to defaultValue.
            if (entry.type != DataType.INT)
                throw new DataEntry.DataTypeMismatchException();
            return Integer.parseInt(entry.value);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public long getLong(DataKey key, long defaultValue) {
        lock.readLock().lock();
        try {
            DataEntry entry = dataUnits.get(key);
            if (entry == null) {
                return defaultValue;
            }
            return entry.asLong();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }


    /**
     * Takes no lock and relies on the concurrent map. It returns null for a missing key or a type
     * mismatch, where getBoolean returns false; any other exception is not caught here.
     */
    public Boolean getBooleanOrNull(DataKey key) {
        try {
            if (!dataUnits.containsKey(key)) {
                throw new MissingDataException();
            }
            DataEntry entry = dataUnits.get(key);
            return entry.asBoolean();
        } catch (DataEntry.DataTypeMismatchException|MissingDataException e) {
            // do nothing
        }
        return null;
    }

    public String getString(DataKey key, String defaultValue) {
        lock.readLock().lock();
        try {
            DataEntry entry = dataUnits.get(key);
            if (entry == null) {
                return defaultValue;
            }
            return entry.asString();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public long increment(DataKey key) {
        // The write lock makes the read and the put one step, so no increment is lost.
        lock.writeLock().lock();
        try {
            // A missing key counts as 0, so the first increment stores and returns 1, and a stored
            // 41 becomes 42. getLong and put take the read and write locks again, which the thread
            // already holding the write lock is allowed to do.
            long value = getLong(key, 0) + 1;
            // Saved with priority 5 and marked persistent, so the next persist writes the new
            // count.
            put(new DataEntry(key, value, 5, DataRegistry.class.getName(), true));
            return value;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Builds the same {"dataUnits":[...]} shape that loadRegistry reads, with each item supplied
     * by the entry's getJson.
     */
    private String toJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray dataUnitArray = new JSONArray();
            for (DataEntry dataUnit : dataUnits.values()) {
                dataUnitArray.put(dataUnit.getJson());
            }

            jsonObject.put("dataUnits", dataUnitArray);
        } catch (ConcurrentModificationException e) {
            AbxLog.d("DataRegistry.toJsonString exception: " + Arrays.toString(e.getStackTrace()), true);
        }

        return jsonObject.toString();
    }
}
