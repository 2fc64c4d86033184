/*
 * Supplies EventProperties snapshots. The nested EmptySnapshotProvider returns a fresh one on each
 * call, with a null snapshot id and an empty map.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.EventProperties;

import java.util.HashMap;

public interface SnapshotProvider {
    EventProperties getSnapshot();

    final class EmptySnapshotProvider implements SnapshotProvider {
        @Override
        public EventProperties getSnapshot() {
            return new EventProperties(null, new HashMap<>());
        }
    }
}
