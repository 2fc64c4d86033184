/*
 * Builds a single action history request from the app key, an id type with its matching id value,
 * the session id, the event time and device info. The id type may be passed in or left null. When
 * it is null, the first build picks it from whether a user key exists, and the instance keeps that
 * choice for later builds. A missing app key or id value makes the build throw instead of
 * returning a partial request.
 */
package io.selvedex.sdk.actionhistory;

import android.content.Context;

import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.SafeSupplier;
import io.selvedex.sdk.component.UserPropertyStore;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionRequest;
import io.selvedex.sdk.domain.model.CommonInfo;

public final class ActionHistoryBuilder {
	private final long eventTime;
	private final String sessionId;
	private final ComponentProvider componentProvider;
	private final Context context;
	private final AbxConfig config;
	private final DataRegistry store;
	/**
	 * Not final because buildActionHistory fills it in when the constructor received null.
	 */
	private ActionHistoryIdType idType;

	public ActionHistoryBuilder(DataRegistry store, Context context, AbxConfig abxConfig, ComponentProvider componentProvider,
			ActionHistoryIdType idType, String sessionId, long eventTime) {
		this.store = store;
		this.context = context;
		this.config = abxConfig;
		this.componentProvider = componentProvider;
		this.idType = idType;
		this.sessionId = sessionId;
		this.eventTime = eventTime;
	}

	private static String getUserId(UserPropertyStore userPropertyStore) {
		return (String) userPropertyStore.getProperty("user_id");
	}

	private static String stripStringPrefix(String str) {
		return str.replace("string:", "");
	}

	public final ActionRequest buildActionHistory() {
		DeviceInfoBuilder deviceInfoBuilder = new DeviceInfoBuilder(this.store, this.context, this.config);
		CommonInfo deviceInfo = deviceInfoBuilder.buildDeviceInfo();
		String appKey = this.store.getString(DataKey.STRING_APPKEY, null);
		String adid = this.store.getString(DataKey.STRING_ADID, null);
		String userKey = SafeSupplier.attempt(componentProvider::getUserProperties)
									 .map(ActionHistoryBuilder::getUserId)
									 .map(ActionHistoryBuilder::stripStringPrefix)
									 .orElse(null);

		// The id type is decided once and kept for later builds
		if (this.idType == null) {
			// Example: with idType null and user_id "string:bob", userKey is "bob", so USER_ID is
			// chosen and "bob" is sent. With no user id, ADID is chosen and the stored ADID is
			// sent.
			this.idType = userKey != null ? ActionHistoryIdType.USER_ID : ActionHistoryIdType.ADID;
		}

		String value = idType == ActionHistoryIdType.ADID ? adid : userKey;
		// The app key check comes first, so when both values are missing the error is
		// NO_APPKEY_ERROR.
		if (appKey == null) {
			throw new RuntimeException(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage());
		} else if (value == null) {
			throw new RuntimeException(ActionHistoryError.NULL_ID_ERROR.getErrorMessage());
		} else {
			return new ActionRequest(idType, value, appKey, this.sessionId, this.eventTime, deviceInfo);
		}
	}
}
