package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.session.DailyFirstOpenComponent;
import io.selvedex.sdk.component.session.SessionManager;
import io.selvedex.sdk.component.session.SessionObservable;
import io.selvedex.sdk.configuration.SdkContext;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.core.network.ApiClient;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.DomainRepository;

/**
 * Exposes the SDK's shared components. Several getter names do not match their return types, so go
 * by the type.
 */
public interface ComponentProvider {

    void configure(SdkContext sdkContext);

    void setContext(Context context);

    UserPropertyStore getUserProperties() throws ComponentException;

    SessionManager getStorage() throws ComponentException;

    SessionObservable getPreferences() throws ComponentException;

    Logger getLogger() throws ComponentException;

    DataRegistry getEventStore() throws ComponentException;

    AbxConfig getNetworkRequester() throws ComponentException;

    ApiClient getApiClient() throws ComponentException;

    DomainRepository getDomainRepository() throws ComponentException;

    EventSender getDeviceInfo() throws ComponentException;

    DailyFirstOpenComponent getScheduler() throws ComponentException;

    Context getContext() throws ComponentException;

    EventFilter getPreferenceStore() throws ComponentException;

    void startServices();

    void stopServices();

    /**
     * Checked exception type used as the E parameter of the suppliers that LazyValue wraps.
     */
    final class ComponentException extends Exception {
        public ComponentException(String message) {
            super(message);
        }
    }
}
