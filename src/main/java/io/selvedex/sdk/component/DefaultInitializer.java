/*
 * Each component sits in a LazyValue whose supplier builds it and gets its dependencies through
 * the other getters, so asking for one component builds the whole chain under it. For example,
 * getSessionManager builds the registry, the install info, the repository, the validator and the
 * legacy migrator, and the migrator in turn builds the user properties and the event sender. The
 * preference store needs getContext, and so does everything built on the registry, so setContext
 * has to run before any of these getters.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.session.DailyFirstOpenComponent;
import io.selvedex.sdk.component.session.InstallInfoCollector;
import io.selvedex.sdk.component.session.SessionManager;
import io.selvedex.sdk.component.session.SessionObservable;
import io.selvedex.sdk.configuration.SdkContext;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.core.network.ApiClient;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.storage.prefs.KeyValueStore;
import io.selvedex.sdk.storage.prefs.PreferenceStore;

/**
 * The ComponentProvider that CoreWrapper.startController creates. Each component is made once,
 * on first use, from the app context set by setContext; the services are the event upload timer
 * and the timers of the registered components.
 */
public final class DefaultInitializer implements ComponentProvider {
    private Context context;
    private SdkContext sdkContext;

    private final Logger logger = new Logger() {
        @Override
        public void warn(String message) {
            AbxLog.w(message, true);
        }

        @Override
        public void error(String message) {
            AbxLog.e(message, true);
        }
    };
    /**
     * The preference store is the root of most chains, so any getter that reaches it throws
     * ComponentException until setContext has run.
     */
    private final LazyValue<KeyValueStore> preferences =
            LazyValue.of(() -> new PreferenceStore(getContext()));
    private final LazyValue<DataRegistry> dataRegistry =
            LazyValue.of(() -> new DataRegistry(preferences.get(), logger));
    private final LazyValue<UserPropertyStore> userProperties =
            LazyValue.of(() -> new UserPropertyStore(preferences.get(), logger, getDataRegistry()));
    private final LazyValue<DeeplinkValidator> deeplinkValidator =
            LazyValue.of(() -> new DeeplinkValidator(getDataRegistry()));
    private final LazyValue<InstallInfoCollector> installInfo =
            LazyValue.of(() -> new InstallInfoCollector(getDataRegistry(), getContext()));
    /**
     * Building the migrator opens the legacy database and builds the event sender. Asking for the
     * session manager therefore also creates the EventUploader and registers its upload task.
     */
    private final LazyValue<LegacyMigrator> legacyMigrator = LazyValue.of(() -> new LegacyMigrator(
            getDataRegistry(), getUserProperties(), LegacyDatabase.open(getContext()), getEventSender()));
    /**
     * The session manager gets the same install info, validator and migrator that the other
     * getters hand out, because it reads the shared LazyValues instead of building its own.
     */
    private final LazyValue<SessionManager> sessionManager = LazyValue.of(() -> new SessionManager(
            getDataRegistry(), installInfo.get(), getDomainRepository(), deeplinkValidator.get(), legacyMigrator.get()));
    private final LazyValue<SessionObservable> sessionObservable =
            LazyValue.of(() -> new SessionObservable(getDataRegistry(), deeplinkValidator.get()));
    private final LazyValue<DailyFirstOpenComponent> dailyFirstOpenComponent =
            LazyValue.of(() -> new DailyFirstOpenComponent(getDataRegistry(), getDomainRepository()));
    private final LazyValue<AbxConfig> abxConfig = LazyValue.of(() -> new AbxConfig(getContext(), getDataRegistry()));
    private final LazyValue<ApiClient> apiClient = LazyValue.of(() -> new ApiClient(getContext(), getDataRegistry()));
    /**
     * The repository is given this provider itself rather than single components, so it can reach
     * any other component through the getters.
     */
    private final LazyValue<DomainRepository> repository = LazyValue.of(() -> new RepositoryImpl(this));
    /**
     * The EventUploader constructor sets EventUploadConfig's upload task, so the upload timer has
     * work to run only after this value has been built.
     */
    private final LazyValue<EventSender> eventUploader =
            LazyValue.of(() -> new EventUploader(getDataRegistry(), getContext(), getAbxConfig()));
    private final LazyValue<EventFilter> eventFilter = LazyValue.of(() -> new BlockedEventFilter(getDataRegistry()));

    /**
     * Keeps the context the controller runs against now.
     */
    @Override
    public void configure(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    @Override
    public void setContext(Context context) {
        // The context is held for the provider's whole lifetime. Taking the application context
        // means a short-lived context, such as an Activity, is not the one kept.
        this.context = context.getApplicationContext();
    }

    @Override
    public UserPropertyStore getUserProperties() throws ComponentException {
        return userProperties.get();
    }

    @Override
    public SessionManager getSessionManager() throws ComponentException {
        return sessionManager.get();
    }

    @Override
    public SessionObservable getSessionObservable() throws ComponentException {
        return sessionObservable.get();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public DataRegistry getDataRegistry() throws ComponentException {
        return dataRegistry.get();
    }

    @Override
    public AbxConfig getAbxConfig() throws ComponentException {
        return abxConfig.get();
    }

    @Override
    public ApiClient getApiClient() throws ComponentException {
        return apiClient.get();
    }

    @Override
    public DomainRepository getDomainRepository() throws ComponentException {
        return repository.get();
    }

    @Override
    public EventSender getEventSender() throws ComponentException {
        return eventUploader.get();
    }

    @Override
    public DailyFirstOpenComponent getDailyFirstOpenComponent() throws ComponentException {
        return dailyFirstOpenComponent.get();
    }

    @Override
    public Context getContext() throws ComponentException {
        if (context == null) {
            throw new ComponentException("No context: setContext was not called.");
        }
        return context;
    }

    @Override
    public EventFilter getEventFilter() throws ComponentException {
        return eventFilter.get();
    }

    /**
     * Makes the event uploader and starts its timer.
     */
    @Override
    public void startServices() {
        try {
            // Called only for its side effect: building the uploader sets the upload task before
            // the timer is started below, so the timer's first tick already has work. A
            // ComponentException, for example when there is no context, is only logged, and the
            // timer is not started.
            getEventSender();
            EventUploadConfig.Instance.getInstance().startTimer();
        } catch (ComponentException e) {
            logger.error(e.toString());
        }
    }

    /**
     * Stops the upload timer and the registered components' timers.
     */
    @Override
    public void stopServices() {
        // stopTimer clears its timer, so a later startServices schedules a fresh one. Queued
        // events stay in the uploader and are not sent here.
        EventUploadConfig.Instance.getInstance().stopTimer();
        ComponentRegistry.SingletonHolder.getInstance().dispose();
    }
}
