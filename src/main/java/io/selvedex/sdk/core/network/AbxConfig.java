/*
 * Gathers device, locale, network, battery and package facts from the Android context and writes
 * each into the shared DataRegistry as a priority-5, non-persistent entry tagged with this class's
 * name. start runs refresh once and then marks the provider started. register calls a handler back
 * at once only after that, and keeps no handler for later. refresh is synchronized, so overlapping
 * calls do not interleave their writes.
 */
package io.selvedex.sdk.core.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.data.provider.ActionHandler;
import io.selvedex.sdk.data.provider.Initializer;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps the device and app facts that requests carry: refresh reads them anew into the registry.
 */
public final class AbxConfig implements Initializer {
    /**
     * Written as STRING_SDK_VERSION on every refresh.
     */
    public static final String SDK_VERSION = "2.2.0.0";

    private final Context context;
    private final DataRegistry registry;
    /**
     * Set only once start's refresh has finished; register checks it.
     */
    private boolean started = false;

    public AbxConfig(Context context, DataRegistry registry) {
        this.context = context;
        this.registry = registry;
    }

    /**
     * Every fact gets priority 5, this class as provider and persistent false; a null value is
     * allowed and DataEntry keeps it as null.
     */
    private void store(DataKey key, Object value) {
        registry.put(new DataEntry(key, value, 5, AbxConfig.class.getName(), false));
    }

    public synchronized void refresh() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Locale locale = Locale.getDefault();
        store(DataKey.STRING_OS, Build.VERSION.RELEASE);
        store(DataKey.STRING_MODEL, Build.MODEL);
        store(DataKey.STRING_VENDOR, Build.MANUFACTURER);
        store(DataKey.STRING_BUILD_ID, Build.ID);
        // Width by height in pixels, for example 1080x2340.
        store(DataKey.STRING_RESOLUTION, metrics.widthPixels + "x" + metrics.heightPixels);
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        store(DataKey.BOOLEAN_IS_PORTRAIT,
                context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        // Taken from the JVM default locale, for example "en" and "US"; the country may be an
        // empty string.
        store(DataKey.STRING_LANGUAGE, locale.getLanguage());
        store(DataKey.STRING_COUNTRY, locale.getCountry());
        // Minutes east of UTC, daylight saving included.
        store(DataKey.INT_TIME_ZONE_OFFSET, TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
        store(DataKey.STRING_SDK_VERSION, SDK_VERSION);
        // The platform name that the other requests send too.
        store(DataKey.STRING_PLATFORM, "and");
        store(DataKey.STRING_CARRIER,
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
        // "wifi", "mobile" for any other connection, null with none.
        NetworkInfo network =
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        store(DataKey.STRING_NETWORK,
                network == null ? null : network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile");
        // 12 or 24, as the device shows the time.
        store(DataKey.INT_DEVICE_TIME_TYPE, DateFormat.is24HourFormat(context) ? 24 : 12);
        // Battery percent and charging state from the sticky battery broadcast, when there is one.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Level scaled to a percent: level 45 of scale 50 gives 45*100/50 = 90. Integer
            // division truncates, and the scale falls back to 100 when the extra is missing.
            store(DataKey.INT_BATT_L, battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // True when charging or already full; discharging, not charging or unknown all give
            // false.
            store(DataKey.BOOLEAN_BATT_C,
                    status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        String packageName = context.getPackageName();
        store(DataKey.STRING_PACKAGE_NAME, packageName);
        PackageManager packageManager = context.getPackageManager();
        // A device without telephony connects over Wi-Fi only.
        store(DataKey.BOOLEAN_IS_WIFI_ONLY, !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        // Null when the system knows no installer for this package.
        store(DataKey.STRING_INSTALLER, packageManager.getInstallerPackageName(packageName));
        // If the app's own package lookup throws, the app version is stored as null rather than
        // left at an older value.
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            store(DataKey.STRING_APP_VERSION, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            store(DataKey.STRING_APP_VERSION, null);
        }
    }

    @Override
    public void start() {
        // The refresh finishes before started is set, so register reports only once the registry
        // holds the facts.
        refresh();
        started = true;
    }

    @Override
    public void register(ActionHandler handler) {
        // Before start the handler is dropped, not queued.
        if (started) {
            handler.onInitialized();
        }
    }
}
