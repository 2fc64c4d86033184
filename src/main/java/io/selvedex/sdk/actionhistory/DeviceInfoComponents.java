/*
 * Bundles the settings registry, the Android context and the SDK configuration into one holder
 * whose public fields the constructor fills, so all three can be handed around as a single object.
 */
package io.selvedex.sdk.actionhistory;

import android.content.Context;

import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.core.network.AbxConfig;

public final class DeviceInfoComponents {
    public DataRegistry settings;
    public Context context;
    public AbxConfig config;

    public DeviceInfoComponents(DataRegistry dataRegistry, Context context, AbxConfig config) {
        settings = dataRegistry;
        this.context = context;
        this.config = config;
    }
}
