package com.torvemex.afplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioRecord;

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
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 4000;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    public void aMicThatWillNotRecordReportsTheError() throws Exception {
        createService();
        detector.bind(app, listener);
        Detector.setMicInput();
        startMode();
        await(() -> listener.events.contains("error " + Const.ERROR_FAILED_MIC_ACQUIRE));
        assertEquals(Const.ERROR_FAILED_MIC_ACQUIRE, detector.getLastError());
        assertFalse(detector.isRunning());
    }
}
