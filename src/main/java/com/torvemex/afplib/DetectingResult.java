/*
 * Detection result built either from a server JSON object or from a local AudioDB match, with
 * duration in seconds and position in milliseconds.
 */
package com.torvemex.afplib;

import org.json.JSONException;
import org.json.JSONObject;

class DetectingResult {
    public DetectingResult() {
    }

    /**
     * Data rate used to turn entry lengths and match offsets into time.
     */
    private static final int BYTES_PER_SEC = 256;

    public String channel;
    public String title;
    public double score;
    public double duration;
    public int position;
    public String type;

    public DetectingResult(JSONObject r) throws JSONException {
        title = r.getString("title");
        score = r.getDouble("score");
        duration = r.getDouble("duration");
        // The server position is in seconds; it is multiplied by 1000 and truncated, so 12.3456 s
        // gives 12345 ms.
        position = Double.valueOf(r.getDouble("position") * 1000).intValue();

        type = r.getString("type");
        channel = r.getString("channel");
    }

    public DetectingResult(AudioDB.MatchResult match) {
        AudioDB.Entry entry = match.getEntry();
        title = channel = entry.name();
        score = match.getScore();
        duration = ((double) entry.length()) / BYTES_PER_SEC;
        // The local position is a byte offset: 3840 bytes gives 3840 * 1000 / 256 = 15000 ms. The
        // multiplication happens in long before the division, which keeps millisecond precision.
        position = (int) (match.getPosition() * 1000 / BYTES_PER_SEC);

        // Unknown type codes give an empty string.
        switch (entry.type()) {
            case AudioDB.AFP_TYPE_LIVESTREAM:
                type = "live";
                break;

            case AudioDB.AFP_TYPE_ARCHIVE_CF:
                type = "cf";
                break;

            case AudioDB.AFP_TYPE_ARCHIVE_PG:
                type = "pg";
                break;

            default:
                type = "";
                break;
        }
    }
}
