package io.selvedex.sdk.domain.model;

import java.util.Queue;

/**
 * A batch of event logs.
 */
public final class DataResponse {
    public final Queue<EventLog> events;

    public DataResponse(Queue<EventLog> events) {
        this.events = events;
    }
}
