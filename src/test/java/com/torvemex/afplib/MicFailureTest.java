/*
 * Runs the mic input path against an AudioRecord shadow that never starts recording and, when
 * denied is set, fails setup too. The minimum buffer size is fixed at 4000 so that setup does not
 * depend on a real device. The first test checks that a start failure is reported as
 * ERROR_FAILED_MIC_ACQUIRE, kept as the last error, and leaves the detector stopped. The second
 * checks that a failed setup is reported again on every start.
 */
package com.torvemex.afplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicFailureTest.RefusingMic.class)
public class MicFailureTest extends DetectorHost {
    /** A microphone that another app holds: it will not start recording. */
    @Implements(AudioRecord.class)
    public static class RefusingMic {
        /** Set when the app lacks the record permission: the recorder is left uninitialized. */
        static boolean denied;

        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] rate, int channelMask, int indexMask, int format,
                int bufferSize, int[] session, Parcel source, long nativeRecord, int sharedHistoryMs, int halFlags) {
            // ERROR leaves the recorder uninitialized; SUCCESS lets setup pass so that only
            // starting fails.
            return denied ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 4000;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // Every start fails, whatever denied holds.
            return AudioRecord.ERROR;
        }
    }

    @Test
    public void aMicThatWillNotRecordReportsTheError() throws Exception {
        // denied is static and outlives a test, so each test sets it.
        RefusingMic.denied = false;
        createService();
        detector.bind(app, listener);
        Detector.setMicInput();
        startMode();
        await(() -> listener.events.contains("error " + Const.ERROR_FAILED_MIC_ACQUIRE));
        assertEquals(Const.ERROR_FAILED_MIC_ACQUIRE, detector.getLastError());
        // After the failure the detector is not left running.
        assertFalse(detector.isRunning());
    }

    @Test
    public void aMicWithoutPermissionReportsTheErrorAtEachStart() throws Exception {
        RefusingMic.denied = true;
        createService();
        detector.bind(app, listener);
        Detector.setMicInput();
        startMode();
        await(() -> listener.events.contains("error " + Const.ERROR_FAILED_MIC_ACQUIRE));
        // Cleared so the second await needs a fresh report from the second start.
        listener.events.clear();
        startMode();
        await(() -> listener.events.contains("error " + Const.ERROR_FAILED_MIC_ACQUIRE));
    }
}
