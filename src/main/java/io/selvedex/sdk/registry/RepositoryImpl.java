/*
 * Implements the SDK's domain repository on Android. It filters analytics events and forwards them
 * to the event sender, runs the user-delete and SDK-restart requests, fetches the app config and
 * in-app messages, keeps a local action-history store in step with the server, and shows in-app
 * messages on the current activity. Two single-thread executors keep work in order: one handles
 * in-app message storage, display and activity tracking, and the other handles action-history
 * database and network work. Deleting user data drops both databases, stops both executors and
 * wipes the registry except the app and secret keys. A successful restart recreates the tables and
 * executors.
 */
package io.selvedex.sdk.registry;

import static io.selvedex.sdk.core.data.DataKey.BOOLEAN_IS_SDK_STOPPED;
import static io.selvedex.sdk.core.data.DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC;
import static io.selvedex.sdk.core.data.DataKey.LONG_EVENT_ORDER_NO;
import static io.selvedex.sdk.core.data.DataKey.LONG_GDPR_FORGETME;
import static io.selvedex.sdk.core.data.DataKey.LONG_GDPR_FORGETME_SERVER_SYNC;
import static io.selvedex.sdk.core.data.DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE;
import static io.selvedex.sdk.core.data.DataKey.LONG_SESSION_ORDER_NO;
import static io.selvedex.sdk.core.data.DataKey.STRING_APPKEY;
import static io.selvedex.sdk.core.data.DataKey.STRING_INIT_RESTART_EVENT_DATETIME;
import static io.selvedex.sdk.core.data.DataKey.STRING_IN_APP_MESSAGE_CHECKSUM;
import static io.selvedex.sdk.core.data.DataKey.STRING_PREV_ID;
import static io.selvedex.sdk.core.data.DataKey.STRING_SECRETKEY;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.EventSender;
import io.selvedex.sdk.component.SafeSupplier;
import io.selvedex.sdk.component.SocketPingScheduler;
import io.selvedex.sdk.component.UserPropertyStore;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.SdkConfig;
import io.selvedex.sdk.history.ActionHistoryRepository;
import io.selvedex.sdk.actionhistory.ActionHistoryBatchBuilder;
import io.selvedex.sdk.actionhistory.ActionHistoryBuilder;
import io.selvedex.sdk.actionhistory.ErasureRequestBuilder;
import io.selvedex.sdk.actionhistory.EventModelBuilder;
import io.selvedex.sdk.actionhistory.DeviceInfoComponents;
import io.selvedex.sdk.actionhistory.DeviceInfoBuilder;
import io.selvedex.sdk.actionhistory.RestartModelProvider;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.inappmessage.InAppMessage;
import io.selvedex.sdk.inappmessage.InAppMessageDialog;
import io.selvedex.sdk.inappmessage.InAppMessageFactories;
import io.selvedex.sdk.inappmessage.InAppMessageFactory;
import io.selvedex.sdk.inappmessage.InAppMessageImageLoader;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionRequest;
import io.selvedex.sdk.domain.model.ActionHistoryRequest;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SdkState;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.UserRequest;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.ComponentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method here is synchronized. currentActivity, dialog and the executor fields are read and
 * replaced both from caller threads and from executor threads, so the only ordering comes from
 * which executor a task is submitted to.
 */
@SuppressWarnings("Convert2MethodRef")
public final class RepositoryImpl implements DomainRepository {

    /**
     * Supplies the collaborators at construction. It is also queried lazily through SafeSupplier
     * for the user properties, event filter, event sender and context, and a component it cannot
     * supply just skips that step.
     */
    private ComponentProvider environment;
    /**
     * Key-value registry shared with the builders and HTTP requests, and package-visible.
     * clearLocalUserData replaces its map and clears its store, so values read from it before a
     * delete are stale afterwards.
     */
    DataRegistry preferences;
    private Context context;

    /**
     * Passed to the request builders that assemble device information for in-app message and
     * action-history calls.
     */
    private AbxConfig abxConfig;

    // for inAppMessage
    InAppMessageImageLoader inAppMessageStore;
    /**
     * Holds one factory per in-app message type; showInAppMessage picks from it by the message's
     * type string.
     */
    private InAppMessageFactories factories;
    /**
     * The dialog a factory hands back after showing a message; dismissDialog closes it and drops
     * the reference.
     */
    private InAppMessageDialog dialog;
    /**
     * The last resumed activity. It is written only on inAppMessageExecutor but read on the
     * caller's thread by showInAppMessageFromJson before a task is submitted.
     */
    private Activity currentActivity;
    /**
     * Serializes response inserts, message display, frequency-cap resets and activity tracking so
     * they never interleave. clearLocalUserData shuts it down and initializeSdk replaces it.
     */
    ExecutorService inAppMessageExecutor;

    // to handle ActionHistory
    private ActionHistoryRepository actionHistoryStore;
    /**
     * Runs every action-history query, write and related network call one at a time.
     * clearLocalUserData shuts it down and initializeSdk creates a new one.
     */
    private ExecutorService actionHistoryExecutor;

    // repeats while Wi-Fi is connected
    SocketPingScheduler repeatScheduler;
    private ConnectivityManager connectivityManager;
    /**
     * Kept so clearLocalUserData can unregister it. It stays null below API 21 and until
     * registerWifiCallback runs.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * If the provider throws a ComponentException, every field after the failing call stays null.
     * The executor null checks in the public methods then give an error completion or a silent
     * no-op for those calls.
     */
    public RepositoryImpl(ComponentProvider environment) {
        this.environment = environment;

        try {
            preferences = environment.getDataRegistry();
            context = environment.getContext();

            // Built before the factories because the factories are constructed with this loader.
            inAppMessageStore = new InAppMessageImageLoader(context, preferences);

            inAppMessageExecutor = Executors.newSingleThreadExecutor();
            factories = new InAppMessageFactories(inAppMessageStore);

            abxConfig = environment.getAbxConfig();

            actionHistoryStore = new ActionHistoryRepository(context, preferences);
            actionHistoryExecutor = Executors.newSingleThreadExecutor();

        } catch (ComponentProvider.ComponentException ignored) {
            // components stay unset when the provider cannot supply them
        }
    }

    @Override
    public final Boolean applyUserPropertyChanges(final ActionCheck action) {
        // The AtomicBoolean lets the lambda write the result. It stays false when the provider
        // cannot supply user properties, so the caller sees the same false as a rejected change.
        final AtomicBoolean result = new AtomicBoolean(false);
        SafeSupplier.attempt(environment::getUserProperties)
                .ifPresent(userProperties -> result.getAndSet(userProperties.applyChanges(action)));
        return result.get();
    }

    @Override
    public final void applySdkConfig() {
        // Loads the config values held in the registry into the SdkConfig singleton.
        // requestAppConfig saves a fresh response before applying it the same way.
        SdkConfig.Instance.getInstance().applyConfig(preferences);
    }

    @Override
    public final void getActionHistoryPage(
            final int page,
            final int size,
            final List<String> actionTypes,
            final Completion<Result<List<ActionHistory>>> completion) {

        // This error completion runs on the caller's thread. Results of submitted work are
        // delivered on the action-history thread instead.
        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        // The page, size and type list are passed unchanged to the store's paged query.
        actionHistoryExecutor.submit(() -> handleActionHistoryPage(completion, page, size, actionTypes));
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        // Once closeDatabase or a delete has shut the executor down, this is a no-op, and the
        // resumed activity is never recorded.
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            inAppMessageExecutor.submit(() -> setActivity(activity));
        }
    }

    @Override
    public final void clearSyncedActionHistory(
            final Completion<Result<Empty>> completion) {

        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }

        // Runs the store's clear of synced rows on the action-history thread and hands its Result
        // straight to the completion.
        actionHistoryExecutor.submit(() -> handleClearSyncedActionHistory(completion));
    }

    @Override
    public final void logEvent(final AbxEvent event) {
        // check in blacklist
        if (SdkConfig.Instance.getInstance().isBlockedEvent(event.eventName, event.group)) {
            // A blocked event is dropped before filtering, model building and the update of the
            // previous event id.
            return;
        }
        // re-check with the custom event filter
        boolean filtered = SafeSupplier.attempt(environment::getEventFilter)
                .map(filter -> filter.isFiltered(event))
                .orElse(Boolean.FALSE);
        // A filter verdict counts only when the provider supplies a filter. Without one, orElse
        // gives false and the event goes through.
        if (filtered) {
            return;
        }
        // This is null when no user property store can be supplied, because createEventModel
        // builds only inside that callback.
        EventLog eventLog = createEventModel(event);
        if (eventLog == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            // The early return also skips the update of STRING_PREV_ID and the session-end check.
            return;
        }
        // hand the event model to the event observer
        SafeSupplier.attempt(environment::getEventSender)
                .ifPresent(deviceInfo -> deviceInfo.addEvent(eventLog));
        // remember this event as the previous one
        preferences.put(
                new DataEntry(
                        STRING_PREV_ID,
                        event.eventId,
                        5,
                        RepositoryImpl.class.getName(),
                        true));
        // finalize a session if needed
        SafeSupplier.attempt(environment::getContext)
                .ifPresent(ctx -> endSessionIfNeeded(event, ctx));
    }

    /**
     * Three conditions must all hold: the process is not in the foreground, AppState does not
     * report foreground, and the event is named end_session. Only then does the sender's session
     * end run. An end_session logged while the app is visible leaves the session open.
     */
    private void endSessionIfNeeded(final AbxEvent event, Context context) {
        boolean shouldEndSession = !ComponentUtils.isForegroundProcess(context)
                && !AppState.Instance.getInstance().foreground.get()
                && event.eventName.equals("end_session");
        if (shouldEndSession) {
            notifySessionEnd();
        }
    }


    @Override
    public final void showInAppMessageFromJson(final String json) {
        // Reads -1 when the flag was never stored. Any value other than 1 disables in-app messages
        // here and in requestInAppMessages.
        final long inApp = preferences.getLong(LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
        if (inApp != 1L) return;

        if (inAppMessageExecutor == null || inAppMessageExecutor.isShutdown()) return;

        // Ensure you have a valid activity.
        if (currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }
        // showInAppMessage checks the activity again, because a queued onActivityPaused task may
        // clear it before this task runs.
        inAppMessageExecutor.submit(() -> showInAppMessage(json));
    }

    @Override
    public final void deleteActionHistoryByType(
            final String sdkToken,
            final ActionHistoryIdType filterType,
            final Completion<Result<Empty>> completion) {

        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        // The local clear and the remote delete both run on the action-history thread, local
        // first.
        actionHistoryExecutor.submit(
                () -> deleteAllActionHistory(completion, filterType, sdkToken));
    }

    @Override
    public final void fetchActionHistoryByType(
            final String sdkToken,
            final ActionHistoryIdType idType,
            final List<String> actionTypes,
            final Completion<Result<List<ActionHistory>>> completion) {

        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        // The server sync and the later outdated-push cleanup run together in one task on the
        // action-history thread.
        actionHistoryExecutor.submit(
                () -> fetchActionHistory(idType, actionTypes, sdkToken, completion));
    }

    @Override
    public final void deleteActionHistory(
            final String sdkToken,
            final String historyId,
            final long sdkTimeStamp,
            final Completion<Result<Empty>> completion) {

        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        // The history id and timestamp select both the local row and the remote delete request.
        actionHistoryExecutor.submit(
                () -> deleteActionHistoryEntry(historyId, sdkTimeStamp, completion, sdkToken));
    }

    @Override
    public final void logEvents(final String eventName, final List<JSONObject> pageParams) {
        // Auto events are always checked against group abx. The custom filter sees the name as
        // abx:<eventName>, so eventName login is checked as abx:login.
        if (SdkConfig.Instance.getInstance().isBlockedEvent(eventName, "abx")) {
            return;
        }
        // re-check with the custom event filter
        boolean filtered = SafeSupplier.attempt(environment::getEventFilter)
                .map(filter -> {
                    String extensionFormatEventName = "abx:" + eventName;
                    return filter.isFilteredEventName(extensionFormatEventName);
                })
                .orElse(Boolean.FALSE);
        if (filtered) return;

        // One timestamp, event id and event time are derived once here. Every page event built
        // below shares them.
        long eventTime = System.currentTimeMillis();
        String autoEventId = CommonUtils.randomUUIDWithCurrentTime(eventTime);
        String autoEventTime = CommonUtils.getCurrentUTCInDBFormat(eventTime);
        String prevId = preferences.getString(STRING_PREV_ID, null);

        // Each counter is incremented once per call, however many pages there are, so a call with
        // three pages still advances each counter by one.
        long sessionOrderNo = preferences.increment(LONG_SESSION_ORDER_NO);
        long eventOrderNo = preferences.increment(LONG_EVENT_ORDER_NO);
        // Pages are numbered from 1 in list order.
        int pageNumber = 1;

        // Each page object is changed in place before its map is taken, so the caller's
        // JSONObjects gain an abx:page entry. With three objects, they get page values for 1, 2
        // and 3.
        for (JSONObject params : pageParams) {
            try {

                JSONObject abxPageParam = new JSONObject();
                abxPageParam.put("abx:page", pageNumber);

                JSONObject abxPageEventParam = CommonUtils.parseValueWithDataType(
                        abxPageParam, CommonUtils.FixType.PREFIX);
                // Stores the string that the prefix typing produces for the page number, not the
                // bare integer.
                params.put("abx:page", abxPageEventParam.getString("abx:page"));

            } catch (JSONException exception) {
                // If the JSON step fails, the page is still sent, just without the page entry.
                AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            }
            AbxEvent autoEvent = new AbxEvent(
                    autoEventId,
                    prevId,
                    "abx",
                    eventName,
                    CommonUtils.getMapFromJSONObject(params),
                    sessionOrderNo,
                    eventOrderNo,
                    autoEventTime
            );

            // Events are built one page at a time, each with the current user properties.
            EventLog autoEventModel = createEventModel(autoEvent);
            if (autoEventModel == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                // Returning here stops the loop. The remaining pages are not sent and
                // STRING_PREV_ID is not updated.
                return;
            }
            SafeSupplier.attempt(environment::getEventSender)
                    .ifPresent(deviceInfo -> deviceInfo.addEvent(autoEventModel));

            // Incremented only after the event is handed to the sender, so numbers stay
            // consecutive across pages that were sent.
            pageNumber++;
        }

        // remember this event as the previous one
        preferences.put(
                new DataEntry(
                        STRING_PREV_ID,
                        autoEventId,
                        5,
                        RepositoryImpl.class.getName(),
                        true));
    }

    @Override
    public final void getActionHistoryList(
            final List<String> actionTypes,
            final Completion<Result<List<ActionHistory>>> completion) {

        if (actionHistoryExecutor == null || actionHistoryExecutor.isShutdown()) {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
            return;
        }
        // Returns every stored history matching the given types, with no paging, on the
        // action-history thread.
        actionHistoryExecutor.submit(() -> handleActionHistoryList(completion, actionTypes));
    }

    @Override
    public final Result<Empty> deleteUser(String userId) {
        try {
            // The DELETE request type decides which model the provider builds from the environment
            // and the user id.
            RestartModelProvider modelProvider = new RestartModelProvider(
                    environment, userId, UserRequest.UserRequestType.DELETE);
            // make request model
            final UserRequest requestModel = modelProvider.buildInitializeRestartModel();
            // DEBUG LOG: user data
            AbxLog.d(requestModel.getJson().toString(4), true);
            AbxLog.d(requestModel.getPath(), true);
            // The request is built and posted with the registry and context. parseResult below
            // decides success from it.
            HttpRequest api = new HttpRequest(preferences, context).post(requestModel);
            boolean succeeded = ApiConnectionManager
                    .parseResult(api)
                    .onSuccess(response -> onDeleteUserDataConnected(response))
                    .onFailure(error -> onDeleteUserDataFailed(error))
                    .isSucceeded();
            return succeeded
                    ? Success.empty()
                    : Error.of("Delete API Request Error");
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: " + e.getMessage(), true);
            // Any exception, including one thrown inside clearLocalUserData from a handler, is
            // logged and returned as an Error rather than rethrown.
            return Error.of(e);
        }
    }

    @Override
    public final void notifyEventListeners() {
        SafeSupplier.attempt(environment::getEventSender)
                .ifPresent(EventSender::dispatch);
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            inAppMessageExecutor.submit(() -> clearActivity(activity));
        }
    }

    /**
     * Picks the request from the stored SDK state. After a synced delete, it builds the
     * initialize-restart model from a RESTART provider. In INIT_RESTART_NOT_SYNCED, it builds the
     * restart model from an INITIALIZE provider. Any other state gets the initialize-restart model
     * from an INITIALIZE provider.
     */
    @Override
    public final Result<Empty> restartSdk(String userId) {
        try {
            final RestartModelProvider modelProvider;
            final UserRequest requestModel;

            if (ComponentUtils.getSdkState(preferences) != SdkState.DELETE_SYNCED) {
                modelProvider = new RestartModelProvider(
                        environment, userId, UserRequest.UserRequestType.INITIALIZE);
                // The state is read again here. The INITIALIZE provider yields the restart model
                // only for the pending-restart state.
                if (ComponentUtils.getSdkState(preferences) == SdkState.INIT_RESTART_NOT_SYNCED) {
                    requestModel = modelProvider.buildRestartModel();
                } else {
                    requestModel = modelProvider.buildInitializeRestartModel();
                }

            } else {
                modelProvider = new RestartModelProvider(
                        environment, userId, UserRequest.UserRequestType.RESTART);
                requestModel = modelProvider.buildInitializeRestartModel();
            }

            // DEBUG LOG: user data
            AbxLog.d(requestModel.getJson().toString(4), true);
            AbxLog.d(requestModel.getPath(), true);
            final HttpRequest api = new HttpRequest(preferences, context).post(requestModel);
            // Both handlers call initializeSdk with the success flag, so the stopped flags are
            // updated whether or not the server answered, except when a pending restart fails
            // again.
            final boolean succeeded = ApiConnectionManager
                    .parseResult(api)
                    .onSuccess(response -> onRestartConnected(response))
                    .onFailure(error -> onRestartFailed(error))
                    .isSucceeded();

            return succeeded
                    ? Success.empty()
                    : Error.of("Restart API Request Error");

        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
            return Error.of(e);
        }
    }

    @Override
    public final void notifySessionStart() {
        // Does nothing when the provider has no event sender.
        SafeSupplier.attempt(environment::getEventSender)
                .ifPresent(EventSender::onSessionStart);
    }

    @Override
    public final void notifySessionEnd() {
        // Also called from endSessionIfNeeded when an end_session event arrives in the background.
        SafeSupplier.attempt(environment::getEventSender)
                .ifPresent(EventSender::onSessionEnd);
    }

    @Override
    public final void insertPushDataAsync(final String json) {
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            // The payload is dropped silently when the action-history executor is missing or shut
            // down, for example after a delete.
            actionHistoryExecutor.submit(() -> insertPushData(json));
        }
    }

    @Override
    public final void requestAppConfig() {
        // A true result from isDisabled ends the call; the callback handed to it does nothing.
        if (ComponentUtils.isDisabled(
                preferences,
                () -> emptyCallback())) {
            return;
        }

        // Checked after isDisabled. An all-stop state skips the request with only a debug log.
        if (ComponentUtils.isAllStopped(preferences)) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }

        AbxLog.d("Trying to get application settings..", false);

        // DEBUG LOG: App config API
        AbxLog.d("requestAppConfig API called!", true);

        try {
            final ApiConnectionManager.ResponseCallback apiCallback = new ApiConnectionManager.ResponseCallback() {
                @Override
                public void onSuccess(final String response, final int responseCode) {
                    AbxLog.d("App-Config : connectSuccess ! : " + response, true);

                    // The response is saved first and then applied, so applyConfig reads the
                    // stored response just received.
                    SdkConfig.Instance.getInstance().saveConfig(response, preferences);
                    SdkConfig.Instance.getInstance().applyConfig(preferences);
                }

                @Override
                public void onError(int responseCode) {
                    // On an error nothing is saved, and the previously stored config stays in
                    // effect.
                    AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file.... "
                            + " responseCode : " + responseCode, true);
                }
            };

            final ApiConnectionManager connection = new ApiConnectionManager(apiCallback);

            final String appKey =
                    preferences.getString(STRING_APPKEY, null);
            final String endPoint = ApiEndpoints.APP_CONFIG_URL_FORMAT;

            // The stored app key fills the endpoint format's placeholder.
            String url = String.format(endPoint, appKey);

            // set URL & method of the http request
            final HttpRequest api = new HttpRequest(preferences, context);
            api.url = url;
            // The URL and method are set directly rather than through post, so this request is a
            // GET with no body model.
            api.method = HttpRequest.HttpMethod.GET;
            connection.send(api);

        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
        }
    }

    @Override
    public final void requestGdprForget() {
        try {
            final ApiConnectionManager.ResponseCallback callback = new ApiConnectionManager.ResponseCallback() {
                @Override
                public void onSuccess(final String response, final int responseCode) {
                    AbxLog.d("GDPR connect success!!", true);

                    // set data
                    preferences.put(new DataEntry(
                            LONG_GDPR_FORGETME,
                            1L,
                            5,
                            getClass().getName(),
                            true));
                    // Inside the anonymous callback, getClass() is the callback class, so these
                    // entries record its name rather than RepositoryImpl's.
                    preferences.put(new DataEntry(
                            LONG_GDPR_FORGETME_SERVER_SYNC,
                            1L,
                            5,
                            getClass().getName(),
                            true));
                }

                @Override
                public void onError(int responseCode) {
                    AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);

                    // set data
                    preferences.put(new DataEntry(
                            LONG_GDPR_FORGETME,
                            1L,
                            5,
                            getClass().getName(),
                            true));
                    // A sync value of 0 marks the forget request as not yet delivered to the
                    // server.
                    preferences.put(new DataEntry(
                            LONG_GDPR_FORGETME_SERVER_SYNC,
                            0L,
                            5,
                            getClass().getName(),
                            true));
                }
            };

            final ApiConnectionManager connection = new ApiConnectionManager(callback);

            // Creating GDPR Model
            final ErasureRequestBuilder builder = new ErasureRequestBuilder(preferences);
            // The builder takes everything it needs for the erasure request from the registry.
            final ErasureRequest requestModel = builder.createErasureRequest();

            AbxLog.d("GDPRModel : " + requestModel.getJson().toString(4), true);

            HttpRequest api = new HttpRequest(preferences, context).post(requestModel);
            // The request goes out on the caller's thread, because no executor is used here.
            connection.send(api);

        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }

        // persist regardless of the request outcome
        preferences.persist();
    }

    /**
     * Does nothing below API 21. Each call creates a new scheduler and a new callback. Wi-Fi
     * becoming available starts the scheduler, and losing Wi-Fi disposes it.
     */
    @Override
    public final void registerWifiCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API level 21
            repeatScheduler = new SocketPingScheduler(preferences);

            // Networks 의 상태 변화를 알기 위한 부분
            connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Cleared before the new callback is assigned, so the field never points at a
            // half-built callback.
            networkCallback = null;
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Only Wi-Fi transports match, so cellular changes never reach these callbacks.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // The callback reads the repeatScheduler field when it fires, so after a later
                    // registerWifiCallback it drives the newest scheduler.
                    repeatScheduler.onWifiConnected();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                    repeatScheduler.dispose();
                }
            };
            // clearLocalUserData unregisters through the networkCallback field, which holds only
            // the last registered callback.
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    @Override
    public final void resetFrequencyCapAsync() {
        if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
            // Runs on the in-app executor so the reset cannot interleave with message display or
            // response inserts.
            inAppMessageExecutor.submit(() -> resetFrequencyCap());
        }
    }

    @Override
    public final void dismissDialog() {
        // The reference is dropped whether or not the dialog was still showing.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Shuts down only the in-app message executor, which lets tasks already queued finish, then
     * closes the in-app message database. The action-history executor keeps running.
     */
    @Override
    public final void closeDatabase() {
        if (inAppMessageExecutor != null) {
            inAppMessageExecutor.shutdown();
        }
        inAppMessageStore.dbHelper.getWritableDatabase().close();
    }

    @Override
    public final void requestInAppMessages() {
        // The same active flag gate as showInAppMessageFromJson, so no request is made while the
        // flag is not 1.
        final long inApp = preferences.getLong(LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
        if (inApp != 1L) return;

        AbxLog.d("inAppMessageApiConnection start ::: ", true);
        try {
            final ApiConnectionManager.ResponseCallback callback = new ApiConnectionManager.ResponseCallback() {

                // A response that fails JSON parsing is logged and not stored.
                private void insertResponse(final String response) {
                    try {
                        inAppMessageStore.insertApiResponse(response);
                    } catch (JSONException e) {
                        AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
                    }
                }

                @Override
                public void onSuccess(final String response, final int responseCode) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectSuccess !! response: "
                            + response, true);
                    // The insert goes to the in-app executor so stored messages change on the same
                    // thread that reads them for display.
                    if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
                        inAppMessageExecutor.submit(() -> insertResponse(response));
                    }
                }

                @Override
                public void onError(int responseCode) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
                }
            };

            final ApiConnectionManager connection = new ApiConnectionManager(callback);

            // Bundles the registry, context and config that DeviceInfoBuilder reads.
            final DeviceInfoComponents components = new DeviceInfoComponents(preferences, context, abxConfig);
            // The request carries the device info and the stored message checksum.
            final InAppMessageRequest requestModel = new InAppMessageRequest(
                    new DeviceInfoBuilder(
                            components.settings,
                            components.context,
                            components.config)
                            .buildDeviceInfo(),
                    components.settings.getString(STRING_IN_APP_MESSAGE_CHECKSUM, "")
            );

            AbxLog.d("inAppMessageRequest: " + requestModel.getJson().toString(4), true);
            AbxLog.d("inAppMessageRequest: " + ApiEndpoints.IN_APP_MESSAGE_URL, true);

            final HttpRequest api = new HttpRequest(preferences, context).post(requestModel);

            // The send itself runs on the executor, so this method returns before the request
            // starts. If the executor is gone, nothing is sent.
            if (inAppMessageExecutor != null && !inAppMessageExecutor.isShutdown()) {
                inAppMessageExecutor.submit(() -> connection.send(api));
            } else {
                AbxLog.d("inAppMessageExecutorService is null or shutdowned", true);
            }
        } catch (JSONException e) {
            // Only JSON errors from building or logging the request are caught here.
            AbxLog.e("inAppMessageApiConnection Request Error: " + e.getMessage(), true);
        }
    }

    @Override
    public final void clearLocalActionHistoryAsync() {
        if (actionHistoryExecutor != null && !actionHistoryExecutor.isShutdown()) {
            actionHistoryExecutor.submit(() -> clearLocalActionHistory());
        }
    }

    /**
     * Returns the model built by buildEvent, or null when the user property store cannot be
     * supplied.
     */
    private EventLog createEventModel(AbxEvent event) {
        final AtomicReference<EventLog> model = new AtomicReference<>();
        SafeSupplier.attempt(environment::getUserProperties)
                .ifPresent(properties -> buildEvent(event, model, properties));
        return model.get();
    }

    private void buildEvent(
            final AbxEvent event,
            final AtomicReference<EventLog> model,
            final UserPropertyStore properties) {

        // The builder combines the user properties and the registry with the event set on it.
        final EventModelBuilder builder = new EventModelBuilder(properties, preferences);
        builder.event = event;

        final EventLog eventLog = builder.buildEvent();
        model.getAndSet(eventLog);
    }

    /**
     * Handed to isDisabled as a callback that does nothing.
     */
    private static void emptyCallback() {
        // do nothing
    }

    /**
     * The response is not used. Success alone leads to clearLocalUserData(true).
     */
    private void onDeleteUserDataConnected(final ApiConnectionManager.ApiResult response) {
        AbxLog.d("Delete User Data API connect success!!", true);
        clearLocalUserData(true);
    }

    /**
     * The error is not inspected. Failure leads to clearLocalUserData(false), which still wipes
     * data unless a delete was already pending.
     */
    private void onDeleteUserDataFailed(final Throwable error) {
        AbxLog.w("Delete User Data API connect failed!!", true);
        clearLocalUserData(false);
    }

    /**
     * Success leads to initializeSdk(true), which may recreate the databases and executors.
     */
    private void onRestartConnected(final ApiConnectionManager.ApiResult response) {
        AbxLog.d("Restart SDK API connect success!!", true);
        initializeSdk(true);
    }

    /**
     * Failure leads to initializeSdk(false), which returns early if a restart was already pending.
     */
    private void onRestartFailed(final Throwable error) {
        AbxLog.w("Restart SDK API connect failed!!", true);
        initializeSdk(false);
    }


    /**
     * Compares by identity, so a late pause of an older activity does not clear a newer one. If B
     * is resumed and then A is paused, B stays current.
     */
    private void clearActivity(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    private void setActivity(final Activity activity) {
        currentActivity = activity;
    }

    /**
     * Runs on the in-app executor and rechecks the activity, because it may have been paused or
     * finished since the task was queued.
     */
    private void showInAppMessage(final String inAppJson) {
        if (currentActivity == null || currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }
        if (AppState.Instance.getInstance().isInAppMessageShowing.get()) {// prevent two messages from overlapping.
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            // The orientation decides which layout the store returns for the message.
            boolean portrait = (currentActivity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT);

            InAppMessage inAppMessage =
                    inAppMessageStore.getInAppMessage(inAppJson, portrait);

            // A null message ends the call with nothing shown and nothing logged.
            if (inAppMessage != null) {
                InAppMessageFactory factory;
                // The type string must match one of the three names exactly, case included.
                switch (inAppMessage.type) {
                    case "full_screen":
                        factory = factories.fullScreenFactory;
                        break;
                    case "modal":
                        factory = factories.modalFactory;
                        break;
                    case "sticky_banner":
                        factory = factories.stickyBannerFactory;
                        break;
                    default:
                        AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                        factory = null;
                        break;
                }
                // a missing factory ends up in the NullPointerException handler below
                factory.show(
                        currentActivity,
                        inAppMessage,
                        inAppMessageDialog -> setDialog(inAppMessageDialog)
                );
            }
        } catch (NullPointerException e) {
            AbxLog.e(
                    "triggerInAppMessage: nullpointerException" +
                            Arrays.toString(e.getStackTrace()),
                    true
            );
        }

    }

    /**
     * Called back by the factory on the in-app thread. dismissDialog later reads the field from
     * the caller's thread.
     */
    private void setDialog(InAppMessageDialog inAppMessageDialog) {
        dialog = inAppMessageDialog;
    }

    /**
     * Local rows are cleared first. If that fails, the server is never contacted. Remote deletion
     * uses the id type with no history id and a 0 timestamp, unlike deleteActionHistoryEntry, which
     * passes a history id and timestamp and no id type.
     */
    private void deleteAllActionHistory(
            final Completion<Result<Empty>> completion,
            final ActionHistoryIdType idType,
            final String sdkToken) {

        // clear local action history first
        Result<Empty> localResult =
                actionHistoryStore.clearSyncedActionHistory();
        // If the local clear fails, the method stops here. The server is never contacted, and the
        // completion gets the SQLite error.
        if (!localResult.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        // then request deletion on the remote database
        ActionRequest actionHistoryReqModel = null;
        try {
            ActionHistoryBuilder builder = new ActionHistoryBuilder(
                    preferences,
                    context,
                    abxConfig,
                    environment,
                    idType,
                    null,
                    0L);
            // Any exception from building the model goes to the completion as an Error.
            actionHistoryReqModel = builder.buildActionHistory();
        } catch (Exception exception) {
            completion.handle(Error.of(exception));
            return;
        }

        if (actionHistoryReqModel == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        // The Authorization header is added only when a token is given. Otherwise the request
        // carries an empty header map.
        final Map<String, String> headers = new HashMap<>();
        if (sdkToken != null) {
            headers.put("Authorization", sdkToken);
        }

        final HttpRequest request = new HttpRequest(preferences, context);
        request.headers = headers;
        // The request is sent as a DELETE with the action-history model.
        final HttpRequest api = request.delete(actionHistoryReqModel);

        // DEBUG LOG: ActionHistory API Json data
        try {
            // A logging failure is printed and ignored, and the request still goes out.
            AbxLog.d(actionHistoryReqModel.getJson().toString(4), true);
            AbxLog.d(actionHistoryReqModel.getPath(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The completion gets Success.empty for a successful response or
        // DELETE_REMOTE_DB_FAIL_ERROR otherwise. The local rows stay cleared in both cases.
        ApiConnectionManager
                .parseResult(api)
                .onSuccess(response -> onDeleteAllActionHistorySuccess(completion, response))
                .onFailure(error -> onDeleteAllActionHistoryFailure(completion, error));

    }

    private static void onDeleteAllActionHistorySuccess(
            final Completion<Result<Empty>> completion,
            final ApiConnectionManager.ApiResult response) {

        AbxLog.d("deleteAllActionHistory connect success!!", true);
        completion.handle(Success.empty());
    }

    private static void onDeleteAllActionHistoryFailure(
            final Completion<Result<Empty>> completion,
            final Throwable error) {
        AbxLog.d("deleteAllActionHistory connect failed!!", true);
        completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
    }

    private void handleActionHistoryPage(
            final Completion<Result<List<ActionHistory>>> completion,
            final int page,
            final int size,
            final List<String> actionTypes) {

        final Result<List<ActionHistory>> result =
                actionHistoryStore.getActionHistory(page, size, actionTypes);
        // The store's Result, success or error, is passed through unchanged.
        completion.handle(result);
    }

    private void handleActionHistoryList(
            final Completion<Result<List<ActionHistory>>> completion,
            final List<String> actionTypes) {

        final Result<List<ActionHistory>> result =
                actionHistoryStore.getActionHistoryByTypes(actionTypes);
        // The store's Result for the type list is passed through unchanged.
        completion.handle(result);
    }

    /**
     * Syncs the history of the given action types with the server. The outdated-push cleanup that
     * follows runs whatever the sync result was.
     */
    private void fetchActionHistory(
            final ActionHistoryIdType idType,
            final List<String> actionTypes,
            final String sdkToken,
            final Completion<Result<List<ActionHistory>>> completion) {

        // The header map holds at most the Authorization entry, which is added only for a non-null
        // token.
        final Map<String, String> headers = new HashMap<>();
        // One batch request covers all the given action types for the given id type.
        final ActionHistoryRequest apiModel = new ActionHistoryBatchBuilder(
                preferences,
                context,
                abxConfig,
                environment,
                idType,
                actionTypes
        ).buildActionHistoryBatch();

        try {
            AbxLog.d(apiModel.getJson().toString(4), true);
            AbxLog.d(ApiEndpoints.ACTION_HISTORY_SYNC_URL, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a token, the sync request goes out with no Authorization header.
        if (sdkToken != null) {
            headers.put("Authorization", sdkToken);
        }

        final HttpRequest request = new HttpRequest(preferences, context);
        request.headers = headers;
        final HttpRequest api = request.post(apiModel);

        // API 연결하고, 결과 파싱 성공 실패에 대한 callback 을 등록
        ApiConnectionManager
                .parseResult(api)
                .onSuccess(response -> onSyncServerSuccess(completion, response))
                .onFailure(error -> onSyncServerFailure(completion, error));

        // then drop outdated push data up to the last server timestamp
        actionHistoryStore
                .getLastServerTimeStamp()
                .onSuccess(timeStamp -> saveServerTimeStamp(timeStamp))
                .onFailure(error -> onServerTimeStampFailed(error));
    }

    /**
     * A null response becomes NULL_RESPONSE_ERROR. Otherwise the histories array is stored and
     * then converted, and each entry becomes one ActionHistory in server order.
     */
    private void onSyncServerSuccess(
            final Completion<Result<List<ActionHistory>>> completion,
            final ApiConnectionManager.ApiResult response) {

        final Result<List<ActionHistory>> result;
        if (response == null) {
            result = ActionHistoryError.NULL_RESPONSE_ERROR.getError();
        } else {
            final JSONArray responseArray = parseActionHistories(response.body);
            AbxLog.d(responseArray.toString(), true);
            // The raw array is stored before conversion, so the local store gets the server
            // objects even if conversion later throws.
            actionHistoryStore.saveActionHistories(responseArray);

            final List<ActionHistory> histories = new ArrayList<>();
            for (int i = 0; i < responseArray.length(); i++) {
                final ActionHistory history = ActionHistory.fromJSONObject(
                        responseArray.optJSONObject(i),
                        true);
                histories.add(history);
            }
            result = Success.of(histories);
        }
        completion.handle(result);
    }

    private static void onSyncServerFailure(
            final Completion<Result<List<ActionHistory>>> completion,
            final Throwable error) {
        // The error detail is discarded, and every failure maps to SYNC_SERVER_ERROR.
        completion.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError());
    }

    /**
     * A body that is not valid JSON, or one with no histories array, gives an empty array, so the
     * sync completes as a success with no histories.
     */
    private static JSONArray parseActionHistories(String response) {
        try {
            // For the body {"histories":[{...},{...}]}, this returns that two-element array.
            final JSONArray histories = new JSONObject(response).optJSONArray("histories");
            return histories != null ? histories : new JSONArray();
        } catch (JSONException exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            return new JSONArray();
        }
    }

    /**
     * Runs only when the store yields a timestamp. The value is logged and handed to
     * deleteOutdatedPushData.
     */
    private void saveServerTimeStamp(final Long timeStamp) {
        AbxLog.d("getLastServerTimeStamp : " + timeStamp, true);
        actionHistoryStore.deleteOutdatedPushData(timeStamp);
    }

    private static void onServerTimeStampFailed(final Throwable error) {
        AbxLog.d("getLastServerTimeStamp failed!", true);
    }

    private void handleClearSyncedActionHistory(
            final Completion<Result<Empty>> completion) {
        // The store's Result goes to the completion as is.
        completion.handle(actionHistoryStore.clearSyncedActionHistory());
    }

    private void insertPushData(final String extraPayload) {
        // The store's context gives the device language, and its dbHelper receives the row.
        final ActionHistoryRepository store = actionHistoryStore;
        try {
            final JSONObject payload = new JSONObject(extraPayload);
            final JSONObject customAlert = payload.getJSONObject("custom_alert");
            // The alert is chosen by an exact language match first, then by the first two
            // characters of the language, then by the payload alert, and last an empty object.
            // With language en-US and a custom_alert that has only en, the second branch is used.
            final String language = CommonUtils.getLanguage(store.context);

            // localized alert first, then the language prefix, then the default alert
            final JSONObject alert;
            if (customAlert.has(language)) {
                alert = customAlert.getJSONObject(language);
            } else if (customAlert.has(language.substring(0, 2))) {
                alert = customAlert.getJSONObject(language.substring(0, 2));
            } else if (payload.has("alert")) {
                alert = payload.getJSONObject("alert");
            } else {
                alert = new JSONObject();
            }

            // optString gives an empty string for each missing key, so an empty alert yields empty
            // texts.
            final String title = alert.optString("title");
            final String body = alert.optString("body");
            final String image = alert.optString("img");
            final String largeIcon = alert.optString("large_icon");
            final String bigTextTitle = alert.optString("big_text_title");
            final String bigTextBody = alert.optString("big_text_body");
            final String summaryText = alert.optString("summary_text");
            final String campaignId = payload.optString("abx:gf:campaign_id");
            final String stepId = payload.optString("abx:gf:step_id");
            final String cycleTime = payload.optString("abx:gf:cycle_time");
            // A missing notification_id reads as 0. The history id below is then PUSH_ANDROID::0,
            // while an id of 42 gives PUSH_ANDROID::42.
            final long notificationId = payload.optLong("notification_id");
            final String historyId = "PUSH_ANDROID::" + notificationId;
            final int campaignRevisionNo = payload.optInt("abx:gf:campaign_revision_no");
            final JSONObject deepLinkJson = payload.optJSONObject("deep_link_json");
            final String deepLinkUrl = payload.optString("deep_link_url");
            // The row is stamped with the device time when it is inserted, not with any time from
            // the payload.
            final long timeStamp = System.currentTimeMillis();

            // Only the alert texts, images, notification id and deep link come from the payload.
            // The other constructor arguments are the fixed values shown.
            final ActionContent content = new ActionContent(
                    notificationId, title, null, body, bigTextTitle, bigTextBody, summaryText,
                    largeIcon, image, deepLinkJson, deepLinkUrl, false, null, new ArrayList<>());
            // Stored as a PUSH_ANDROID row whose contents column holds the ActionContent JSON
            // string.
            store.dbHelper.insertActionHistory(
                    historyId, "PUSH_ANDROID", content.getJson().toString(), timeStamp, campaignId,
                    campaignRevisionNo, stepId, cycleTime, "", false, false);
        } catch (Exception exception) {
            // Any failure is printed and nothing is inserted. This includes a missing custom_alert
            // object, and a language shorter than two characters that reaches the prefix step.
            exception.printStackTrace();
        }
    }

    /**
     * Deletes one history locally and then on the server. A local failure ends with the SQLite
     * error and no request is sent.
     */
    private void deleteActionHistoryEntry(
            final String historyId,
            final long sdkTimeStamp,
            final Completion<Result<Empty>> completion,
            final String sdkToken) {

        // delete the history from local database
        final Result<Empty> localResult =
                actionHistoryStore.deleteActionHistory(historyId, sdkTimeStamp);
        if (!localResult.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        // then request deletion on the remote database
        ActionRequest apiModel = null;
        try {
            // The id type is null here, and the history id and timestamp select the single entry
            // to delete.
            final ActionHistoryBuilder builder = new ActionHistoryBuilder(
                    preferences, context,
                    abxConfig, environment,
                    null, historyId, sdkTimeStamp);
            apiModel = builder.buildActionHistory();
        } catch (Exception exception) {
            completion.handle(Error.of(exception));
            return;
        }

        if (apiModel == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }

        final Map<String, String> headers = new HashMap<>();
        // The header is sent only when a token was given.
        if (sdkToken != null) {
            headers.put("Authorization", sdkToken);
        }

        // DEBUG LOG: ActionHistory Delete API json data
        try {
            AbxLog.d(apiModel.getJson().toString(4), true);
            AbxLog.d(apiModel.getPath(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final HttpRequest request = new HttpRequest(preferences, context);
        request.headers = headers;
        final HttpRequest api = request.delete(apiModel);

        // The completion gets Success.empty or DELETE_REMOTE_DB_FAIL_ERROR. The local row stays
        // deleted in both cases.
        ApiConnectionManager
                .parseResult(api)
                .onSuccess(response -> onDeleteActionHistorySuccess(completion, response))
                .onFailure(error -> onDeleteActionHistoryFailure(completion, error));
    }

    private static void onDeleteActionHistorySuccess(
            final Completion<Result<Empty>> completion,
            final ApiConnectionManager.ApiResult response) {
        AbxLog.d("deleteActionHistory connect success!!", true);
        completion.handle(Success.empty());
    }

    private static void onDeleteActionHistoryFailure(
            final Completion<Result<Empty>> completion,
            final Throwable error) {
        AbxLog.w("deleteActionHistory connect failed!!", true);
        completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
    }

    private void clearLocalActionHistory() {
        // No completion is involved. The outcome is only logged.
        actionHistoryStore.clearAllActionHistory()
                .onSuccess(response -> onLocalDbCleared(response))
                .onFailure(error -> onLocalDbClearFailed(error));
    }

    private static void onLocalDbCleared(final Empty response) {
        AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true);
    }

    private static void onLocalDbClearFailed(final Throwable error) {
        AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + error.getMessage(), true);
    }

    private void resetFrequencyCap() {
        // With a null where clause, the update touches every CurrentFrequency row and sets only
        // the per-session count to 0. Per-user counts and period data stay as they are.
        final SQLiteDatabase database = inAppMessageStore.dbHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("CurrentFrequencyCapPerSession", 0);

        final int resetPerSession = database.update(
                "CurrentFrequency",
                values,
                null,
                null);

        final String resetMessage = resetPerSession == -1
                ? "resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!"
                : "resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS";
        AbxLog.d(resetMessage, true);
    }

    /**
     * Applies the restart outcome. On success it clears the init-restart time and, unless the
     * state is already RESTART_SYNCED, recreates the tables and executors. It always marks the SDK
     * running and stores the sync flag, except when a pending restart fails again.
     */
    private void initializeSdk(final boolean success) {
        // A restart that was already pending and fails again changes nothing, so the pending state
        // stays for a later attempt.
        if (ComponentUtils.getSdkState(preferences) == SdkState.INIT_RESTART_NOT_SYNCED && !success) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }

        if (success) {
            // Writing null clears the stored init-restart event time after a successful request.
            preferences.put(new DataEntry(
                    STRING_INIT_RESTART_EVENT_DATETIME,
                    null,
                    5,
                    RepositoryImpl.class.getName(),
                    true));

            // Only a state left by a delete gets here (SdkController answers RESTART_SYNCED at
            // once), and the delete dropped the tables and stopped the executors.
            if (ComponentUtils.getSdkState(preferences) != SdkState.RESTART_SYNCED) {
                // inAppMessageStore
                inAppMessageStore.executor = Executors.newSingleThreadExecutor();

                final SQLiteDatabase db = inAppMessageStore.dbHelper.getWritableDatabase();

                // These schemas match the five tables dropped in clearLocalUserData. IF NOT EXISTS
                // makes each statement a no-op for a table that still exists.
                db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,PortraitAvailable INT,LandscapeAvailable INT,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Type TEXT,Layout TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,ContentsText TEXT,ContentsButtons TEXT,DefaultCloseButtonColor TEXT,DefaultCloseButtonBgColor TEXT,StickyBannerOption TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,UnavailableDay TEXT,UnavailableTime INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Image (CampaignId TEXT,Orientation TEXT,Url TEXT,ImagePathString TEXT,ClickAction TEXT,IsFirstShow INT)");

                AbxLog.d("InAppMessage Database is created", true);

                // The new executors replace the ones shut down by the delete. Work offered while
                // they were down was dropped by the shutdown checks.
                inAppMessageExecutor = Executors.newSingleThreadExecutor();

                // actionHistoryStore
                try {
                    final SQLiteDatabase dbSql =
                            actionHistoryStore.dbHelper.getWritableDatabase();
                    // A failure here is logged, and the action-history executor is still recreated
                    // below.
                    dbSql.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
                    AbxLog.d("ActionHistory Database is created", true);

                } catch (Exception exception) {
                    AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
                }

                actionHistoryExecutor = Executors.newSingleThreadExecutor();
            }
        }
        // The SDK is marked running whether or not the request succeeded.
        preferences.put(new DataEntry(
                BOOLEAN_IS_SDK_STOPPED,
                Boolean.FALSE,
                5,
                RepositoryImpl.class.getName(),
                true));

        // Stores the inverse of success: false after a successful request and true after a failed
        // one.
        preferences.put(new DataEntry(
                BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC,
                !success,
                5,
                RepositoryImpl.class.getName(),
                true));

        // Writes the flags to the backing storage.
        preferences.persist();
    }

    /**
     * Wipes local user data after a delete request. Unless a delete was already pending and fails
     * again, it drops the in-app message and action-history tables, deletes the stored images,
     * stops both executors, clears the registry, and unregisters the Wi-Fi callback. It then
     * restores the app and secret keys and marks the SDK stopped.
     */
    private void clearLocalUserData(final boolean success) {
        if (ComponentUtils.getSdkState(preferences) == SdkState.DELETE_NOT_SYNCED && !success) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }

        // Read before the wipe so the keys can be written back at the end.
        final String appKey = preferences.getString(STRING_APPKEY, null);
        final String secretKey = preferences.getString(STRING_SECRETKEY, null);

        final InAppMessageImageLoader store = inAppMessageStore;
        // The loader's queued tasks are discarded with shutdownNow before its tables are read and
        // dropped.
        store.executor.shutdownNow();
        String deleteMessage = "InAppMessage DB is already deleted";
        // Leaving the block by break skips the image deletion and table drops and keeps the
        // already-deleted message. This happens when the Image query throws, for example after an
        // earlier delete dropped that table.
        dropInAppMessage:
        {
            final Queue<String> imagePaths;
            try {
                final Cursor cursor = store.dbHelper.getReadableDatabase()
                        .query("Image", new String[]{"ImagePathString"}, null, null, null, null, null);
                imagePaths = new ConcurrentLinkedQueue<>();
                while (cursor.moveToNext()) {
                    imagePaths.add(cursor.getString(cursor.getColumnIndex("ImagePathString")));
                }
                cursor.close();
            } catch (Exception exception) {
                break dropInAppMessage;
            }
            // remove the stored image files before dropping the tables
            while (!imagePaths.isEmpty()) {
                // Each stored image file is deleted by its saved path before its table row
                // disappears.
                InAppMessageImageLoader.deleteImage(store.context, imagePaths.poll());
            }
            final SQLiteDatabase db = store.dbHelper.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS InAppMessage");
            db.execSQL("DROP TABLE IF EXISTS Triggers");
            db.execSQL("DROP TABLE IF EXISTS AvailableTime");
            db.execSQL("DROP TABLE IF EXISTS CurrentFrequency");
            db.execSQL("DROP TABLE IF EXISTS Image");
            // Reached only after all five drops ran without throwing.
            deleteMessage = "InAppMessage Database is deleted";
        }
        AbxLog.d(deleteMessage, true);
        if (inAppMessageExecutor != null) {
            // Queued in-app tasks are discarded, so pending displays and inserts never run.
            inAppMessageExecutor.shutdownNow();
        }
        // Cleared so no message can target it. onActivityResumed cannot set it again until
        // initializeSdk creates a new executor.
        currentActivity = null;

        try {
            // A failure here is logged, and the rest of the wipe still runs.
            actionHistoryStore.dbHelper.getWritableDatabase().execSQL("DROP TABLE IF EXISTS ActionHistory");
            AbxLog.d("ActionHistory Database is deleted", true);
        } catch (Exception exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
        }
        if (actionHistoryExecutor != null) {
            // Later action-history calls then fail fast through their executor checks until
            // initializeSdk replaces it.
            actionHistoryExecutor.shutdownNow();
        }

        // Replaces the in-memory map and clears the backing storage; the change listeners stay.
        // Session and event order counters, the previous event id and the config flags all start
        // empty from here on.
        preferences.dataUnits = new ConcurrentHashMap<>();
        preferences.store.clear();

        // SDK All Stop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unregisters only when registerWifiCallback set a callback, and the field keeps its
            // value afterwards.
            connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }
        // Marks the SDK stopped. The sync flag below stores success directly, the opposite of
        // initializeSdk, which stores its inverse.
        preferences.put(new DataEntry(
                BOOLEAN_IS_SDK_STOPPED,
                Boolean.TRUE,
                5,
                RepositoryImpl.class.getName(),
                true));

        preferences.put(new DataEntry(
                BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC,
                success,
                5,
                RepositoryImpl.class.getName(),
                true));

        // Puts back the keys read before the wipe, so requestAppConfig can still build its URL
        // after a delete.
        preferences.put(new DataEntry(
                STRING_APPKEY,
                appKey,
                5,
                RepositoryImpl.class.getName(),
                true));

        preferences.put(new DataEntry(
                STRING_SECRETKEY,
                secretKey,
                5,
                RepositoryImpl.class.getName(),
                true));

        // Writes the emptied registry and the restored entries to the backing storage.
        preferences.persist();
    }
}
