package io.selvedex.sdk.component;

import java.util.Timer;
import java.util.TimerTask;

/**
 * When queued events go up: once countInterval events wait, and every timeInterval seconds while
 * the timer runs. The event uploader sets upload, which the timer runs.
 */
public final class EventUploadConfig {
    public int countInterval = 30;
    public int timeInterval = 60;
    public Runnable upload;
    private Timer timer;

    private EventUploadConfig() {}

    public synchronized void startTimer() {
        if (timer != null) {
            return;
        }
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Runnable task = upload;
                if (task != null) {
                    task.run();
                }
            }
        }, timeInterval * 1000L, timeInterval * 1000L);
    }

    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static final class Instance {
        private static final EventUploadConfig INSTANCE = new EventUploadConfig();

        public static EventUploadConfig getInstance() {
            return INSTANCE;
        }
    }
}
