/*
 * Serves the SDK's public calls once it is active, passing each one either to a short-lived task
 * or holder built on the DomainRepository or to components taken from the ComponentProvider. Most
 * component lookups go through SafeSupplier.attempt, so a getter that fails only skips its own
 * step; the two deeplink methods call the getters directly and log a ComponentException instead.
 * The facade also observes the session manager, the session observable and the daily first-open
 * component, and update feeds each observed AbxEvent into onEvent for submission. trackActivity
 * picks between first_open, push_open, deeplink_open and basic_open using the shared AppState
 * foreground flag and values stored in the registries.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.EventDispatcher;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SafeSupplier;
import io.selvedex.sdk.component.SessionState;
import io.selvedex.sdk.component.session.DailyFirstOpenComponent;
import io.selvedex.sdk.component.session.DailyFirstOpenTask;
import io.selvedex.sdk.component.session.DeferredDeeplinkCallback;
import io.selvedex.sdk.component.session.InstallInfoCollector;
import io.selvedex.sdk.component.session.SessionManager;
import io.selvedex.sdk.component.session.SessionObservable;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.actionhistory.StoreHolder;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DeviceRequest;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.request.ActionHistoryDeleteTask;
import io.selvedex.sdk.domain.request.ActionHistoryEntryDeleteTask;
import io.selvedex.sdk.domain.request.ActionHistoryQueryTask;
import io.selvedex.sdk.domain.request.ActionTypeTask;
import io.selvedex.sdk.domain.request.DeleteUserTask;
import io.selvedex.sdk.domain.request.DismissDialogTask;
import io.selvedex.sdk.domain.request.EmptyCallbackTask;
import io.selvedex.sdk.domain.request.EventSubmitTask;
import io.selvedex.sdk.domain.request.FlushHolder;
import io.selvedex.sdk.domain.request.HistoryPageTask;
import io.selvedex.sdk.domain.request.PushDataTask;
import io.selvedex.sdk.domain.request.RestartSdkTask;
import io.selvedex.sdk.domain.request.SendEventsHolder;
import io.selvedex.sdk.domain.request.SessionEndHolder;
import io.selvedex.sdk.domain.request.ValidationTask;
import io.selvedex.sdk.domain.request.WifiCallbackHolder;
import io.selvedex.sdk.utils.ComponentUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds two collaborators: the provider, for live components such as the session manager and
 * registries, and the repository, which every task and holder below is built on.
 */
public final class SelvedexFacade implements SdkContext, IObserver {

    /**
     * Assigned only in the constructor here; every component is fetched again through it on each
     * call rather than cached.
     */
    private ComponentProvider component;
    private DomainRepository domain;

    public SelvedexFacade(final ComponentProvider component, final DomainRepository domain) {
        this.component = component;
        this.domain = domain;
        // Each component getter can throw ComponentException, as the catch in handleDeepLink
        // shows. Each lookup is therefore attempted on its own, and this facade subscribes to each
        // component it gets, in place of the facade that a restart left there.
        SafeSupplier.attempt(component::getSessionManager).ifPresent(this::registerSessionObserver);
        SafeSupplier.attempt(component::getSessionObservable).ifPresent(this::registerDeeplinkObserver);
        SafeSupplier.attempt(component::getDailyFirstOpenComponent).ifPresent(this::registerUserObserver);
        SafeSupplier.attempt(component::getContext).ifPresent(context -> onDomainContextReady(domain, context));
        // Registers the wifi callback each time a facade is built, through a holder that exists
        // only for this call.
        new WifiCallbackHolder(domain).service.registerWifiCallback();
    }

    @Override
    public final Result<String>initialize(final Context context, final String appKey, final String secretKey) {
        // initialize does nothing in this state: whatever the arguments, it logs a warning and
        // returns an Error carrying the same formatted message.
        AbxLog.w(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "Active", "initialize"), true);
        return io.selvedex.sdk.domain.model.Error.of(
                String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                        "Active", "initialize")
        );
    }

    @Override
    public final Result<Empty>deleteUserData(final String user) {
        AbxLog.d("Delete user data api called!", true);
        // Runs synchronously and hands the task's Result back to the caller, unlike the history
        // methods below, which report only through their Completion.
        return new DeleteUserTask(domain, user).run();
    }

    @Override
    public final void flush() {
        new FlushHolder(domain).service.notifyEventListeners();
    }

    @Override
    public final void getActionHistory(
            final int skip,
            final int limit,
            final List<String> actionTypes,
            final Completion<Result<List<ActionHistory>>> onResultActionHistory) {
        // The task keeps the arguments and its service; they are read back from the task's fields
        // to make the paged query, and the result arrives through the callback.
        final HistoryPageTask task = new HistoryPageTask(domain, skip, limit, actionTypes, onResultActionHistory);
        task.service.getActionHistoryPage(task.skip, task.limit, task.actionTypes, task.callback);
    }

    @Override
    public final void trackActivity(final Activity activity) {
        // Must run before the foreground flag is set below, because onSessionOpen starts a new
        // session only when the flag is still false; setting it first would suppress every session
        // start.
        SafeSupplier.attempt(component::getSessionManager).ifPresent(storage -> onSessionOpen(activity, storage));
        // The app is in the foreground from here until CoreWrapper.onPause.
        AppState.Instance.getInstance().foreground.set(true);
        // Runs after the session has been opened; startSessionTimer creates at most one repeating
        // timer, so repeated calls here do not stack timers.
        SafeSupplier.attempt(component::getDailyFirstOpenComponent).ifPresent(SelvedexFacade::startSessionTimer);
    }

    @Override
    public final void handleDeepLink(final Intent intent) {
        try {
            final SessionManager sessionManager = component.getSessionManager();
            final SessionObservable sessionObservable = component.getSessionObservable();
            // Java binds the else below to the inner if, so when this outer test fails the method
            // ends silently. That happens when hasDeeplinkParameter holds for the session
            // manager's prefs while the app is in the background; in that case onSessionOpen's
            // deeplink_open branch is the path that deals with the link.
            if (!ComponentUtils.hasDeeplinkParameter(intent, sessionManager.prefs)
                    || AppState.Instance.getInstance().foreground.get())
                if (ComponentUtils.hasDeeplinkParameter(intent, sessionObservable.registry)) {
                    final Uri uri = ComponentUtils.getDeeplinkUri(intent);
                    if (uri == null) {
                        AbxLog.d("deeplink uri is null", true);
                        return;
                    } else {
                        final String data = uri.toString();
                        final Map<String, Object> param = ComponentUtils.parseQueryParameters(data);
                        // A link the validator rejects produces no event and no log, and the
                        // intent data is left as it was.
                        if (!sessionObservable.deeplinkValidator.isRejected(param)) {
                            // Query parameters are typed with the PREFIX rule before becoming the
                            // event's attributes; both numeric arguments are zero here.
                            final AbxEvent event = new AbxEvent(
                                    "abx",
                                    "deeplink_open",
                                    CommonUtils.parseValueWithDataType(param, CommonUtils.FixType.PREFIX),
                                    0, 0);
                            // The same event id is stored as both the last deeplink id and the
                            // last open id, tagged with the observable's class name, so later
                            // reads of either key point to this event.
                            sessionObservable.registry.put(new DataEntry(
                                    DataKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5, sessionObservable
                                    .getClass().getName(), true));
                            sessionObservable.registry.put(new DataEntry(
                                    DataKey.STRING_LAST_OPEN_ID, event.eventId, 5, sessionObservable
                                    .getClass().getName(), true));
                            // This facade is among those observers through
                            // registerDeeplinkObserver, so the event can reach onEvent through
                            // update.
                            sessionObservable.notifyObservers(event);
                            // The URI is read from the intent again; it was non-null a few lines
                            // above, so toString is called on a URI that exists.
                            EventDispatcher.InstanceHolder.getInstance().notifyObservers(ComponentUtils.getDeeplinkUri(intent).toString());
                            final DataRegistry repository = sessionObservable.registry;
                            // Strip the selvedex tracking parameters from the intent data before the app reads it.
                            if (intent != null && intent.getData() != null) {
                                // The data is decoded before parsing, and any '#' is turned into
                                // %23 so that text after it stays inside the query and
                                // getQueryParameter can still find the tracking parameters,
                                // instead of it being split off as a fragment.
                                Uri decodedUri = Uri.parse(Uri.decode(intent.getData().toString()));
                                if (decodedUri.toString().indexOf('#') != -1) {
                                    decodedUri = Uri.parse(decodedUri.toString().replaceAll("\\#", "%23"));
                                }
                                // Edits are made on this decoded string, and it becomes the
                                // intent's new data at the end.
                                String dataString = Uri.decode(intent.getDataString());
                                if (decodedUri != null && decodedUri.isHierarchical()) {
                                    if (decodedUri.getQueryParameter("abx_tid") != null) {
                                        final String tidParam = "abx_tid=" + decodedUri.getQueryParameter("abx_tid");
                                        final String tidPattern = decodedUri.getQuery().length() == tidParam.length()
                                                ? "?" + tidParam
                                                : dataString != null && dataString.length() - tidParam.length() == dataString.indexOf(tidParam)
                                                ? "&" + tidParam : tidParam + "&";
                                        if (!CommonUtils.isNullOrEmpty(dataString)) {
                                            // Pattern.quote makes '?' and '&' match literally, and
                                            // replaceFirst removes only the first match.
                                            dataString = dataString.replaceFirst(Pattern.quote(tidPattern), "");
                                        }
                                    } else {
                                        AbxLog.d("abx_tid doesn't exist", true);
                                    }
                                    // Same stripping rule as for abx_tid, now applied to
                                    // dataString after abx_tid has been removed.
                                    if (decodedUri.getQueryParameter("abx_tracker_id") != null) {
                                        final String trackerParam = "abx_tracker_id=" + decodedUri.getQueryParameter("abx_tracker_id");
                                        final String trackerPattern = decodedUri.getQuery().length() == trackerParam.length()
                                                ? "?" + trackerParam
                                                : dataString != null && dataString.length() - trackerParam.length() == dataString.indexOf(trackerParam)
                                                ? "&" + trackerParam : trackerParam + "&";
                                        if (!CommonUtils.isNullOrEmpty(dataString)) {
                                            dataString = dataString.replaceFirst(Pattern.quote(trackerPattern), "");
                                        }
                                    } else {
                                        AbxLog.d("abx_tracker_id doesn't exist", true);
                                    }
                                    // Null when no app key is stored; isAppLink receives it as
                                    // given.
                                    final String appKey = repository.getString(DataKey.STRING_APPKEY, null);
                                    // App links are tagged with is_used_abx_applink=true, unless
                                    // the decoded URI already carries that parameter, in which
                                    // case it is not appended a second time.
                                    if (ComponentUtils.isAppLink(decodedUri, appKey) && !CommonUtils.isNullOrEmpty(dataString)
                                            && decodedUri.getQueryParameter("is_used_abx_applink") == null) {
                                        dataString = Uri.parse(dataString).buildUpon()
                                                .appendQueryParameter("is_used_abx_applink", "true").build()
                                                .toString();
                                    }
                                    // The intent data is replaced only when at least one tracking
                                    // parameter was found or the URI is an app link; otherwise an
                                    // error is logged and the intent keeps its original data.
                                    if (decodedUri.getQueryParameter("abx_tid") == null
                                            && decodedUri.getQueryParameter("abx_tracker_id") == null
                                            && !ComponentUtils.isAppLink(decodedUri, appKey)) {
                                        AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                                    } else {
                                        intent.setData(Uri.parse(dataString));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
                    return;
                }

        } catch (final ComponentProvider.ComponentException exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
        }
    }

    @Override
    public final void trackEvent(final DataEntry entry) {
        // Only writes the entry to the local data registry; no event is submitted, and nothing
        // happens when the registry is unavailable.
        SafeSupplier.attempt(component::getDataRegistry).ifPresent(registry -> storeLocalData(entry, registry));
    }

    @Override
    public final void update(final Object obj) {
        // Observers pass an Object, which is cast to AbxEvent; any other type throws
        // ClassCastException here.
        this.onEvent((AbxEvent) obj);
    }

    @Override
    public final void clearSyncedActionHistoryInLocalDB(
            final Completion<Result<Empty>> onResultClear) {
        // Same task-then-service pattern: the callback is read back from the task and receives the
        // outcome of clearing the synced history.
        final EmptyCallbackTask task = new EmptyCallbackTask(domain, onResultClear);
        task.service.clearSyncedActionHistory(task.callback);
    }

    @Override
    public final void onEvent(final AbxEvent event) {
        // Every event from update, onUpdate and the deeplink observers ends in this one submit
        // call.
        new EventSubmitTask(domain).submit(event);
    }

    @Override
    public final void onUpdate(final ActionCheck check) {
        // Emits user_property_changed only when isEligible returns true for the check.
        if (this.isEligible(check))
            this.onEvent(new AbxEvent("abx", "user_property_changed", null, 0, 0));
    }

    @Override
    public final void deleteAllActionHistory(
            final String sdkToken,
            final ActionHistoryIdType idType,
            final Completion<Result<Empty>>  onResultDelete) {
        // The token is read back as task.key, and the delete is scoped by the id type.
        final ActionHistoryDeleteTask task = new ActionHistoryDeleteTask(domain, sdkToken, idType, onResultDelete);
        task.service.deleteActionHistoryByType(task.key, task.idType, task.callback);
    }

    @Override
    public final void fetchActionHistoryFromServer(
            final String sdkToken,
            final ActionHistoryIdType idType,
            final List<String> actionTypes,
            final Completion<Result<List<ActionHistory>>>  onResultHistory) {
        // Server fetch scoped by token and id type; task.keys carries the action-type filter
        // passed in.
        final ActionHistoryQueryTask task = new ActionHistoryQueryTask(domain, sdkToken, idType, actionTypes, onResultHistory);
        task.service.fetchActionHistoryByType(task.key, task.idType, task.keys, task.callback);
    }

    @Override
    public final void deleteActionHistory(
            final String sdkToken,
            final String historyId,
            final long timestamp,
            final Completion<Result<Empty>> onResultDelete) {
        // Deletes one entry named by its history id together with its timestamp.
        final ActionHistoryEntryDeleteTask task = new ActionHistoryEntryDeleteTask(domain, sdkToken, historyId, timestamp, onResultDelete);
        task.service.deleteActionHistory(task.key, task.historyId, task.timestamp, task.callback);
    }

    @Override
    public final void sendEvents(final String eventName, final List<JSONObject> events) {
        // Passes the raw JSON events to the holder's logger under one event name.
        new SendEventsHolder(domain).service.logEvents(eventName, events);
    }

    @Override
    public final void getAllActionHistory(
            final List<String> actionTypes,
            final Completion<Result<List<ActionHistory>>> onResultActionHistory) {
        // Unpaged variant of getActionHistory, filtered only by action types.
        final ActionTypeTask task = new ActionTypeTask(domain, actionTypes, onResultActionHistory);
        task.service.getActionHistoryList(task.actionTypes, task.callback);
    }

    @Override
    public final Result<Empty> restartSDK(final String userId) {
        AbxLog.d("Restart SDK api called!", true);
        // Like deleteUserData, runs synchronously and returns the task's Result.
        return new RestartSdkTask(domain, userId).run();
    }

    @Override
    public final Boolean isEligible(final ActionCheck check) {
        // Defers entirely to ValidationTask; onUpdate relies on this answer to decide whether to
        // emit an event.
        return new ValidationTask(domain).validate(check);
    }

    @Override
    public final void stop() {
        // Ends the session first, then dismisses the dialog if the context needs cleanup, then
        // notifies session end, and persists the registry last, after the earlier steps have run.
        SafeSupplier.attempt(component::getSessionManager).ifPresent(SessionManager::endSession);
        SafeSupplier.attempt(component::getContext).ifPresent(context -> this.onContextReady(context));
        new SessionEndHolder(domain).service.notifySessionEnd();
        SafeSupplier.attempt(component::getDataRegistry).ifPresent(DataRegistry::persist);
    }

    @Override
    public final void untrackActivity(final Activity activity) {
        // Handles a deeplink read from the Activity with the same guards as handleDeepLink, but
        // marks the link consumed instead of rewriting intent data.
        try {
            final SessionManager sessionManager = component.getSessionManager();
            final SessionObservable sessionObservable = component.getSessionObservable();
            if (!ComponentUtils.hasDeeplinkParameter(activity, sessionManager.prefs)
                    || AppState.Instance.getInstance().foreground.get())
                if (ComponentUtils.hasDeeplinkParameter(activity, sessionObservable.registry)) {
                    Uri uri = ComponentUtils.getDeeplinkUri(activity);
                    // There is no return here, but nothing follows this branch, so the method
                    // simply ends.
                    if (uri == null) {
                        AbxLog.d("deeplink uri is null", true);

                    } else {
                        final String data = uri.toString();
                        final Map<String, Object> param = ComponentUtils.parseQueryParameters(data);
                        if (!sessionObservable.deeplinkValidator.isRejected(param)) {
                            final AbxEvent event = new AbxEvent(
                                    "abx",
                                    "deeplink_open",
                                    CommonUtils.parseValueWithDataType(param, CommonUtils.FixType.PREFIX),
                                    0, 0);
                            sessionObservable.registry.put(new DataEntry(
                                    DataKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5, sessionObservable
                                    .getClass().getName(), true));
                            sessionObservable.registry.put(new DataEntry(
                                    DataKey.STRING_LAST_OPEN_ID, event.eventId, 5, sessionObservable
                                    .getClass().getName(), true));
                            sessionObservable.notifyObservers(event);
                            EventDispatcher.InstanceHolder.getInstance().notifyObservers(ComponentUtils.getDeeplinkUri(activity).toString());
                            // Marks the link consumed in the observable's registry after both
                            // notifications have gone out.
                            ComponentUtils.markDeeplinkConsumed(activity, sessionObservable.registry);
                        }
                    }
                } else {
                    AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
                    return;
                }

        } catch (final ComponentProvider.ComponentException exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
        }
    }

    @Override
    public final void reset() {
        // Clears only the local action history, asynchronously; sessions and registries are not
        // touched.
        domain.clearLocalActionHistoryAsync();
    }

    @Override
    public final void insertPushData(final String pushData) {
        final PushDataTask task = new PushDataTask(domain, pushData);
        // The push payload is read back from the task as task.key and inserted asynchronously.
        task.service.insertPushDataAsync(task.key);
    }

    /**
     * Opens a session on activity start. A pending end-of-session timer is cancelled instead,
     * continuing the current session. From the background it first closes an unfinished session,
     * then picks exactly one opening: first_open, push_open, deeplink_open or the basic_open
     * fallback.
     */
    private static void onSessionOpen(
            final Activity activity, final SessionManager sessionManager) {
        // When a timer is pending, only that timer is cancelled; no session event is emitted.
        if (sessionManager.timer != null)
            sessionManager.cancelTimer();
        else if (!AppState.Instance.getInstance().foreground.get()) {
            // A last session id that differs from the last ended id means that session was never
            // closed, so end_session is sent with its duration before the new one starts.
            if (!CommonUtils.isNullOrEmpty(sessionManager.lastSessionId)
                    && !sessionManager.lastSessionId.equals(sessionManager.lastEndSessionId))
                sessionManager.onEndSession(new AbxEvent("abx", "end_session",
                        null, 0, sessionManager.getSessionDuration()));
            // No stored first-open id is treated as a first launch, unless the legacy migration
            // succeeds; in that case control falls through to basic_open.
            if (sessionManager.installInfo.prefs.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null) {
                if (!sessionManager.legacyMigrator.migrate()) {
                    final Map<String, Object> attributes = sessionManager.installInfo.buildInstallAttributes();
                    AbxLog.d("FirstOpen start", true);
                    // first_open carries the install attributes built just above.
                    sessionManager.startSession("first_open", attributes);
                    AbxLog.d("FirstOpen finished successfully", true);
                    final InstallInfoCollector installInfo = sessionManager.installInfo;
                    final DataRegistry prefs = installInfo.prefs;
                    final String adid = prefs.getString(DataKey.STRING_ADID, null);
                    AbxLog.d("getDeferredDeeplink start ::: ", true);
                    // The deferred deeplink request goes out only when an advertising id is
                    // stored; otherwise a warning is logged and first_open still completes.
                    if (adid != null) {
                        final ApiConnectionManager connection =
                                new ApiConnectionManager(new DeferredDeeplinkCallback(installInfo));
                        // The id and app key for the request are read through a StoreHolder
                        // wrapping the same prefs.
                        final StoreHolder identity = new StoreHolder(installInfo.prefs);
                        final String identityAdid = identity.store.getString(DataKey.STRING_ADID, null);
                        final String appKey = identity.store.getString(DataKey.STRING_APPKEY, null);
                        final DeviceRequest request = new DeviceRequest("and", identityAdid, appKey);
                        // The DeferredDeeplinkCallback built from installInfo handles the
                        // response.
                        connection.send(new HttpRequest(installInfo.prefs, installInfo.context).post(request));
                    } else {
                        AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                    }
                    // Marks any deeplink on this activity as consumed and returns, so basic_open
                    // does not also start.
                    ComponentUtils.markDeeplinkConsumed(activity, sessionManager.prefs);
                    return;
                }
            } else {
                if (!ComponentUtils.hasDeeplinkParameter(activity, sessionManager.prefs)) {
                    // A push open is used only while the shared SessionState flag is set;
                    // getAndSet(false) clears it, so the next open without a deeplink falls back
                    // to basic_open.
                    if (SessionState.SingletonHolder.getInstance().initialized.get()) {
                        sessionManager.startSession("push_open", SessionState.SingletonHolder.getInstance().attributes);
                        SessionState.SingletonHolder.getInstance().initialized.getAndSet(false);
                        return;
                    }
                } else {
                    // A null URI or a rejected link falls through to basic_open; a valid one
                    // starts deeplink_open with the parsed query parameters as attributes.
                    final Uri uri = ComponentUtils.getDeeplinkUri(activity);
                    if (uri == null) {
                        AbxLog.d("deeplink uri is null", true);
                    } else {
                        final String data = uri.toString();
                        final Map<String, Object> param = ComponentUtils.parseQueryParameters(data);
                        if (!sessionManager.deeplinkValidator.isRejected(param)) {
                            sessionManager.startSession("deeplink_open", param);
                            EventDispatcher.InstanceHolder.getInstance().notifyObservers(data);
                            ComponentUtils.markDeeplinkConsumed(activity, sessionManager.prefs);
                            return;
                        }
                    }
                }
            }
            // Reached when no earlier branch returned: after a migration, a rejected or missing
            // deeplink, or a launch that is neither first open nor push.
            sessionManager.startSession("basic_open", null);
        }
    }

    /**
     * Uses the domain field; onDomainContextReady below does the same for the constructor, taking
     * the repository as a parameter.
     */
    private void onContextReady(final Context context) {
        if (ComponentUtils.needsCleanup(context))
            new DismissDialogTask(domain).run();
    }

    private static void storeLocalData(final DataEntry entry, final DataRegistry registry) {
        registry.put(entry);
    }

    /**
     * removeIf drops every facade already registered, this one included, and then adds this one,
     * so the list keeps a single facade and each observed event is submitted only once.
     */
    private void registerDeeplinkObserver(final SessionObservable sessionObservable) {
        sessionObservable.observers.removeIf(SelvedexFacade.class::isInstance);
        sessionObservable.observers.add(this);
    }

    private void registerSessionObserver(final SessionManager sessionManager) {
        sessionManager.observers.removeIf(SelvedexFacade.class::isInstance);
        sessionManager.observers.add(this);
    }

    /**
     * Creates the timer only when none exists: DailyFirstOpenTask first runs after 60000 ms and
     * then every 60000 ms after that. Nothing here cancels the timer.
     */
    private static void startSessionTimer(final DailyFirstOpenComponent scheduler) {
        if (scheduler.timer == null) {
            scheduler.timer = new Timer();
            scheduler.timer.schedule(
                    new DailyFirstOpenTask(scheduler),
                    60000L, 60000L
            );
        }
    }

    private static void onDomainContextReady(final DomainRepository domain, final Context context) {
        if (ComponentUtils.needsCleanup(context))
            new DismissDialogTask(domain).run();
    }

    /**
     * Same replace-then-add rule as the other registrations, applied to the daily first-open
     * component's observers.
     */
    private void registerUserObserver(final DailyFirstOpenComponent scheduler) {
        scheduler.observers.removeIf(SelvedexFacade.class::isInstance);
        scheduler.observers.add(this);
    }
}
