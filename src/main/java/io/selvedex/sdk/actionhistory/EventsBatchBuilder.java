/*
 * Packs a list of EventLogs and a shared CommonInfo into an EventsBatch, turning each into JSON
 * and logging errors instead of failing on bad entries.
 */
package io.selvedex.sdk.actionhistory;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DataResponse;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.domain.model.EventsBatch;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventsBatchBuilder {
	private CommonInfo common;
	private DataResponse eventList;

	public EventsBatchBuilder(CommonInfo common, DataResponse events) {
		this.common = common;
		this.eventList = events;
	}

	public final EventsBatch buildEventsBatch() {
		Iterator<EventLog> iterator = this.eventList.events.iterator();
		JSONArray eventArray = new JSONArray();

		while (iterator.hasNext()) {
			EventLog eventLog = iterator.next();
			// Null events and events whose getJson throws are left out, so the array may be
			// shorter than the list.
			if (eventLog != null) {
				try {
					eventArray.put(eventLog.getJson());
				} catch (Exception exception) {
					AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
				}
			}
		}

		// If common.getJson throws, the batch carries a null common object but still takes appKey
		// from common.
		JSONObject commonJson = null;

		try {
			commonJson = this.common.getJson();
		} catch (Exception exception) {
			AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
		}

		return new EventsBatch(commonJson, eventArray, this.common.appKey);
	}
}
