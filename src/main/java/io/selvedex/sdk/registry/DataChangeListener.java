/*
 * Callback that DataRegistry.put invokes with the replaced entry, null on the first put for a key,
 * and the new entry.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.core.data.DataEntry;

@FunctionalInterface
public interface DataChangeListener {
    void onChange(DataEntry oldObject, DataEntry newObject);
}
