/*
 * Runs SDK commands one at a time on an executor and sends each to whichever SdkContext is
 * current, swapping that context as the SDK initializes, is disabled or restarts. Public methods
 * wrap their arguments in a CommandTask through submit. Until INITIALIZE and the first ON_RESUME
 * have been submitted, submit holds other commands back, then releases them in the order
 * INITIALIZE, ON_RESUME, held commands. CommandTask.run casts the positional arguments for its
 * CommandType, calls the matching abxContext method and flushes the context. Completion callbacks
 * from initialize, deleteUserData and restartSDK, plus two config listeners, replace abxContext
 * through changeABXContext and disableSdk.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.state.SdkStatus;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.exception.DomainException;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.domain.model.SdkState;
import io.selvedex.sdk.domain.request.DismissDialogTask;
import io.selvedex.sdk.domain.request.GdprForgetTask;
import io.selvedex.sdk.utils.ComponentUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Acts as an IObserver: update turns each observed object into a LOG_EVENT command.
 */
public final class SdkController implements IObserver {

    /**
     * disableSdk, changeABXContext and onRestartCompleted log and return while the fields they
     * need here are null.
     */
    ComponentProvider contextProvider;
    DomainRepository domain;
    SdkContext abxContext;
    Logger logger;
    /**
     * commandQueue holds commands submitted before the gate opens. resumeQueue holds ON_RESUME
     * apart, so the first resume can go out right after INITIALIZE and ahead of the held commands.
     */
    Queue<CommandTask> commandQueue;
    Queue<CommandTask> resumeQueue;
    /**
     * submit replaces this executor with a new single-thread executor once it has been shut down.
     */
    ExecutorService executor;
    /**
     * Read for the GDPR, pause/stop and sync-state checks, and as the source of the stored app key
     * and secret key when restarting.
     */
    DataRegistry configStore;
    /**
     * Set when INITIALIZE is handed to the executor, not when initialization succeeds. No code in
     * this class sets it back to false.
     */
    private boolean initialized = false;
    /**
     * Set once the first ON_RESUME has been dispatched after INITIALIZE. From then on submit sends
     * every command straight to the executor. No code in this class clears it.
     */
    private boolean paused = false;
    /**
     * restarting and deleteInProgress keep a second RESTART_SDK or DELETE_USER_DATA_AND_STOP_SDK
     * from starting while one is in flight. Their completion callbacks clear them.
     */
    private boolean restarting = false;
    private boolean deleteInProgress = false;

    private SdkController() {}

    /**
     * The JVM initializes InstanceHolder once, on the first getInstance call, so the single
     * instance is created lazily without explicit locking.
     */
    private static final class InstanceHolder {
        private static final SdkController instance = new SdkController();
    }

    public static SdkController getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Queues the SDK initialization.
     * @param context The Context.
     * @param appKey The app key.
     * @param secretKey The secret key.
     */
    public final void initialize(Context context, String appKey, String secretKey) {
        submit(CommandType.INITIALIZE, context, appKey, secretKey);
    }

    /**
     * Becomes a PUT_DATA_REGISTRY command, which run passes to abxContext.trackEvent.
     */
    public final void putDataRegistry(DataEntry entry) {
        submit(CommandType.PUT_DATA_REGISTRY, entry);
    }

    /**
     * Example: LOG_EVENT, then ON_RESUME, then INITIALIZE. LOG_EVENT waits in commandQueue and
     * ON_RESUME waits in resumeQueue. INITIALIZE is submitted and sets initialized, the resume is
     * polled and sets paused, and the drain then submits LOG_EVENT. The executor sees INITIALIZE,
     * ON_RESUME, LOG_EVENT.
     */
    final void submit(CommandType commandType, Object... args) {
        if (executor == null || commandQueue == null || resumeQueue == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }

        // Commands submitted after a shutdown still run, on the fresh thread.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Once initialized, these four types skip both queues, so they can run ahead of commands
        // still waiting in commandQueue. Before initialization they are queued like any other
        // command.
        if (initialized && commandType == CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            executor.submit(new CommandTask(commandType, args));
            return;
        }

        if (initialized && commandType == CommandType.RESTART_SDK) {
            executor.submit(new CommandTask(commandType, args));
            return;
        }

        if(initialized && commandType == CommandType.DELETE_USER_DATA_AND_STOP_SDK) {
            executor.submit(new CommandTask(commandType, args)) ;
            return;
        }

        if (initialized && commandType == CommandType.INSERT_PUSH_DATA) {
            executor.submit(new CommandTask(commandType, args));
            return;
        }

        // With the gate open, ordering is left to the executor alone.
        if (paused) {
            executor.submit(new CommandTask(commandType, args));
            return;
        }

        // Other commands are held back until INITIALIZE and the first ON_RESUME have been submitted
        if(commandType == CommandType.INITIALIZE) {
            executor.submit(new CommandTask(commandType, args));
            // The flag is set after submitting, so the resume check below sees it within this same
            // call.
            initialized = true ;
        } else {
            // Only the first queued resume is dispatched by the check below, and the remaining
            // ones wait until the gate is open.
            if(commandType == CommandType.ON_RESUME) {
                resumeQueue.offer(new CommandTask(commandType, args));
            } else {
                commandQueue.offer(new CommandTask(commandType, args));
            }
        }

        // If INITIALIZE has gone out but no ON_RESUME has arrived, the gate stays shut and held
        // commands wait for the first onResume.
        if(initialized && !resumeQueue.isEmpty() && !paused) {
            executor.submit(resumeQueue.poll());
            paused = true ;
        }

        // Polling FIFO keeps the held commands in submission order, behind INITIALIZE and the
        // first ON_RESUME.
        if(paused) {
            while(!commandQueue.isEmpty()) {
                executor.submit(commandQueue.poll());
            }
        }
    }

    /**
     * Contexts are compared by class, not by instance. A second disableSdk therefore keeps the
     * first DisabledSdkContext and its reason. A null context throws NullPointerException at
     * getClass. Runs on the caller's thread.
     */
    public final void changeABXContext(SdkContext context) {
        if (abxContext == null || contextProvider == null) {
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
            return;
        }
        if (abxContext.getClass() == context.getClass()) {
            AbxLog.d("Same ABXContext! : " + abxContext.getClass().getName() + ", Cannot change ABXContext!", true);
            return;
        }
        abxContext = context;
        // The provider is reconfigured only when the context class actually changes.
        contextProvider.configure(context);
    }

    //region public api

    public final void logEvent(final AbxEvent event) {
        submit(CommandType.LOG_EVENT, event);
    }

    /**
     * Becomes SAVE_USER_PROPERTY, which run passes to abxContext.onUpdate.
     */
    public final void saveUserProperty(final ActionCheck actionCheck) {
        submit(CommandType.SAVE_USER_PROPERTY, actionCheck);
    }

    /**
     * Shows the in-app message that the named event triggers, if one is stored.
     * Applied directly rather than queued, and silently ignored while domain is null.
     */
    public final void showInAppMessage(String eventName) {
        if(domain != null) {
            domain.showInAppMessageFromJson(eventName) ;
        }
    }

    /**
     * Only the value 1 acts. It dismisses an open in-app message with DismissDialogTask and then
     * disables the SDK. All Stop below disables without that step.
     */
    private void onPause(DataEntry oldEntry, DataEntry dataEntry) {
        try {
            // Any value other than 1 does nothing here. An entry that is not a long makes asLong
            // throw, and that is logged without disabling.
            if (dataEntry.asLong() == 1) {
                new DismissDialogTask(domain).run();
                disableSdk("Selvedex Pause");
            }
        } catch (DataEntry.DataTypeMismatchException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    private void onAllStop(DataEntry oldEntry, DataEntry dataEntry) {
        try {
            // Same value check and error handling as onPause.
            if (dataEntry.asLong() == 1) {
                disableSdk("Selvedex All Stop");
            }
        } catch (DataEntry.DataTypeMismatchException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Requires configStore to be set. Both listeners call disableSdk on the thread that fires the
     * change.
     */
    final void registerConfigCallbacks() {
        // Notification is enabled before the listeners are added.
        configStore.notifyEnabled = true;

        configStore.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, this::onPause);
        configStore.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, this::onAllStop);
    }

    /**
     * For user properties only
     * @param event
     */
    public final void saveUserPropertyWithoutEvent(ActionCheck event) {
        // run calls abxContext.isEligible for this command and discards the result.
        submit(CommandType.SAVE_USER_PROPERTY_WITHOUT_EVENT, event);
    }

    /**
     * Swaps to a DisabledSdkContext that carries the reason, then stops the provider's services.
     * stopServices still runs when the swap is refused because the SDK is already disabled.
     */
    public final void disableSdk(String reason) {
        if (contextProvider == null || domain == null) {
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
            return;
        }

        changeABXContext(new DisabledSdkContext(reason, domain));
        contextProvider.stopServices();
    }

    /**
     * Goes through the queue. run's GDPR_FORGET_ME case decides whether the forget task runs.
     */
    public final void gdprForgetMe() {
        submit(CommandType.GDPR_FORGET_ME);
    }

    /**
     * Throws NullPointerException when configStore has not been set.
     */
    public final DataRegistry getConfigStore() {
        return Objects.requireNonNull(configStore);
    }

    /**
     * 현재 속성 모델을 가져옵니다
     *
     * @return
     */
    public final EventProperties getCurrentUserPropertyModel() {
        // Any exception, including one from getUserProperties, is logged and yields an empty
        // model, the same one returned before the provider is set.
        try {
            if (contextProvider == null) {
                AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
                return new EventProperties(null, new HashMap<>());
            }

            return contextProvider.getUserProperties().getSnapshot();
        } catch (Exception exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            return new EventProperties(null, new HashMap<>());
        }
    }
    //endregion

    @Override
    public final void update(Object observed) {
        // A non-AbxEvent throws ClassCastException here, in the caller, before anything is queued.
        AbxEvent event = (AbxEvent) observed;
        submit(CommandType.LOG_EVENT, event);
    }

    public final void onResume(Activity activity) {
        // The resumed flag is set before ON_RESUME is submitted. The previous value is discarded.
        SdkStatus.getInstance().resumed.getAndSet(true);

        submit(CommandType.ON_RESUME, activity);

        // This call runs on the caller's thread right away, while trackActivity waits for the
        // queued ON_RESUME.
        if(domain != null) {
            domain.onActivityResumed(activity);
        }
    }

    /**
     * Each instance carries one CommandRequest. run catches every Exception, so one failing
     * command is logged without escaping to the executor.
     */
    final class CommandTask implements Runnable {

        private CommandRequest command;

        CommandTask(CommandType type, Object... args) {
            command = new CommandRequest(type, args);
        }

        @Override
        public final void run() {
            try {
                if (command == null) {
                    abxContext.flush();
                    return;
                }

                try {
                    switch (command.type) {
                        // Assigns directly, skipping changeABXContext's same-class check and
                        // contextProvider.configure.
                        case CHANGE_ABX_CONTEXT -> {
                            SdkContext context = (SdkContext) command.args[0];
                            abxContext = context;
                        }
                        case INITIALIZE -> {
                            Context context = (Context) command.args[0];
                            String appKey = (String) command.args[1];
                            String secretKey = (String) command.args[2];
                            // Success goes to onInitialized, which switches to the live context.
                            // Failure goes to onError, which disables the SDK.
                            abxContext.initialize(context, appKey, secretKey).onSuccess(this::onInitialized)
                                    .onFailure(this::onError);
                        }
                        case SAVE_USER_PROPERTY -> {
                            ActionCheck actionCheck = (ActionCheck) command.args[0];
                            abxContext.onUpdate(actionCheck);
                        }
                        case SAVE_USER_PROPERTY_WITHOUT_EVENT -> {
                            ActionCheck actionCheck = (ActionCheck) command.args[0];
                            abxContext.isEligible(actionCheck);
                        }
                        case LOG_EVENT -> {
                            AbxEvent event = (AbxEvent) command.args[0];
                            abxContext.onEvent(event);
                        }
                        case LOG_SAME_EVENT_WITH_PAGING -> {
                            String eventName = (String) command.args[0];
                            // Unchecked cast: the element type is not verified here.
                            List<JSONObject> list = (List<JSONObject>) command.args[1];
                            abxContext.sendEvents(eventName, list);
                        }
                        case ON_RESUME -> {
                            // Activity is null when this command comes from onRestartCompleted's
                            // onResume(null).
                            Activity activity = (Activity) command.args[0];
                            abxContext.trackActivity(activity);
                        }
                        case ON_PAUSE -> {
                            abxContext.stop();
                        }
                        case DEEPLINK -> {
                            Activity activity = (Activity) command.args[0];
                            abxContext.untrackActivity(activity);
                        }
                        case DEEPLINK_WITH_INTENT -> {
                            Intent intent = (Intent) command.args[0];
                            abxContext.handleDeepLink(intent);
                        }
                        case GDPR_FORGET_ME -> {
                            // The check gets a no-op callback. When forget-me is set and already
                            // synced, the return skips the task, disableSdk and the flush below.
                            if (ComponentUtils.isGdprForgetMe(configStore, () -> {
                            })) {
                                AbxLog.i("Set GDPR Sync set:: " + ComponentUtils.isGdprSynced(configStore), true);
                                if (ComponentUtils.isGdprSynced(configStore)) {
                                    AbxLog.i("Set GDPR is already set the 'true'", true);
                                    return;
                                }
                            }
                            // The GdprForgetTask runs before the SDK is disabled.
                            new GdprForgetTask(domain).run();

                            // Disabling follows the forget task regardless of what the task did.
                            disableSdk("GDPR FORGET ME");
                        }
                        case PUT_DATA_REGISTRY -> {
                            DataEntry e = (DataEntry) command.args[0];
                            abxContext.trackEvent(e);
                        }
                        // Both run the Runnable on the executor thread. The two types differ only
                        // in submit, where WITHOUT_ORDER bypasses the queues after initialization.
                        case RUN_IN_BACKGROUND_IN_ORDER, RUN_IN_BACKGROUND_WITHOUT_ORDER -> {
                            ((Runnable) command.args[0]).run();
                        }
                        case DELETE_USER_DATA_AND_STOP_SDK -> {
                            String userId = (String) command.args[0];
                            Runnable onSuccessCallback = (Runnable) command.args[1];
                            Runnable onFailureCallback = (Runnable) command.args[2];

                            // With GDPR, pause or stop in effect, only the failure callback runs
                            // and no deletion is attempted.
                            if (ComponentUtils.isPausedOrStopped(configStore)
                                    || ComponentUtils.isGdprForgetMe(configStore, SdkController.this::gdprForgetMe)) {
                                if (Objects.nonNull(onFailureCallback)) {
                                    onFailureCallback.run();
                                }
                                AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)", false);
                                return;
                            }

                            SdkState userSyncState = ComponentUtils.getSdkState(configStore);
                            // Already synced: success is reported without a new request.
                            if (userSyncState == SdkState.DELETE_SYNCED) {
                                AbxLog.d("Delete user data already synced!", true);
                                if (Objects.nonNull(onSuccessCallback)) {
                                    onSuccessCallback.run();
                                }
                                return;
                            }

                            // A duplicate request while one is in flight returns without calling
                            // either callback.
                            if (deleteInProgress) {
                                AbxLog.d("Delete API is already processing!", true);
                                return;
                            }
                            deleteInProgress = true;

                            // onComplete runs onSdkStopped after either outcome, so the SDK ends
                            // disabled whether the deletion succeeds or fails.
                            abxContext.deleteUserData(userId)
                                    .onSuccess(deleteUserData -> {
                                        if (onSuccessCallback != null) {
                                            onSuccessCallback.run();
                                        }
                                    })
                                    .onFailure(exception -> {
                                        if (onFailureCallback != null) {
                                            onFailureCallback.run();
                                        }
                                    })
                                    .onComplete(() -> {
                                        onSdkStopped();
                                    });
                        }

                        case RESTART_SDK -> {
                            String userId = (String) command.args[0];
                            Runnable success = (Runnable) command.args[1];
                            Runnable failure = (Runnable) command.args[2];
                            // Same gating as the delete case: blocked first, then already synced,
                            // then a duplicate request is ignored silently.
                            if (ComponentUtils.isPausedOrStopped(configStore)
                                    || ComponentUtils.isGdprForgetMe(configStore, SdkController.this::gdprForgetMe)) {
                                if (Objects.nonNull(failure)) {
                                    failure.run();
                                }
                                AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)", false);
                                return;
                            }

                            SdkState userSyncState = ComponentUtils.getSdkState(configStore);
                            if (userSyncState == SdkState.RESTART_SYNCED) {
                                AbxLog.d("Restart already synced!", true);
                                if (Objects.nonNull(success)) {
                                    success.run();
                                }
                                return;
                            }
                            if (restarting) {
                                AbxLog.d("InitRestart API is already processing!", true);
                                return;
                            }
                            restarting = true;
                            // onComplete hands off to onRestartCompleted, which reinitializes only
                            // if the SDK ended disabled.
                            abxContext.restartSDK(userId).onSuccess(unused -> {
                                        if (success != null) {
                                            success.run();
                                        }
                                    }).onFailure(throwable -> {
                                        if (failure != null) {
                                            failure.run();
                                        }
                                    })
                                    .onComplete(this::onRestartCompleted);
                        }
                        case FETCH_ACTION_HISTORY_FROM_SERVER -> {
                            String sdkToken = (String) command.args[0];
                            ActionHistoryIdType idType = (ActionHistoryIdType) command.args[1];
                            List<String> actionTypes = (List<String>) command.args[2];
                            Completion completion = (Completion) command.args[3];
                            abxContext.fetchActionHistoryFromServer(sdkToken, idType, actionTypes, completion);
                        }
                        case INSERT_PUSH_DATA -> {
                            String pushData = (String) command.args[0];
                            abxContext.insertPushData(pushData);
                        }
                        case GET_ACTION_HISTORY -> {
                            // These casts need boxed Integer arguments. Any other type throws
                            // ClassCastException, which is logged by the outer catch.
                            int offset = (int) command.args[0];
                            int limit = (int) command.args[1];
                            List<String> actionTypes = (List<String>) command.args[2];
                            Completion completion = (Completion) command.args[3];
                            abxContext.getActionHistory(offset, limit, actionTypes, completion);
                        }
                        case GET_ALL_ACTION_HISTORY -> {
                            List<String> actionTypes = (List<String>) command.args[0];
                            Completion completion = (Completion) command.args[1];
                            abxContext.getAllActionHistory(actionTypes, completion);
                        }
                        case DELETE_ACTION_HISTORY -> {
                            String sdkToken = (String) command.args[0];
                            String historyId = (String) command.args[1];
                            // The timestamp must be a boxed Long, or the cast throws.
                            long timestamp = (long) command.args[2];
                            Completion completion = (Completion) command.args[3];
                            abxContext.deleteActionHistory(sdkToken, historyId, timestamp, completion);
                        }
                        case DELETE_ALL_ACTION_HISTORY -> {
                            String sdkToken = (String) command.args[0];
                            ActionHistoryIdType idType = (ActionHistoryIdType) command.args[1];
                            Completion completion = (Completion) command.args[2];
                            abxContext.deleteAllActionHistory(sdkToken, idType, completion);
                        }
                        case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB -> {
                            Completion completion = (Completion) command.args[0];
                            abxContext.clearSyncedActionHistoryInLocalDB(completion);
                        }
                        case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB -> {
                            // Clearing local action history is done by resetting the whole
                            // context.
                            abxContext.reset();
                        }
                        // Every current CommandType has a case, so this branch is reached only if
                        // a constant is added without one.
                        default -> throw new IllegalStateException("Unexpected value: " + command.type);
                    }
                    // Runs after each handled case. Cases that return early skip it.
                    abxContext.flush();
                } catch (DomainException d) {
                    // A DomainException is logged at warning level and the command is dropped.
                    AbxLog.w(command.type + "\n" +
                            String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", d.toString()), true);
                }
            } catch (Exception e) {
                // Bad casts, missing arguments and any other failure end here. They are logged
                // with the stack trace, and the command is discarded.
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s",
                        command.type.toString(), e.toString()), true);
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        private void onRestartCompleted() {
            // Cleared before the null checks, so a later restart can still start if this one bails
            // out.
            restarting = false;
            if (abxContext == null || contextProvider == null || configStore == null) {
                AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
                return;
            }

            // Only a restart that ends with the SDK disabled reinitializes it.
            if (abxContext instanceof DisabledSdkContext) {
                changeABXContext(new InitializingSdkContext(contextProvider, domain));
                Context context;
                try {
                    // If the provider cannot supply a context, initialization still proceeds, with
                    // a null context.
                    context = contextProvider.getContext();
                } catch (ComponentProvider.ComponentException exception) {
                    context = null;
                    AbxLog.d(Arrays.toString(exception.getStackTrace()), true);
                }
                // initialize goes through submit. With initialized and paused already true,
                // INITIALIZE reaches the executor directly, queued behind this task.
                initialize(context, configStore.getString(DataKey.STRING_APPKEY, null),
                        configStore.getString(DataKey.STRING_SECRETKEY, null));

                SdkStatus.getInstance().restartPending.getAndSet(false);

                // Queues ON_RESUME with a null activity, and also passes null to
                // domain.onActivityResumed.
                onResume(null);
            }
        }

        /**
         * Called on successful initialization. It switches to the live context, unless the SDK
         * was disabled while initializing (a refused app key, a paused or stopped config).
         */
        private void onInitialized(String message) {
            if (!(abxContext instanceof DisabledSdkContext)) {
                changeABXContext(new SelvedexFacade(contextProvider, domain));
            }
            AbxLog.d(message, true);
        }

        private void onError(Throwable error) {
            // Disables first, with the error message as the reason, then logs it. The message can
            // be null.
            disableSdk(error.getMessage());
            AbxLog.w(error.getMessage(), true);
        }

        private void onSdkStopped() {
            // The flag is cleared before disabling, so a later delete request is not treated as a
            // duplicate.
            deleteInProgress = false;
            disableSdk("SDK STOPPED");
        }
    }

    /**
     * args is stored as passed. The meaning of each position is fixed only by the casts in
     * CommandTask.run for that type.
     */
    static final class CommandRequest {

        CommandType type;
        Object[] args;

        CommandRequest(CommandType commandType, Object... commandArgs) {
            this.type = commandType;
            this.args = commandArgs;
        }
    }

    /**
     * Once initialized, submit sends RUN_IN_BACKGROUND_WITHOUT_ORDER, RESTART_SDK,
     * DELETE_USER_DATA_AND_STOP_SDK and INSERT_PUSH_DATA past the queues. All other types wait for
     * the first resume.
     */
    enum CommandType {
        CHANGE_ABX_CONTEXT, INITIALIZE, SAVE_USER_PROPERTY, SAVE_USER_PROPERTY_WITHOUT_EVENT,
        LOG_EVENT, LOG_SAME_EVENT_WITH_PAGING, ON_RESUME, ON_PAUSE, DEEPLINK, DEEPLINK_WITH_INTENT, GDPR_FORGET_ME,
        PUT_DATA_REGISTRY, RUN_IN_BACKGROUND_IN_ORDER, RUN_IN_BACKGROUND_WITHOUT_ORDER,
        DELETE_USER_DATA_AND_STOP_SDK, RESTART_SDK, FETCH_ACTION_HISTORY_FROM_SERVER,
        INSERT_PUSH_DATA, GET_ACTION_HISTORY, GET_ALL_ACTION_HISTORY, DELETE_ACTION_HISTORY,
        DELETE_ALL_ACTION_HISTORY, CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB
    }

}
