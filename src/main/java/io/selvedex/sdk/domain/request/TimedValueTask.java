package io.selvedex.sdk.domain.request;

import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/**
 * Carries a key, value and timestamp for one repository write, plus the callback for its result.
 */
public final class TimedValueTask {
    public final DomainRepository service;
    public final String key;
    public final String value;
    public final long timestamp;
    public final Completion<Result<Empty>> callback;

    public TimedValueTask(DomainRepository service, String key, String value, long timestamp, Completion<Result<Empty>> callback) {
        this.service = service;
        this.key = key;
        this.value = value;
        // The timestamp is stored as passed; this class does not supply or check a clock value.
        this.timestamp = timestamp;
        this.callback = callback;
    }
}
