package io.selvedex.sdk.core.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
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
    public static final String SDK_VERSION = "2.2.0.0";

    private final Context context;
    private final DataRegistry registry;
    private boolean started = false;

    public AbxConfig(Context context, DataRegistry registry) {
        this.context = context;
        this.registry = registry;
    }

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
        store(DataKey.STRING_RESOLUTION, metrics.widthPixels + "x" + metrics.heightPixels);
        store(DataKey.BOOLEAN_IS_PORTRAIT,
                context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        store(DataKey.STRING_LANGUAGE, locale.getLanguage());
        store(DataKey.STRING_COUNTRY, locale.getCountry());
        // Minutes east of UTC, daylight saving included.
        store(DataKey.INT_TIME_ZONE_OFFSET, TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
        store(DataKey.STRING_SDK_VERSION, SDK_VERSION);
        String packageName = context.getPackageName();
        store(DataKey.STRING_PACKAGE_NAME, packageName);
        PackageManager packageManager = context.getPackageManager();
        store(DataKey.STRING_INSTALLER, packageManager.getInstallerPackageName(packageName));
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            store(DataKey.STRING_APP_VERSION, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            store(DataKey.STRING_APP_VERSION, null);
        }
    }

    @Override
    public void start() {
        refresh();
        started = true;
    }

    @Override
    public void register(ActionHandler handler) {
        if (started) {
            handler.onInitialized();
        }
    }
}
