/*
 * Builds UserRequest models for the initialize and restart flows from components supplied by a
 * ComponentProvider. For the INITIALIZE type, buildInitializeRestartModel creates a fresh event id
 * and timestamp and stores them. It then wraps the common info and the built event as JSON.
 * buildRestartModel reads those stored values back to rebuild an event with the same id and time,
 * so it relies on an earlier initialize having written them. Both methods refresh the API client
 * and the config first, and update the stored previous event id around the event build.
 */
package io.selvedex.sdk.actionhistory;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.SnapshotProvider;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.core.network.ApiClient;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DeviceIdentity;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.domain.model.UserRequest;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestartModelProvider {
	private String userId;
	private UserRequest.UserRequestType restartType;
	private Context context;
	private ApiClient apiClient;
	private DataRegistry store;
	private AbxConfig config;

	public RestartModelProvider(ComponentProvider componentProvider, String userId,
			UserRequest.UserRequestType restartType) {
		// If the provider throws ComponentException, the error is logged and context, config,
		// apiClient and store keep their default null.
		try {
			this.context = componentProvider.getContext();
			this.config = componentProvider.getAbxConfig();
			this.apiClient = componentProvider.getApiClient();
			this.store = componentProvider.getDataRegistry();
		} catch (ComponentProvider.ComponentException exception) {
			AbxLog.e("DeleteRestartModelProvider:: ComponentsCanNotCreateException!", true);
		}

		this.userId = userId;
		this.restartType = restartType;
	}

	public final UserRequest buildInitializeRestartModel() {
		this.apiClient.refresh();
		this.config.refresh();
		// The notification flag is passed as false rather than checked live as in
		// DeviceInfoBuilder, and GAID comes only from the store.
		DeviceIdentity deviceIdentity = new DeviceIdentity(
				this.store.getString(DataKey.STRING_ADID, null),
				this.store.getString(DataKey.STRING_GAID, null),
				this.store.getString(DataKey.STRING_UUID, null),
				this.store.getString(DataKey.STRING_IDFA, null),
				this.store.getString(DataKey.STRING_IDFV, null),
				this.store.getString(DataKey.STRING_IGAW_ID, null),
				this.store.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT),
				this.store.getString(DataKey.STRING_DEVICE_ID, null),
				this.store.getString(DataKey.STRING_REGISTRATION_ID, null),
				this.store.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE), false);
		String appKey = this.store.getString(DataKey.STRING_APPKEY, null);
		JSONObject jsonData = new JSONObject();
		if (this.restartType == UserRequest.UserRequestType.INITIALIZE) {
			try {
				// One timestamp feeds both the datetime string and the uuid, so the two match.
				long currentTimeMillis = System.currentTimeMillis();
				String currentUTCInDBFormat = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
				String uuid = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
				// Saved so that buildRestartModel can reuse the same event time later.
				this.store
						.put(new DataEntry(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, currentUTCInDBFormat, 5, this.getClass().getName(), true));
				// The same uuid is stored as both the last first-open id and the last open id, and
				// is also passed into the event.
				this.store.put(new DataEntry(DataKey.STRING_LAST_FIRSTOPEN_ID, uuid, 5, this.getClass().getName(), true));
				this.store.put(new DataEntry(DataKey.STRING_LAST_OPEN_ID, uuid, 5, this.getClass().getName(), true));
				AbxEvent event = new AbxEvent(uuid, null, "abx", "", null,
						1L, 1L, currentUTCInDBFormat);
				CommonInfo common = (new DeviceInfoBuilder(this.store, this.context, this.config))
						.buildDeviceInfo();
				EventModelBuilder eventModelBuilder = new EventModelBuilder(new SnapshotProvider.EmptySnapshotProvider(), this.store);
				eventModelBuilder.event = event;
				EventLog eventLog = eventModelBuilder.buildEvent();
				jsonData.put("common", common.getJson());
				jsonData.put("evt", eventLog.getJson());
				// PREV_ID is written only after buildEvent, so the event's store fallback still
				// reads the earlier value. Later events without their own prev id will read uuid.
				this.store.put(new DataEntry(DataKey.STRING_PREV_ID, uuid, 5, this.getClass().getName(), true));
				return new UserRequest(deviceIdentity, this.userId, this.restartType, currentUTCInDBFormat,
						jsonData, appKey);
			} catch (JSONException exception) {
				AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
			}
		}

		// Non-INITIALIZE types skip event creation and send an empty jsonData with no datetime.
		return new UserRequest(deviceIdentity, this.userId, this.restartType, jsonData, appKey);
	}

	public final UserRequest buildRestartModel() {
		this.apiClient.refresh();
		this.config.refresh();
		DeviceIdentity deviceIdentity = new DeviceIdentity(
				this.store.getString(DataKey.STRING_ADID, null),
				this.store.getString(DataKey.STRING_GAID, null),
				this.store.getString(DataKey.STRING_UUID, null),
				this.store.getString(DataKey.STRING_IDFA, null),
				this.store.getString(DataKey.STRING_IDFV, null),
				this.store.getString(DataKey.STRING_IGAW_ID, null),
				this.store.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT),
				this.store.getString(DataKey.STRING_DEVICE_ID, null),
				this.store.getString(DataKey.STRING_REGISTRATION_ID, null),
				this.store.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE), false);
		// These values are written by buildInitializeRestartModel. If they are absent, the request
		// gets a null eventDatetime, while EventModelBuilder substitutes the current time for the
		// event.
		String eventDatetime = this.store.getString(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, null);
		String lastOpenId = this.store.getString(DataKey.STRING_LAST_OPEN_ID, null);
		String appKey = this.store.getString(DataKey.STRING_APPKEY, null);
		// PREV_ID is cleared before the build so the event finds no stored previous id, and is set
		// to lastOpenId afterwards. A JSONException between the two steps leaves it null.
		this.store.put(new DataEntry(DataKey.STRING_PREV_ID, null, 5, RestartModelProvider.class.getName(), true));
		JSONObject jsonData = new JSONObject();

		try {
			AbxEvent event = new AbxEvent(lastOpenId, "abx", "", 0L,
					eventDatetime);
			CommonInfo common = (new DeviceInfoBuilder(this.store, this.context, this.config))
					.buildDeviceInfo();
			EventModelBuilder eventModelBuilder = new EventModelBuilder(new SnapshotProvider.EmptySnapshotProvider(), this.store);
			eventModelBuilder.event = event;
			EventLog eventLog = eventModelBuilder.buildEvent();
			jsonData.put("common", common.getJson());
			jsonData.put("evt", eventLog.getJson());
			this.store.put(new DataEntry(DataKey.STRING_PREV_ID, lastOpenId, 5, this.getClass().getName(), true));
		} catch (JSONException exception) {
			AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
		}

		return new UserRequest(deviceIdentity, this.userId, this.restartType, eventDatetime, jsonData, appKey);
	}
}
