/*
 * Holds a DataRegistry in a public, reassignable field for sharing.
 */
package io.selvedex.sdk.actionhistory;

import io.selvedex.sdk.registry.DataRegistry;

public final class StoreHolder {
	public DataRegistry store;

	public StoreHolder(DataRegistry store) {
		this.store = store;
	}
}
