/*
 * Constants for the library's log tag, preference file and keys, API base URLs, and audio
 * fingerprint capture thresholds.
 */
package com.torvemex.afplib;

/**
 * 설정 정보.
 *
 *
 */

class Config {
    final static String TAG = BuildConfig.LIBRARY_PACKAGE_NAME;
    final static String PREFS_NAME = "com.torvemex.sori";
    final static String PREF_DEVICE_ID = "sori.pref.device_id";
    final static String PREF_SECRET_KEY = "sori.pref.secret_key";
    final static String PREF_STATE = "sori.pref.state";
    final static String PREF_TOKEN = "sori.pref.token";
    final static String PREF_TRACK_LOCATION = "sori.pref.track_location";
    final static String PREF_AFP_DATA_VERSION = "sori.pref.afp_data_version";
    final static String PREF_APP_ID = "sori.pref.app_id";

    /**
     * The three API versions share one host and differ only in the path suffix.
     */
    final static String apiServerUrl = "https://soriapi.com/v1";
    final static String apiServerUrl2 = "https://soriapi.com/v2";
    final static String apiServerUrl3 = "https://soriapi.com/v3";

    /**
     * The cut-offs are written as float literals but stored as doubles.
     */
    final static double minSilentCutOff = -18.0f;
    final static double minNoisyCutOff = -35.0f;
    final static double afpSilenceThreshold = 0.0004;
    final static double afpSilenceRate = 0.60;		// threshold을 넘어선 샘플의 비율로 판단
    final static double afpMinInterval = 4.0f;			// 단위: 초
    final static int afpDuration = 61;				// afp 길이(초)
    /**
     * Compile-time false flags, so code guarded by them is left out of the build.
     */
    static final boolean enableDebuggingCallbacks = false;
    final static boolean dumpPcm = false;
}
