/*
 * Holds one content item, including nested child items, and can be passed both as an Android
 * Parcel and through Java serialization. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, so a change to one must be mirrored in the other. Dates travel
 * as epoch milliseconds, with 0 standing for a missing date. Booleans travel as int 1 or 0. The
 * tag map travels as a Bundle of strings. CREATOR rebuilds single items and arrays, and it is also
 * used for the nested items array.
 */
package com.torvemex.afplib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Item implements Parcelable, Serializable {
    public static final String TYPE_APP = "app";
    public static final String TYPE_SIMPLE = "simple";
    public static final String TYPE_URL = "url";
    public static final String TYPE_SMS = "sms";
    public static final String TYPE_SHOP_URL = "shop_url";
    public static final String TYPE_CALL = "call";
    public static final String TYPE_LOCAL = "local";
    public static final String TYPE_VOUCHER = "voucher";
    public static final String TYPE_PROMOTION = "promotion";

    public static final String TYPE_QUIZ = "quiz";
    public static final String TYPE_SHORT_ANSWER = "short_answer";
    public static final String TYPE_REMINDER = "reminder";
    public static final String TYPE_POSTBACK_FORM = "postback_form";

    public static final String STATE_LOSE = "lose";
    public static final String STATE_WIN = "win";
    public static final String STATE_UNKNOWN = "unknown";

    /**
     * A fixed value stops Java serialization from deriving a UID from the class shape, so objects
     * serialized before a field is added can still be read.
     */
    private static final long serialVersionUID = 0;

    public String _id;
    public String type;
    public String name;
    /**
     * Child items are parceled recursively through writeTypedArray and CREATOR.
     */
    public Item[] items;
    public String subname;
    public Date start_date;
    public Date end_date;
    public String[] locations;
    public String image;
    public int order;
    public String[] required;
    public String content;
    public String url;

    public String ios_install;
    public String android_install;
    public String custom_schema;
    public String number;
    public String keyword;

    public String question;
    public String[] answer_list;
    public String answer;
    public String location;
    public boolean allday;

    public String state;
    public String code;
    public String where;
    public String how;
    public String sent_to;
    public String terms;

    /**
     * This field and bookmarked are not written to the Parcel, so a Parcel round trip loses them
     * while Java serialization keeps them.
     */
    @Deprecated
    public String aggregate_state;
    @Deprecated
    public boolean bookmarked;

    public Map<String, String> tag;
    public boolean is_webview;

    public Item() {
    }

    /**
     * Reads each value in the same order writeToParcel writes it; an order mismatch would shift
     * every later field.
     */
    protected Item(Parcel in) {
        _id = in.readString();
        type = in.readString();
        name = in.readString();
        items = in.createTypedArray(Item.CREATOR);
        subname = in.readString();
        // A stored 0 means no date, so the field stays null.
        Long startDateLong = in.readLong();
        if (startDateLong!=0)
            start_date = new Date(startDateLong);
        Long endDateLong = in.readLong();
        if (endDateLong!=0)
            end_date = new Date(endDateLong);
        locations = in.createStringArray();
        image = in.readString();
        order = in.readInt();
        required = in.createStringArray();
        content = in.readString();
        url = in.readString();
        ios_install = in.readString();
        android_install = in.readString();
        custom_schema = in.readString();
        number = in.readString();
        keyword = in.readString();

        question = in.readString();
        answer_list = in.createStringArray();
        answer = in.readString();
        location = in.readString();
        // Only the value 1 reads back as true, matching the 1 or 0 written for allday.
        allday = (in.readInt() == 1);

        state = in.readString();
        code = in.readString();
        where = in.readString();
        how = in.readString();
        sent_to = in.readString();
        terms = in.readString();

        is_webview = (in.readInt() == 1);
        // tag is always a fresh non-null map after reading, filled with each Bundle key's string
        // value.
        Bundle bundle = in.readBundle();
        tag = new HashMap<String, String>();
        for(String key : bundle.keySet()) {
            tag.put(key, bundle.getString(key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeTypedArray(items, 0);
        dest.writeString(subname);
        // A null date is written as 0, which the Parcel constructor turns back into null.
        dest.writeLong(start_date != null ? start_date.getTime() : 0);
        dest.writeLong(end_date != null ? end_date.getTime() : 0);
        dest.writeStringArray(locations);
        dest.writeString(image);
        dest.writeInt(order);
        dest.writeStringArray(required);
        dest.writeString(content);
        dest.writeString(url);
        dest.writeString(ios_install);
        dest.writeString(android_install);
        dest.writeString(custom_schema);
        dest.writeString(number);
        dest.writeString(keyword);

        dest.writeString(question);
        dest.writeStringArray(answer_list);
        dest.writeString(answer);
        dest.writeString(location);
        dest.writeInt(allday ? 1 : 0);

        dest.writeString(state);
        dest.writeString(code);
        dest.writeString(where);
        dest.writeString(how);
        dest.writeString(sent_to);
        dest.writeString(terms);

        dest.writeInt(is_webview ? 1 : 0);
        // serialization of the HashMap
        if(tag == null) {
            tag = new HashMap<String, String>();
        }
        // The map is copied into a Bundle of strings, which the Parcel constructor reads back key
        // by key.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> me : tag.entrySet()) {
            bundle.putString(me.getKey(), me.getValue());
        }
        dest.writeBundle(bundle);
    }

    /**
     * Required by Parcelable; the Parcel constructor also uses it to rebuild the nested items
     * array.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
