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
    private final LazyValue<KeyValueStore> preferences =
            LazyValue.of(() -> new PreferenceStore(getContext()));
    private final LazyValue<DataRegistry> eventStore =
            LazyValue.of(() -> new DataRegistry(preferences.get(), logger));
    private final LazyValue<UserPropertyStore> userProperties =
            LazyValue.of(() -> new UserPropertyStore(preferences.get(), logger, getEventStore()));
    private final LazyValue<DeeplinkValidator> deeplinkValidator =
            LazyValue.of(() -> new DeeplinkValidator(getEventStore()));
    private final LazyValue<InstallInfoCollector> installInfo =
            LazyValue.of(() -> new InstallInfoCollector(getEventStore(), getContext()));
    private final LazyValue<LegacyMigrator> legacyMigrator = LazyValue.of(() -> new LegacyMigrator(
            getEventStore(), getUserProperties(), LegacyDatabase.open(getContext()), getDeviceInfo()));
    private final LazyValue<SessionManager> sessionManager = LazyValue.of(() -> new SessionManager(
            getEventStore(), installInfo.get(), getDomainRepository(), deeplinkValidator.get(), legacyMigrator.get()));
    private final LazyValue<SessionObservable> sessionObservable =
            LazyValue.of(() -> new SessionObservable(getEventStore(), deeplinkValidator.get()));
    private final LazyValue<DailyFirstOpenComponent> scheduler =
            LazyValue.of(() -> new DailyFirstOpenComponent(getEventStore(), getDomainRepository()));
    private final LazyValue<AbxConfig> abxConfig = LazyValue.of(() -> new AbxConfig(getContext(), getEventStore()));
    private final LazyValue<ApiClient> apiClient = LazyValue.of(() -> new ApiClient(getContext(), getEventStore()));
    private final LazyValue<DomainRepository> repository = LazyValue.of(() -> new RepositoryImpl(this));
    private final LazyValue<EventSender> eventUploader =
            LazyValue.of(() -> new EventUploader(getEventStore(), getContext(), getNetworkRequester()));
    private final LazyValue<EventFilter> eventFilter = LazyValue.of(() -> new BlockedEventFilter(getEventStore()));

    /**
     * Keeps the context the controller runs against now.
     */
    @Override
    public void configure(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    @Override
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public UserPropertyStore getUserProperties() throws ComponentException {
        return userProperties.get();
    }

    @Override
    public SessionManager getStorage() throws ComponentException {
        return sessionManager.get();
    }

    @Override
    public SessionObservable getPreferences() throws ComponentException {
        return sessionObservable.get();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public DataRegistry getEventStore() throws ComponentException {
        return eventStore.get();
    }

    @Override
    public AbxConfig getNetworkRequester() throws ComponentException {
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
    public EventSender getDeviceInfo() throws ComponentException {
        return eventUploader.get();
    }

    @Override
    public DailyFirstOpenComponent getScheduler() throws ComponentException {
        return scheduler.get();
    }

    @Override
    public Context getContext() throws ComponentException {
        if (context == null) {
            throw new ComponentException("No context: setContext was not called.");
        }
        return context;
    }

    @Override
    public EventFilter getPreferenceStore() throws ComponentException {
        return eventFilter.get();
    }

    /**
     * Makes the event uploader and starts its timer.
     */
    @Override
    public void startServices() {
        try {
            getDeviceInfo();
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
        EventUploadConfig.Instance.getInstance().stopTimer();
        ComponentRegistry.SingletonHolder.getInstance().dispose();
    }
}
