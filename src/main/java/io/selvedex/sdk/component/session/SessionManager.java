/*
 * Tracks app sessions. startSession creates and persists a session id and start time, raises a
 * start_session event and marks the session active in AppState. endSession records the end time
 * and schedules an end_session event to fire after 60 seconds unless cancelTimer runs first. Ids,
 * times and the sent flag are mirrored in the DataRegistry and reloaded by the constructor, so
 * durations and gaps span process restarts. The endSessionSent flag and sessionActive together
 * allow at most one end_session per started session.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.DeeplinkValidator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.LegacyMigrator;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This component fetch session duration, and monitors new sessions being set.
 * Compiles data corresponding to Start and End Sessions.
 */
public final class SessionManager {

    public DataRegistry prefs;
    public InstallInfoCollector installInfo;
    private DomainRepository repository;
    public DeeplinkValidator deeplinkValidator;
    /**
     * Epoch milliseconds of the last session start; 0 until one has been stored.
     */
    private long sessionCreatedTime;
    /**
     * Epoch milliseconds of the last endSession call. A value of 0 means no session has ended, and
     * startSession then reports a zero gap.
     */
    private long sessionEndTime;
    /**
     * True once end_session has been sent for the current session. It blocks a second end_session
     * until startSession clears it.
     */
    private boolean endSessionSent;

    public LegacyMigrator legacyMigrator;
    public List<IObserver<AbxEvent>> observers;
    /**
     * Id of the current session; onEndSession copies it into lastEndSessionId.
     */
    public String lastSessionId;
    public String lastEndSessionId;
    /**
     * The pending end_session timer, or null when none is scheduled.
     */
    public Timer timer;

    public SessionManager(DataRegistry prefs, InstallInfoCollector installInfo, DomainRepository repository, DeeplinkValidator deeplinkValidator, LegacyMigrator legacyMigrator) {
        this.prefs = prefs;
        this.installInfo = installInfo;
        this.repository = repository;
        this.deeplinkValidator = deeplinkValidator;
        this.legacyMigrator = legacyMigrator;
        this.observers = new ArrayList<>();
        this.lastSessionId = prefs.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null);
        this.lastEndSessionId = prefs.getString(DataKey.STRING_LAST_END_SESSION_ID, null);
        this.sessionCreatedTime = prefs.getLong(DataKey.LONG_LAST_SESSION_CREATED_TIME, 0);
        this.sessionEndTime = prefs.getLong(DataKey.LONG_LAST_SESSION_END_TIME, 0);
        this.endSessionSent = prefs.getBoolean(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST);
        this.timer = null;
    }

    private void notifyObservers(AbxEvent event) {
        for (IObserver<AbxEvent> observer : observers) {
            observer.update(event);
        }
    }

    public void endSession() {
        // Cancelling first drops any end_session still pending from an earlier call, so only the
        // latest end is scheduled.
        cancelTimer();
        sessionEndTime = System.currentTimeMillis();
        prefs.put(new DataEntry(DataKey.LONG_LAST_SESSION_END_TIME, sessionEndTime, 5, SessionManager.class.getName(), true));

        String sessionID = CommonUtils.randomUUIDWithCurrentTime(sessionEndTime);
        String createdAt = CommonUtils.getCurrentUTCInDBFormat(sessionEndTime);
        // Duration is end minus start in milliseconds. For example, a session started at 10,000
        // and ended at 70,000 gives 60,000.
        long duration = getSessionDuration();

        // The event is built now, so it carries this call's end time and duration even though it
        // fires a minute later.
        final AbxEvent endEvent = new AbxEvent(sessionID, "abx", "end_session", duration, createdAt);

        // end_session is sent after 60 seconds unless the timer is cancelled first.
        timer = new Timer();
        // The task runs on the Timer's own thread, not on the caller's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This skips the run if cancelTimer already cleared the field. Cancelling and
                // clearing it here marks this timer as spent and lets its thread end.
                if (timer != null) {
                    cancelTimer();
                    onEndSession(endEvent);
                    prefs.persist();
                }
            }
        }, 60000);
    }

    public void onEndSession(AbxEvent event) {
        // A repeated call for the same session returns here, so observers see one end_session for
        // each start.
        if (endSessionSent) return;
        lastEndSessionId = lastSessionId;
        prefs.put(new DataEntry(DataKey.STRING_LAST_END_SESSION_ID, lastEndSessionId, 5, SessionManager.class.getName(), true));
        notifyObservers(event);
        AppState.Instance.getInstance().sessionActive.getAndSet(false);
        endSessionSent = true;
        prefs.put(new DataEntry(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, true, 5, SessionManager.class.getName(), true));
    }

    public void startSession(String openType, Map<String, Object> properties) {

        // While a session is active the call returns at once, and the properties map is left
        // untouched.
        if (AppState.Instance.getInstance().sessionActive.get()) {
            return;
        }

        lastSessionId = CommonUtils.randomUUIDWithCurrentTime();
        prefs.put(new DataEntry(DataKey.STRING_LAST_CREATED_SESSION_ID, lastSessionId, 5, SessionManager.class.getName(), true));

        sessionCreatedTime = System.currentTimeMillis();
        prefs.put(new DataEntry(DataKey.LONG_LAST_SESSION_CREATED_TIME, sessionCreatedTime, 5, SessionManager.class.getName(), true));

        repository.notifySessionStart();

        long lastSuccessResponseTime = prefs.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1);
        int lastResponseTimeToExpiry = prefs.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
        // This is the same expiry rule as in the daily task: refetch when either stored value is
        // -1 or when the stored time plus the expiry minutes has already passed.
        if (lastResponseTimeToExpiry == -1
                || lastSuccessResponseTime == -1
                || lastSuccessResponseTime + (lastResponseTimeToExpiry * 60L * 1000L) < System.currentTimeMillis()) {
            repository.requestInAppMessages();
        }

        Map<String, Object> object;
        if (properties == null) {
            object = new HashMap<>();
        } else {
            // The caller's map is used directly, so abx:open_type is also added to the caller's
            // map.
            object = properties;
        }

        object.put("abx:open_type", openType);

        // The fourth value is the gap since the last end in milliseconds, or 0 if no session has
        // ever ended. For example, an end at 50,000 and now at 80,000 gives 30,000.
        AbxEvent startEvent = new AbxEvent("abx", "start_session", CommonUtils.parseValueWithDataType(object, CommonUtils.FixType.PREFIX), sessionEndTime == 0 ?  0 : System.currentTimeMillis() - sessionEndTime, 0);
        // openType must not be null here. Only first_open and deeplink_open store the event id as
        // the last open id; any other open type leaves that id unchanged.
        if (openType.equals("first_open")) {
            prefs.put(new DataEntry(DataKey.STRING_LAST_FIRSTOPEN_ID, startEvent.eventId, 5, SessionManager.class.getName(), true));
            prefs.put(new DataEntry(DataKey.STRING_LAST_OPEN_ID, startEvent.eventId, 5, SessionManager.class.getName(), true));
        } else if (openType.equals("deeplink_open")) {
            prefs.put(new DataEntry(DataKey.STRING_LAST_DEEPLINK_ID, startEvent.eventId, 5, SessionManager.class.getName(), true));
            prefs.put(new DataEntry(DataKey.STRING_LAST_OPEN_ID, startEvent.eventId, 5, SessionManager.class.getName(), true));
        }
        // The session order number is reset to 0 for each new session.
        prefs.put(new DataEntry(DataKey.LONG_SESSION_ORDER_NO, 0L, 5, SessionManager.class.getName(), true));
        notifyObservers(startEvent);

        // Active is set only after the observers have been notified.
        AppState.Instance.getInstance().sessionActive.getAndSet(true);
        endSessionSent = false;
        prefs.put(new DataEntry(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, false, 5, SessionManager.class.getName(), true));
    }

    public long getSessionDuration() {
        // Both values are epoch milliseconds, so the result is in milliseconds.
        return sessionEndTime - sessionCreatedTime;
    }

    public void cancelTimer() {
        // Clearing the field lets an already scheduled task see null and skip its run, and it
        // makes repeated calls do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
