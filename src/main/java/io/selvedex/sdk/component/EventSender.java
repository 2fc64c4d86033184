package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.DataResponse;
import io.selvedex.sdk.domain.model.EventLog;

/**
 * Queues built events and uploads them.
 */
public interface EventSender {
    void addEvent(EventLog event);

    void addEvents(DataResponse events);

    /**
     * Uploads what is queued once EventUploadConfig.countInterval events wait.
     */
    void dispatch();

    void onSessionStart();

    void onSessionEnd();
}
