/*
 * Server detection reply holding a success code, score, position and a nested Result. It is made
 * Parcelable so it can travel in a Message or Bundle, and DetectingResponseHandler posts it as a
 * Message object.
 */
package com.torvemex.afplib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 서버 응답용 객체
 */
public class DetectResponse implements Parcelable {

    public int success;
    public float score;
    public float position;

    public Result result;

    public DetectResponse(){}

    /**
     * The field order must match writeToParcel; the nested Result is read with its own class
     * loader so its Creator can be found.
     */
    protected DetectResponse(Parcel in) {
        success = in.readInt();
        score = in.readFloat();
        position = in.readFloat();
        result = in.readParcelable(Result.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success);
        dest.writeFloat(score);
        dest.writeFloat(position);
        dest.writeParcelable(result, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DetectResponse> CREATOR = new Creator<DetectResponse>() {
        @Override
        public DetectResponse createFromParcel(Parcel in) {
            return new DetectResponse(in);
        }

        @Override
        public DetectResponse[] newArray(int size) {
            return new DetectResponse[size];
        }
    };
}
