/*
 * Times one query using `elapsedRealtime` and writes the index, the times, a type and an extra
 * text as one JSON-shaped line to logcat. Each method returns `this`, so calls chain as start(),
 * end(), setInfo(...), log(). Times that were never set log as 0, and type and extra log as the
 * text "null" until `setInfo` is called.
 */
package com.torvemex.afplib.debug;

import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

public class Query {
  private static final String TAG = "debug/Query";
  final private long index;
  private long start;
  private long end;
  public static final String TYPE_FOUND = "found";
  public static final String TYPE_NOT_FOUND = "not_found";
  public static final String TYPE_ERROR = "error";
  private String type, extra;

  public Query(long index) {
    this.index = index;
    this.type = "null";
    this.extra = "null";
  }

  public Query end() {
    this.end = SystemClock.elapsedRealtime();
    return this;
  }

  public Query log() {
    Log.d(TAG, String.format(Locale.US,
        "{\"index\": %d, \"start\": %d, \"end\": %d, \"type\": \"%s\", \"extra\": \"%s\"}",
        this.index, this.start, this.end, this.type, this.extra));
    return this;
  }

  public Query setInfo(String type, String extra) {
    this.type = type;
    this.extra = extra;
    return this;
  }

  public Query start() {
    this.start = SystemClock.elapsedRealtime();
    return this;
  }
}
