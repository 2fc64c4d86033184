/*
 * Declares the contract for the SDK's component container. configure and setContext feed it an
 * SdkContext and an Android Context, the getters hand out shared services such as logging,
 * storage, sessions, networking and event sending, and startServices and stopServices bracket the
 * running period. Every getter can fail with ComponentException, which is nested here.
 */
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
 * Exposes the SDK's shared components.
 */
public interface ComponentProvider {

    void configure(SdkContext sdkContext);

    void setContext(Context context);

    UserPropertyStore getUserProperties() throws ComponentException;

    SessionManager getSessionManager() throws ComponentException;

    SessionObservable getSessionObservable() throws ComponentException;

    Logger getLogger() throws ComponentException;

    DataRegistry getDataRegistry() throws ComponentException;

    AbxConfig getAbxConfig() throws ComponentException;

    ApiClient getApiClient() throws ComponentException;

    DomainRepository getDomainRepository() throws ComponentException;

    EventSender getEventSender() throws ComponentException;

    DailyFirstOpenComponent getDailyFirstOpenComponent() throws ComponentException;

    Context getContext() throws ComponentException;

    EventFilter getEventFilter() throws ComponentException;

    void startServices();

    void stopServices();

    /**
     * It is checked, so callers of each getter must handle a component that could not be produced;
     * it carries only a message.
     */
    final class ComponentException extends Exception {
        public ComponentException(String message) {
            super(message);
        }
    }
}
