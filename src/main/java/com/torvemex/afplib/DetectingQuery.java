/*
 * Query body serialized with Gson: the two id fields are renamed to media_id and item_id, and the
 * other fields keep their Java names.
 */
package com.torvemex.afplib;

import com.google.gson.annotations.SerializedName;

class DetectingQuery {
    @SerializedName("media_id")
    public String mediaId;

    @SerializedName("item_id")
    public String itemId;

    public long created;
    public String loc;
    public String userdata;

    public DetectingQuery(String mediaId, String itemId, long created, String loc, String userdata) {
        this.mediaId = mediaId;
        this.itemId = itemId;
        this.created = created;
        this.loc = loc;
        this.userdata = userdata;
    }
}
