/*
 * Public constants: a log tag for tracing, numeric result codes, string keys for user fields, and
 * error codes.
 */
package com.torvemex.afplib;

/**
 * 상수 관련 모음.
 *
 *
 */

public class Const {
    public static final String TRACE_TAG = "AFPTrace";

    /**
     * The result codes are distinct values from 0 to 6, although they are not declared in numeric
     * order.
     */
    public static final int RESULT_UPDATE_COMPLETE = 1;
    public static final int RESULT_NO_UPDATE = 0;
    public static final int RESULT_NETWORK_ERROR = 3;
    public static final int RESULT_UNKNOWN_ERROR = 2;
    public static final int RESULT_STORAGE_ERROR = 4;
    public static final int RESULT_SERVER_ERROR = 5;
    public static final int RESULT_NOT_LOCAL_MODE = 6;

    /**
     * String keys for the name, gender, birthday, address, phone and email fields.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_BIRTHDAY = "birth";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_EMAIL = "email";


    // 에러 정의
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_FAILED_NATIVE_LIB_LOAD = 1;
    public static final int ERROR_FAILED_MIC_ACQUIRE = 2;
}
