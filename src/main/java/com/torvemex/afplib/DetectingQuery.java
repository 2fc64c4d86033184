package com.torvemex.afplib;

import d.i.f.y.c_2;

class DetectingQuery {
    @c_2("media_id")
    public String mediaId;

    @c_2("item_id")
    public String itemId;

    public long created;
    public String loc;
    public String userdata;

    /**
     * Stores the values as given, with no check and no copy.
     */
    public DetectingQuery(String mediaId, String itemId, long created, String loc, String userdata) {
        this.mediaId = mediaId;
        this.itemId = itemId;
        this.created = created;
        this.loc = loc;
        this.userdata = userdata;
    }
}
