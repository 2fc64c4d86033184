/*
 * Runs as a TimerTask that detects the first open of each calendar day and raises a
 * daily_first_open event through its DailyFirstOpenComponent. It keeps the last seen day as a
 * yyyyMMdd string and a pending flag, both in the component and in the DataRegistry, so a pending
 * event survives until the app is in the foreground. On a day change it also clears the stored
 * notification id and runs a ResetTask. At the end of each run it requests in-app messages if the
 * cached ones have expired.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.request.ResetTask;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.ComponentUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

public final class DailyFirstOpenTask extends TimerTask {

    private final DailyFirstOpenComponent component;

    public DailyFirstOpenTask(DailyFirstOpenComponent component) {
        this.component = component;
    }

    @Override
    public void run() {
        // Starts false. It serves as the default for the pending flag and as the value written
        // back to the registry.
        Boolean dailyFirstOpen = false;
        DataRegistry prefs = component.prefs;
        // The run does nothing when the SDK is disabled or when the initialized flag is already
        // set.
        if (ComponentUtils.isDisabled(prefs) || AppState.Instance.getInstance().initialized.get()) {
            return;
        }
        try {
            component.lastOpenDate = prefs.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
            // The day is computed in the device's time zone. Locale.US keeps the yyyyMMdd digits
            // ASCII.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
            fmt.setTimeZone(TimeZone.getDefault());
            String currentDate = fmt.format(new Date());
            String prevDate = component.lastOpenDate;

            // The pending flag is loaded from the registry only while the component's copy is
            // null. Boolean.valueOf reads any stored string other than "true" (ignoring case) as
            // false.
            if (component.dailyFirstOpenSent == null) {
                if (prefs.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null) == null) {
                    component.dailyFirstOpenSent = dailyFirstOpen;
                } else {
                    component.dailyFirstOpenSent = Boolean.valueOf(prefs.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null));
                }
            }

            // On the very first run no day is stored, so today is saved as the previous day and no
            // event is raised for it.
            if (CommonUtils.isNullOrEmpty(prevDate)) {
                prevDate = currentDate;
                prefs.put(new DataEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, prevDate, 5, this.component.getClass().getName(), true));
                component.lastOpenDate = currentDate;
            }

            AbxLog.i("Daily First Open... NOW : " + currentDate + " , PREV : " + prevDate, true);

            // A different day string means a new calendar day in the device's time zone. The flag
            // is persisted as "true" before the reset, so the event stays pending even if a later
            // step fails.
            if (!prevDate.equals(currentDate)) {
                prefs.put(new DataEntry(DataKey.STRING_ABX_NOTIFICATION_ID, "", 5, this.component.getClass().getName(), true));
                prefs.put(new DataEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, currentDate, 5, this.component.getClass().getName(), true));
                dailyFirstOpen = true;
                component.dailyFirstOpenSent = dailyFirstOpen;
                prefs.put(new DataEntry(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, dailyFirstOpen.toString(), 5, this.component.getClass().getName(), true));

                // run is called directly, so the reset happens on this timer thread before the
                // foreground check.
                new ResetTask(component.repository).run();

            }

            // The pending flag is set before this check, so unboxing cannot hit null. It is
            // cleared and persisted before notifying, so one day change produces at most one
            // event. The event is only emitted while the SDK is neither paused nor stopped.
            if (AppState.Instance.getInstance().foreground.get() && component.dailyFirstOpenSent) {
                dailyFirstOpen = false;
                component.dailyFirstOpenSent = dailyFirstOpen;
                prefs.put(new DataEntry(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, dailyFirstOpen.toString(), 5, this.component.getClass().getName(), true));

                if (!ComponentUtils.isPausedOrStopped(prefs)) {
                    component.notifyObservers(new AbxEvent("abx", "daily_first_open", null, 0, 0));
                }
            }
            component.lastOpenDate = currentDate;
            long lastSuccessResponseTime = prefs.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1);
            int lastResponseTimeToExpiry = prefs.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
            // Messages are refetched when either stored value is missing (-1) or the expiry has
            // passed. For example, a response stored 30 minutes ago with a 20 minute expiry gives
            // stored time + 1,200,000 ms, which is before now, so a request is sent.
            if (lastResponseTimeToExpiry == -1
                    || lastSuccessResponseTime == -1
                    || lastSuccessResponseTime + (lastResponseTimeToExpiry * 60L * 1000L) < System.currentTimeMillis()) {
                component.repository.requestInAppMessages();
            }
        } catch (Exception e) {
            // Catching here keeps an exception from escaping run, which would end the Timer's
            // thread and stop later runs.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
