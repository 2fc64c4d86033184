/*
 * Carries one logged event's ids, group, name, properties and session counters. Three public
 * constructors cover a fresh event, an event known by id, name and session length, and an event
 * with order numbers and a previous id. Each one funnels into the private all-fields constructor
 * and zeroes whatever it does not take.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

/**
 * An event as logged, before EventModelBuilder makes it an EventLog. An order number of 0 and a
 * null datetime are unset and filled in when the log is built.
 */
public final class AbxEvent {
    public final String eventId;
    public final String prevId;
    public final String group;
    public final String eventName;
    /**
     * The only non-final field, so the map can be replaced after construction; the constructor
     * stores the caller's map itself, not a copy.
     */
    public Map<String, Object> properties;
    public final long sessionInterval;
    public final long sessionLength;
    public final long sessionOrderNo;
    public final long eventOrderNo;
    public final String eventDatetime;

    private AbxEvent(String eventId, String prevId, String group, String eventName, Map<String, Object> properties,
            long sessionInterval, long sessionLength, long sessionOrderNo, long eventOrderNo, String eventDatetime) {
        this.eventId = eventId;
        this.prevId = prevId;
        this.group = group;
        this.eventName = eventName;
        this.properties = properties;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.sessionOrderNo = sessionOrderNo;
        this.eventOrderNo = eventOrderNo;
        this.eventDatetime = eventDatetime;
    }

    private AbxEvent(long time, String group, String eventName, Map<String, Object> properties, long sessionInterval,
            long sessionLength) {
        // Id and datetime both come from the one millisecond value, so they agree; prevId is null
        // and both order numbers start at 0.
        this(CommonUtils.randomUUIDWithCurrentTime(time), null, group, eventName, properties, sessionInterval,
                sessionLength, 0, 0, CommonUtils.getCurrentUTCInDBFormat(time));
    }

    /**
     * A new event now: its id and datetime come from the same instant.
     */
    public AbxEvent(String group, String eventName, Map<String, Object> properties, long sessionInterval,
            long sessionLength) {
        this(System.currentTimeMillis(), group, eventName, properties, sessionInterval, sessionLength);
    }

    public AbxEvent(String eventId, String group, String eventName, long sessionLength, String eventDatetime) {
        // No properties, and the interval and order numbers are zero; only the session length is
        // kept.
        this(eventId, null, group, eventName, null, 0, sessionLength, 0, 0, eventDatetime);
    }

    public AbxEvent(String eventId, String prevId, String group, String eventName, Map<String, Object> properties,
            long sessionOrderNo, long eventOrderNo, String eventDatetime) {
        // Session interval and length are zeroed for this form.
        this(eventId, prevId, group, eventName, properties, 0, 0, sessionOrderNo, eventOrderNo, eventDatetime);
    }
}
