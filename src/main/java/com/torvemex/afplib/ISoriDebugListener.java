/*
 * Callbacks for debug events: info queries, stream reads and skips, and detection queries.
 */
package com.torvemex.afplib;

public interface ISoriDebugListener {
    void onInfoQuery(String jsonString);
    void onStreamRead(long read, long remaining);
    void onStreamSkip(long cursor, long skip);
    void onDetectQuery(String apiName, double offset, String payload, double started);
}
