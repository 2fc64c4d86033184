/*
 * Checks session start and end in SessionManager, and the daily first open task. The repository is
 * a dynamic proxy that records only the names of the methods called and returns null. Emitted
 * events are gathered through the observer lists. Session and foreground flags live on the shared
 * AppState singleton, so they are reset after each test.
 */
package io.selvedex.sdk.component.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.TestStores;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.registry.DataRegistry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final long DAY = 24 * 3600_000L;
    private final List<String> calls = new ArrayList<>();
    private final List<AbxEvent> events = new ArrayList<>();
    /**
     * Any repository call is logged by name and returns null, so the tests depend only on which
     * methods are invoked and in what order.
     */
    private final DomainRepository repository = (DomainRepository) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{DomainRepository.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                return null;
            });
    private final DataRegistry registry = TestStores.registry();

    @After
    public void clearFlags() {
        // AppState is a process-wide singleton, and a flag left set here would change the next
        // test's outcome.
        AppState.Instance.getInstance().sessionActive.set(false);
        AppState.Instance.getInstance().foreground.set(false);
    }

    @Test
    public void oneSessionAtATimeAndInAppMessagesRefreshOnlyOnceExpired() {
        // A 30-day expiry answered a minute ago is still fresh.
        TestStores.put(registry, DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis() - 60_000);
        // 43200 minutes is 30 days.
        TestStores.put(registry, DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 43200);
        SessionManager sessions = new SessionManager(registry, null, repository, null, null);
        sessions.observers.add(events::add);

        sessions.startSession("first_open", null);
        // A second start while a session is active adds no event and no repository call.
        sessions.startSession("basic_open", null);
        // No in-app message request appears, because the last response is only a minute old.
        assertEquals(List.of("notifySessionStart"), calls);
        assertEquals(1, events.size());
        assertEquals("start_session", events.get(0).eventName);
        assertEquals("string:first_open", events.get(0).properties.get("abx:open_type"));
        // The start event's id is saved as the last first-open id.
        assertEquals(events.get(0).eventId, registry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null));

        AbxEvent end = new AbxEvent("abx", "end_session", null, 0, 0);
        sessions.onEndSession(end);
        // Ending twice emits only one end event.
        sessions.onEndSession(end);
        assertEquals(2, events.size());
        assertFalse(AppState.Instance.getInstance().sessionActive.get());

        // 31 days is past the 30-day expiry, so the next start requests in-app messages.
        TestStores.put(registry, DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis() - 31 * DAY);
        sessions.startSession("basic_open", null);
        assertTrue(calls.contains("requestInAppMessages"));
    }

    @Test
    public void aNewDayResetsAndSendsOneDailyFirstOpenInTheForeground() {
        // A stored date far in the past, so the first run sees a new day.
        TestStores.put(registry, DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20000101");
        DailyFirstOpenComponent component = new DailyFirstOpenComponent(registry, repository);
        component.observers.add(events::add);
        AppState.Instance.getInstance().foreground.set(true);

        // Run twice: the reset and the daily event happen only on the first run, but each run
        // requests in-app messages, as the expected call list shows.
        new DailyFirstOpenTask(component).run();
        new DailyFirstOpenTask(component).run();
        assertEquals(List.of("resetFrequencyCapAsync", "requestInAppMessages", "requestInAppMessages"), calls);
        assertEquals(1, events.size());
        assertEquals("daily_first_open", events.get(0).eventName);
        // The date the component records is saved in the registry, so the second run no longer
        // sees a new day.
        assertEquals(component.lastOpenDate, registry.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null));
    }
}
