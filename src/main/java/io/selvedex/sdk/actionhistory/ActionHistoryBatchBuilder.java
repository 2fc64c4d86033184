/*
 * Builds the request for fetching a batch of action history. It combines device and app info from
 * DeviceInfoBuilder, the requested event names, paging values and a user key. The user key is
 * filled in only for the USER_ID id type, taken from the user properties with its "string:" marker
 * removed.
 */
package io.selvedex.sdk.actionhistory;

import android.content.Context;

import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.SafeSupplier;
import io.selvedex.sdk.component.UserPropertyStore;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryRequest;

import java.util.List;

public final class ActionHistoryBatchBuilder {
	private final int limit;
	private final int offset;
	private final long since;
	private final List<String> eventNames;
	private final ActionHistoryIdType idType;
	private final ComponentProvider componentProvider;
	private final Context context;
	private final AbxConfig config;
	private final DataRegistry store;

	public ActionHistoryBatchBuilder(DataRegistry store, Context context, AbxConfig abxConfig, ComponentProvider componentProvider,
			ActionHistoryIdType idType, List<String> eventNames) {
		// limit, offset and since are fixed at zero here, and nothing in this class changes them,
		// so every request carries zeros.
		this.limit = 0;
		this.offset = 0;
		this.since = 0L;
		this.store = store;
		this.context = context;
		this.config = abxConfig;
		this.componentProvider = componentProvider;
		this.idType = idType;
		this.eventNames = eventNames;
	}

	private static String getUserId(UserPropertyStore userPropertyStore) {
		return (String) userPropertyStore.getProperty("user_id");
	}

	private static String stripStringPrefix(String str) {
		// replace drops every "string:" occurrence, not only a leading one; for example
		// "string:alice" becomes "alice".
		return str.replace("string:", "");
	}

	public final ActionHistoryRequest buildActionHistoryBatch() {
		DeviceInfoBuilder deviceInfoBuilder = new DeviceInfoBuilder(this.store, this.context, this.config);
		String userKey = null;
		// For ADID, userKey stays null and is sent as null. For USER_ID, a missing value also ends
		// as null through orElse(null).
		if (idType == ActionHistoryIdType.USER_ID) {
			userKey = SafeSupplier.attempt(componentProvider::getUserProperties)
					.map(ActionHistoryBatchBuilder::getUserId)
					.map(ActionHistoryBatchBuilder::stripStringPrefix).orElse(null);
		}
		return new ActionHistoryRequest(deviceInfoBuilder.buildDeviceInfo(), this.eventNames, this.limit, this.offset,
				this.since, userKey);
	}
}
