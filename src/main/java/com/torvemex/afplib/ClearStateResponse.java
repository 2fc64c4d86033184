/*
 * Server reply with a success code and error text, made Parcelable so it can be passed between
 * Android components. The parcel constructor and writeToParcel must keep the same field order.
 */
package com.torvemex.afplib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 서버 응답용 객체
 */
public class ClearStateResponse implements Parcelable {
    public int success;
    public String error;

    public ClearStateResponse(){}

    /**
     * Reads an int and then a string; changing this order without changing writeToParcel would
     * corrupt both values.
     */
    protected ClearStateResponse(Parcel in) {
        success = in.readInt();
        error = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success);
        dest.writeString(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ClearStateResponse> CREATOR = new Creator<ClearStateResponse>() {
        @Override
        public ClearStateResponse createFromParcel(Parcel in) {
            return new ClearStateResponse(in);
        }

        @Override
        public ClearStateResponse[] newArray(int size) {
            return new ClearStateResponse[size];
        }
    };
}
