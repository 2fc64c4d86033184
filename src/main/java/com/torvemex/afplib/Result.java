package com.torvemex.afplib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 검출 결과 객체: the media a detection names, read by Gson from a detection's "result" or from an
 * audiopack's meta.
 */
public class Result implements Parcelable {
    public String title;
    public Item[] items;

    public Result(){}

    protected Result(Parcel in) {
        title = in.readString();
        items = in.createTypedArray(Item.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedArray(items, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
