package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.actionhistory.DeviceInfoBuilder;
import io.selvedex.sdk.actionhistory.EventsBatchBuilder;
import io.selvedex.sdk.core.network.AbxConfig;
import io.selvedex.sdk.domain.model.DataResponse;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.domain.model.EventsBatch;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * The event queue and its uploader. Events go up in the order they were added, as one EventsBatch
 * (the common block and the events) to the events path. A batch the server does not take is put
 * back at the head of the queue for the next upload.
 */
public final class EventUploader implements EventSender {
    private final DataRegistry registry;
    private final Context context;
    private final AbxConfig config;
    private final ConcurrentLinkedDeque<EventLog> events = new ConcurrentLinkedDeque<>();

    public EventUploader(DataRegistry registry, Context context, AbxConfig config) {
        this.registry = registry;
        this.context = context;
        this.config = config;
        EventUploadConfig.Instance.getInstance().upload = this::upload;
    }

    @Override
    public void addEvent(EventLog event) {
        events.offerLast(event);
    }

    @Override
    public void addEvents(DataResponse batch) {
        events.addAll(batch.events);
    }

    @Override
    public void dispatch() {
        if (events.size() >= EventUploadConfig.Instance.getInstance().countInterval) {
            upload();
        }
    }

    @Override
    public void onSessionStart() {
        upload();
    }

    @Override
    public void onSessionEnd() {
        upload();
    }

    /**
     * Sends every queued event. Runs one upload at a time, so batches leave in queue order.
     */
    synchronized void upload() {
        final Deque<EventLog> batch = new ArrayDeque<>();
        for (EventLog event = events.pollFirst(); event != null; event = events.pollFirst()) {
            batch.addLast(event);
        }
        if (batch.isEmpty()) {
            return;
        }
        EventsBatch request = new EventsBatchBuilder(
                new DeviceInfoBuilder(registry, context, config).buildDeviceInfo(),
                new DataResponse(batch)).buildEventsBatch();
        new ApiConnectionManager(new ApiConnectionManager.ResponseCallback() {
            @Override
            public void onSuccess(String response, int responseCode) {
                AbxLog.d("Events uploaded: " + batch.size(), true);
            }

            @Override
            public void onError(int responseCode) {
                AbxLog.w("Events upload failed, responseCode : " + responseCode, true);
                for (Iterator<EventLog> it = batch.descendingIterator(); it.hasNext(); ) {
                    events.offerFirst(it.next());
                }
            }
        }).send(new HttpRequest(registry, context).post(request));
    }
}
