/*
 * Assembles the CommonInfo used by the action history and restart builders. It holds device
 * identifiers, device properties and app metadata, almost all read from the DataRegistry, plus the
 * current UTC time. Two values come from outside the store. One is a QA GAID from the app's
 * manifest meta-data, which overrides the stored GAID when present. The other is a live
 * notification-enabled check, which also pushes its result to every observer of the shared
 * BooleanNotifier, so each buildDeviceInfo call notifies them. The AbxConfig is refreshed before
 * any value is read.
 */
package io.selvedex.sdk.actionhistory;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.BooleanNotifier;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DeviceIdentity;
import io.selvedex.sdk.domain.model.DeviceInfo;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

public final class DeviceInfoBuilder {
	private Context context;
	private DataRegistry store;
	private AbxConfig config;

	public DeviceInfoBuilder(DataRegistry store, Context context, AbxConfig abxConfig) {
		this.store = store;
		this.context = context;
		this.config = abxConfig;
	}

	/**
	 * Result defaults to true. It stays true below API 24 and when any exception is caught. On API
	 * 26+ without the SDK channel, the app-wide switch decides.
	 */
	private static boolean isNotificationEnabled(Context context) {
		boolean enabled = true;

		try {
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel notificationChannel = notificationManager
						.getNotificationChannel("com.igaworks.v2.core.pushservice");
				boolean notificationsEnabled = notificationManager.areNotificationsEnabled();
				enabled = notificationsEnabled;
				// With the channel present, both the app switch and a channel importance other
				// than NONE are needed. For example, app switch on with importance NONE gives
				// false.
				if (notificationChannel != null) {
					boolean channelEnabled = notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
					if (notificationsEnabled && channelEnabled) {
						enabled = true;
					} else {
						enabled = false;
					}
				}
			} else if (sdkVersion >= Build.VERSION_CODES.N) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// API 24 and 25 have no channels, so only the app-wide switch is read.
				enabled = notificationManager.areNotificationsEnabled();
			}

			// Publish the current notification state to all registered observers
			BooleanNotifier notifier = BooleanNotifier.SingletonHolder.getInstance();
			// Observers receive the computed value on every call, whether or not it changed since
			// the last call.
			for (IObserver<Boolean> observer : notifier.observers) {
				observer.update(enabled);
			}
		} catch (Exception exception) {
			// An exception thrown after enabled was assigned, for example by an observer, leaves
			// that assigned value as the result rather than the default true.
			AbxLog.e("ERROR :: Can\'t get NotificationManagerCompat... please check your project library :: Msg : "
					+ exception.getMessage(), false);
			AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
		}

		return enabled;
	}

	/**
	 * Returns null when no GAID is stored.
	 */
	private String getGaid() {
		return this.store.getString(DataKey.STRING_GAID, null);
	}

	private static String getQaGaid(Context context) {
		// Any failure returns null, including an app with no meta-data where metaData is null, so
		// the stored GAID is used instead.
		try {
			return context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("SelvedexQaGaid");
		} catch (Exception e) {
			return null;
		}
	}

	public final CommonInfo buildDeviceInfo() {
		this.config.refresh();
		// getQaGaid is called twice, reading the package meta-data once for the check and once for
		// the value. A present QA value replaces the stored GAID.
		DeviceIdentity deviceIdentity = new DeviceIdentity(this.store.getString(DataKey.STRING_ADID, null),
				getQaGaid(this.context) != null ? getQaGaid(this.context) : this.getGaid(),
				this.store.getString(DataKey.STRING_UUID, null),
				this.store.getString(DataKey.STRING_IDFA, null),
				this.store.getString(DataKey.STRING_IDFV, null),
				this.store.getString(DataKey.STRING_IGAW_ID, null),
				this.store.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT),
				this.store.getString(DataKey.STRING_DEVICE_ID, null),
				this.store.getString(DataKey.STRING_REGISTRATION_ID, null),
				this.store.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE), isNotificationEnabled(this.context));
		// Integer fields default to 0 when absent from the store.
		DeviceInfo deviceInfo = new DeviceInfo(this.store.getString(DataKey.STRING_OS, null),
				this.store.getString(DataKey.STRING_MODEL, null),
				this.store.getString(DataKey.STRING_VENDOR, null),
				this.store.getString(DataKey.STRING_RESOLUTION, null),
				this.store.getString(DataKey.STRING_PLATFORM, null),
				this.store.getString(DataKey.STRING_CARRIER, null),
				this.store.getInt(DataKey.INT_TIME_ZONE_OFFSET, 0),
				this.store.getInt(DataKey.INT_DEVICE_TIME_TYPE, 0),
				this.store.getBoolean(DataKey.BOOLEAN_IS_WIFI_ONLY),
				this.store.getBoolean(DataKey.BOOLEAN_IS_PORTRAIT),
				this.store.getString(DataKey.STRING_NETWORK, null),
				this.store.getString(DataKey.STRING_LANGUAGE, null),
				this.store.getString(DataKey.STRING_COUNTRY, null),
				this.store.getInt(DataKey.INT_BATT_L, 0),
				this.store.getBoolean(DataKey.BOOLEAN_BATT_C));
		// The timestamp is taken when this method runs, not at any event time.
		return new CommonInfo(CommonUtils.getCurrentUTCInDBFormat(),
				deviceIdentity,
				deviceInfo, this.store.getString(DataKey.STRING_PACKAGE_NAME, null),
				this.store.getString(DataKey.STRING_APPKEY, null),
				this.store.getString(DataKey.STRING_API_VERSION, null),
				this.store.getString(DataKey.STRING_SDK_VERSION, null),
				this.store.getString(DataKey.STRING_INSTALLER, null),
				this.store.getString(DataKey.STRING_APP_VERSION, null),
				this.store.getString(DataKey.STRING_BUILD_ID, null));
	}
}
