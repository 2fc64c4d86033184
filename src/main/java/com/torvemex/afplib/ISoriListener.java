/*
 * Callbacks for connection changes, an incoming stream descriptor, update results, errors and
 * detections.
 */
package com.torvemex.afplib;

import android.os.ParcelFileDescriptor;

public interface ISoriListener {
    void onConnected();
    void onDisconnected();
    void onReceiveInputStream(ParcelFileDescriptor fd);
    void onUpdateResult(int result);
    void onError(int error);
    void onDetected(DetectResponse detectResponse);
}
