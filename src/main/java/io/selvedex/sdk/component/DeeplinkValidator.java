/*
 * Decides whether deeplink data should be ignored: its ad key was already accepted, its ad key is
 * over seven days old, or its payload link is flagged as used. Accepted keys go into this
 * instance's in-memory set and are also stored as the registry's last tid, so a repeat is rejected
 * now or after a restart.
 */
package io.selvedex.sdk.component;

import android.net.Uri;

import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DeeplinkValidator
{
	private DataRegistry storage;
	private HashSet<String> usedAdKeys;

	public DeeplinkValidator(DataRegistry storage)
	{
		this.usedAdKeys = new HashSet<>();
		this.storage = storage;
	}

	public final boolean isRejected(Map<String, Object> data)
	{
		String str;
		String adkey = (String) data.get("abx:deeplink_adkey");
		String lastTid = storage.getString(DataKey.STRING_LAST_ABX_TID, null);
		String applink = (String) data.get("abx:deeplink_payload");

		if (adkey != null && usedAdKeys.contains(adkey)) {
			str = "deeplink_adkey : " + adkey + " is already used!";
		} else if ((lastTid != null && adkey != null) && lastTid.equals(adkey)) {
			str = "deeplink_adkey : " + adkey + " is already used!";
		} else if (!CommonUtils.isNullOrEmpty(applink) && Uri.parse(applink).getQueryParameter("is_used_abx_applink") != null && Boolean.valueOf(Uri.parse(applink).getQueryParameter("is_used_abx_applink"))) {
			str = "applink : " + applink + " is already used!";
		} else {
			// Data with no ad key and no used-link flag is accepted without recording anything.
			if (adkey == null) {
				return false;
			}

			long timeMs = System.currentTimeMillis();
			long adkeyTimeMs = 0;

			// The key time is the first colon-separated part, or the second for keys starting with
			// ncpi. Without a colon it stays 0, so the key counts as expired. A non-numeric part
			// throws NumberFormatException to the caller.
			if (adkey.contains(":")) {
				boolean adkeyIsNac = adkey.startsWith("ncpi");
				String[] adkeyTime = adkey.split(":");
				adkeyTimeMs = Long.valueOf(adkeyIsNac ? adkeyTime[1] : adkeyTime[0]);
			}

			long timeMsSub = timeMs - adkeyTimeMs;
			long timeHour = TimeUnit.HOURS.convert(timeMsSub, TimeUnit.MILLISECONDS);

			// Hours are truncated. An age of 259,200,000 ms gives 72 and is accepted. A key time
			// later than now gives negative hours and is also accepted.
			if (timeHour <= 168) { //24 * 7, 7 days
				usedAdKeys.add(adkey);
				storage.put(new DataEntry(DataKey.STRING_LAST_ABX_TID, adkey, 5, DeeplinkValidator.class.getName(), true));
				return false;
			}
			str = "deeplink_adkey : " + adkey + " is expired!";
		}

		AbxLog.d(str, true);
		return true;
	}
}
