/*
 * Turns one AbxEvent into an EventLog; the event must be set into the public event field before
 * buildEvent is called. The EventLog is enriched with stored state: location, the last first-open,
 * deep-link, open and session ids, the previous event id and the current snapshot's properties.
 * Building mutates the event by adding order numbers to its property map and may advance the
 * stored session and event counters. Snapshot properties are split by key prefix into two JSON
 * objects, each key renamed with an "abx:" or "c:" namespace.
 */
package io.selvedex.sdk.actionhistory;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.SnapshotProvider;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventModelBuilder {
	public AbxEvent event;
	SnapshotProvider snapshotProvider;
	DataRegistry store;

	public EventModelBuilder(SnapshotProvider snapshotProvider, DataRegistry store) {
		this.snapshotProvider = snapshotProvider;
		this.store = store;
	}

	private String getPrevEventId(AbxEvent event) {
		// A prev id carried on the event wins over the one in the store.
		return event.prevId != null ? event.prevId : this.store.getString(DataKey.STRING_PREV_ID, null);
	}

	private String getLastSessionId(String eventName) {
		DataKey dataKey;
		// end_session events report the last ended session id; every other event reports the last
		// created one.
		if ("end_session".equals(eventName)) {
			dataKey = DataKey.STRING_LAST_END_SESSION_ID;
		} else {
			dataKey = DataKey.STRING_LAST_CREATED_SESSION_ID;
		}

		return this.store.getString(dataKey, null);
	}

	// Regular properties, prefixed with "abx:" when reserved and "c:" otherwise
	private static JSONObject buildEventProperties(EventProperties properties) {
		JSONObject jsonString = new JSONObject();

		try {
			Iterator<Entry<String, Object>> iterator = properties.properties.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				// Prefixed keys are skipped here and handled by buildWalterciProperties, so each
				// key lands in exactly one of the two objects.
				if (!key.startsWith("abxwalterci_")) {
					if (ApiEndpoints.reservedPropertyKeys.contains(key)) {
						jsonString.put("abx:".concat(key), value);
					} else {
						// Example: a non-reserved key "price" is written as "c:price", while a
						// reserved key k is written as "abx:" plus k.
						jsonString.put("c:".concat(key), value);
					}
				}
			}
		} catch (JSONException exception) {
			AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
		}

		return jsonString;
	}

	private static String getEventDateTime(AbxEvent abxEvent) {
		return abxEvent.eventDatetime == null ? CommonUtils.getCurrentUTCInDBFormat() : abxEvent.eventDatetime;
	}

	// Properties carrying the "abxwalterci_" prefix, with the prefix removed
	private static JSONObject buildWalterciProperties(EventProperties properties) {
		JSONObject jsonString = new JSONObject();

		try {
			Iterator<Entry<String, Object>> iterator = properties.properties.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				if (key.startsWith("abxwalterci_")) {
					// replace removes every occurrence of the prefix. For example
					// "abxwalterci_color" becomes "color", which is written as "c:color" unless it
					// is a reserved key.
					key = key.replace("abxwalterci_", "");
					if (ApiEndpoints.reservedWalterciKeys.contains(key)) {
						jsonString.put("abx:".concat(key), value);
					} else {
						jsonString.put("c:".concat(key), value);
					}
				}
			}
		} catch (JSONException exception) {
			AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
		}

		return jsonString;
	}

	private long getSessionOrderNo(AbxEvent event) {
		boolean close = event.eventName.equals("end_session");
		// An end_session event while the stored session counter is still 0 gets 0. It then carries
		// no session order number and the counter is left untouched.
		if (close && this.store.getLong(DataKey.LONG_SESSION_ORDER_NO, 0L) == 0L) {
			return 0L;
		} else {
			// A nonzero number already on the event is used as is; only 0 calls store.increment to
			// get a new one.
			return event.sessionOrderNo != 0L ? event.sessionOrderNo : this.store.increment(DataKey.LONG_SESSION_ORDER_NO);
		}
	}

	private long getEventOrderNo(AbxEvent event) {
		return event.eventOrderNo != 0L ? event.eventOrderNo : this.store.increment(DataKey.LONG_EVENT_ORDER_NO);
	}

	private void addOrderNumbers(AbxEvent event) {
		if (event.properties == null) {
			event.properties = new HashMap<>();
		}

		long sessionOrderNo = this.getSessionOrderNo(event);
		// Order values are stored as typed strings, for example 7 becomes "long:7". The event
		// order number is always added; the session one is added only when above 0.
		if (sessionOrderNo > 0L) {
			event.properties.put("abx:session_order_no", "long:".concat(String.valueOf(sessionOrderNo)));
		}

		event.properties.put("abx:event_order_no", "long:" + this.getEventOrderNo(event));
	}

	public final EventLog buildEvent() {
		String lwid = this.store.getString(DataKey.STRING_LOCATION_LWID, null);
		Double lat = this.store.getDouble(DataKey.DOUBLE_LOCATION_LAT);
		Double lng = this.store.getDouble(DataKey.DOUBLE_LOCATION_LNG);
		EventLog.GeoLocation geoLocation = new EventLog.GeoLocation(lwid, lat, lng);
		EventProperties eventProperties = this.snapshotProvider.getSnapshot();
		// Order numbers are added before event.properties is read below, so the EventLog's
		// property map includes them.
		this.addOrderNumbers(this.event);
		String lastFirstopenId = this.store.getString(DataKey.STRING_LAST_FIRSTOPEN_ID,
				null);
		String lastDeeplinkId = this.store.getString(DataKey.STRING_LAST_DEEPLINK_ID,
				null);
		String lastOpenId = this.store.getString(DataKey.STRING_LAST_OPEN_ID, null);
		String prevEventId = this.getPrevEventId(this.event);
		String eventDateTime = getEventDateTime(this.event);
		String group = this.event.group;
		String eventName = this.event.eventName;
		Map<String, Object> eventProperty = this.event.properties;
		long sessionInterval = this.event.sessionInterval;
		long sessionLength = this.event.sessionLength;
		String logId = this.event.eventId;
		String lastSessionId = this.getLastSessionId(eventName);
		String snapshotId = eventProperties.snapshotId;

		JSONObject eventPropertiesJson = buildEventProperties(eventProperties);
		JSONObject walterciPropertiesJson = buildWalterciProperties(eventProperties);
		return new EventLog(lastFirstopenId, lastDeeplinkId, lastOpenId, prevEventId, eventDateTime,
				group, eventName, eventProperty, sessionInterval, sessionLength, logId, lastSessionId, geoLocation,
				snapshotId, eventPropertiesJson, walterciPropertiesJson);
	}
}
