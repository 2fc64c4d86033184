/*
 * Exercises Detector end to end against the local server: auth and token storage, binding, channel
 * mode, local audiopack updates, microphone input, raw PCM streams in active and passive form, and
 * packs added through a content provider. Local-mode tests build a pack of three fingerprinted
 * entries with AudioDBTest helpers and publish it. They then feed converted PCM either through the
 * Mic source installed on ShadowAudioRecord or by writing to the pipe the listener receives.
 * Assertions wait on listener callbacks, Debug counters or the server's query log through await,
 * so a late result still passes and a missing one fails.
 */
package com.torvemex.afplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;
import com.torvemex.afplib.server.AudioApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest extends DetectorHost {
    @Test
    public void authStoresTheIssuedTokenAndNoneForAWrongSecret() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Background threads of auth could throw out of sight of the test, so every uncaught
        // exception is collected here and asserted empty at the end.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        Detector.init("app-1", "wrong");
        detector.auth(app, new AuthHandler());
        // A wrong secret yields no token to wait for, so a fixed pause gives the request time to
        // finish before checking that nothing was stored.
        Thread.sleep(500);
        assertNull(Util.getToken(app));

        Detector.init("app-1", "secret-1");
        detector.auth(app, new AuthHandler());
        await(() -> Util.getToken(app) != null);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), thrown);
    }

    @Test
    public void bindConnectsAndUnbindStopsDelivery() throws Exception {
        // Before any bind these calls throw RemoteException.
        assertThrows(RemoteException.class, () -> detector.isRunning());
        assertThrows(RemoteException.class, () -> detector.getLastError());
        createService();
        detector.bind(app, listener);
        await(() -> listener.events.contains("connected"));
        detector.unbind(app);
        // Had unbind left the listener attached, this broadcast would add an error or disconnect
        // event; the list holding only "connected" shows delivery stopped.
        app.sendBroadcast(new Intent(DetectorService.NOTIFY_ERROR));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected"), listener.events);
    }

    void startChannel(String channel) {
        Detector.init("app-1", "secret-1");
        Detector.setChannelName(channel);
        detector.start(app);
        deliverStart();
    }

    /**
     * Null when the latest response carries no result; callers make sure detected is non-empty
     * first.
     */
    String lastTitle() {
        DetectResponse last = listener.detected.get(listener.detected.size() - 1);
        return last.result != null ? last.result.title : null;
    }

    @Test
    public void channelDetectionFollowsTheChannelUntilStopped() throws Exception {
        server.setChannel("news", "Evening News");
        server.setChannel("music", "Top Song");
        // a pack stored by earlier local use does not make clearState local in channel mode
        Files.writeString(new File(app.getFilesDir(), DetectorService.AUDIOPACK_FILE).toPath(), AudioApiServer.audiopackDocument("20260101000000", pack(), titles));
        createService();
        detector.bind(app, listener);
        startChannel("news");
        await(() -> !listener.detected.isEmpty() && "Evening News".equals(lastTitle()));
        // While a channel is followed the detector reports running with no error.
        assertTrue(detector.isRunning());
        assertEquals(Const.ERROR_NO_ERROR, detector.getLastError());

        startChannel("music");
        await(() -> "Top Song".equals(lastTitle()));
        detector.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(detector.isRunning());
        // The device id is the session key under which the server logs this device's queries.
        String session = Util.getDeviceId(app);
        // The count is taken after stop has settled; ten further simulated seconds without a new
        // query show that polling ended with stop.
        Thread.sleep(300);
        int queries = server.queries(session).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        assertEquals(queries, server.queries(session).size());

        // clearState leads the server's query log for this session to empty.
        detector.clearState();
        await(() -> server.queries(session).isEmpty());
    }

    @Test
    public void startNeedsKeysAndRequestGenerateNeedsThePassiveStream() throws Exception {
        createService();
        detector.bind(app, listener);
        await(() -> listener.events.contains("connected"));
        // Empty keys make start throw InvalidKeyException, and requestGenerate throws
        // IllegalStateException because the input is a channel rather than a passive PCM stream.
        Detector.init("", "");
        Detector.setChannelName("news");
        assertThrows(InvalidKeyException.class, () -> detector.start(app));
        assertThrows(IllegalStateException.class, () -> detector.requestGenerate(1000));
    }

    /**
     * Length of one query as Mic counts it; Mic compares it against byte positions on its tape.
     */
    static final int QUERY = 61 * AudioDBTest.HOP;
    /**
     * Three different signals, so a match names exactly one of A, B or C.
     */
    final byte[] pcmA = AudioDBTest.pcm(1, 30), pcmB = AudioDBTest.pcm(2, 30), pcmC = AudioDBTest.pcm(3, 30);
    final Map<String, String> titles = Map.of("A", "Song A", "B", "Song B", "C", "Song C");

    /** A pack of A (live stream: three sightings), B and C (archive: one). */
    byte[] pack() throws Exception {
        AudioDB db = new AudioDB();
        db.add(new AudioEntry("A", AudioDB.AFP_TYPE_LIVESTREAM).buffer(AudioDBTest.afp(pcmA, 0, pcmA.length)));
        db.add(new AudioEntry("B", AudioDB.AFP_TYPE_ARCHIVE_CF).buffer(AudioDBTest.afp(pcmB, 0, pcmB.length)));
        db.add(new AudioEntry("C", AudioDB.AFP_TYPE_ARCHIVE_CF).buffer(AudioDBTest.afp(pcmC, 0, pcmC.length)));
        return AudioDBTest.pack(db, AudioDB.APACK_OP_ADD);
    }

    /** Little-endian PCM, as a device gives it, from big-endian mono: seconds from a start, each sample repeated per rate factor and channel. */
    static byte[] device(byte[] pcm, double from, double seconds, int repeat) {
        // from is turned into a whole sample count before doubling, so start lands on a sample
        // boundary; with from 5, seconds 20 and repeat 1 the output is 40 times RATE bytes.
        int start = (int) (from * AudioDBTest.RATE) * 2, n = (int) (seconds * AudioDBTest.RATE);
        byte[] out = new byte[n * 2 * repeat];
        for (int i = 0; i < n; i++) {
            for (int r = 0; r < repeat; r++) {
                // Swaps each big-endian sample to little-endian: the low byte at the odd index
                // goes first, then the high byte, written once per repeat.
                out[(i * repeat + r) * 2] = pcm[start + 2 * i + 1];
                out[(i * repeat + r) * 2 + 1] = pcm[start + 2 * i];
            }
        }
        return out;
    }

    /** A microphone that plays a tape up to a limit of whole queries, waits there, and gives silence past its end. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        byte[] tape = new byte[0];
        /**
         * pos and limit are byte offsets into the tape; queries is the quota of whole queries
         * allowed, counted from the tape's start.
         */
        int pos, limit = Integer.MAX_VALUE, queries;
        /**
         * Set while a read is blocked at the limit; tests await it to know the recorder has
         * consumed the whole quota.
         */
        volatile boolean waiting;
        /**
         * Total bytes served across every tape, silence included.
         */
        long served;

        synchronized void play(byte[] tape, int queries) {
            this.tape = tape;
            this.queries = queries;
            pos = 0;
            // -1 makes the next read recompute the limit from the new quota.
            limit = -1;
        }

        synchronized void allow(int queries) {
            this.queries += queries;
            limit = -1;
            // Wakes a read blocked at the old limit so it can recompute.
            notifyAll();
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            while (true) {
                // Rounds the quota up to whole reads: if QUERY spans 3.5 reads of size bytes, one
                // query allows 4 reads and two queries allow 8.
                if (limit < 0) limit = queries * ((QUERY + size - 1) / size) * size;
                // Past the tape's end reads never block, so silence keeps flowing; with the
                // initial empty tape every read gives silence.
                if (pos < limit || pos >= tape.length) break;
                waiting = true;
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and the read goes ahead anyway.
                    break;
                }
            }
            waiting = false;
            // Copies what is left of the tape, zero-fills the rest and always reports a full read;
            // pos advances by size even past the end.
            int n = Math.max(0, Math.min(size, tape.length - pos));
            if (n > 0) System.arraycopy(tape, pos, data, offset, n);
            java.util.Arrays.fill(data, offset + n, offset + size, (byte) 0);
            pos += size;
            served += size;
            return size;
        }
    }

    @Test
    public void updateAudiopackLoadsOnlyNewerPacksInLocalModes() throws Exception {
        // Publishes under version "20260101000000", which the first update must load and the
        // second must see as not newer.
        server.publishAudiopack("20260101000000", pack(), titles);
        createService();
        detector.bind(app, listener);
        Detector.setRawPCMStream();
        startMode();
        detector.updateAudiopack();
        await(() -> listener.events.contains("update " + Const.RESULT_UPDATE_COMPLETE));
        assertEquals("20260101000000", Util.getAFPDataVersion(app));
        detector.updateAudiopack();
        await(() -> listener.events.contains("update " + Const.RESULT_NO_UPDATE));
        // With the server down the third update reports a network error.
        server.stop();
        detector.updateAudiopack();
        await(() -> listener.events.contains("update " + Const.RESULT_NETWORK_ERROR));
        // A channel name switches the next start to channel mode, where updates answer not local
        // mode.
        Detector.setChannelName("news");
        startMode();
        detector.updateAudiopack();
        await(() -> listener.events.contains("update " + Const.RESULT_NOT_LOCAL_MODE));
    }

    @Test
    public void aRefusedTokenRefreshEndsTheRequestAndAnUnreadableAuthAnswerIsAFailure() throws Exception {
        // An array so the handler lambda sees the body the test changes later.
        String[] authBody = {"{}"};
        // refuses every token; auth answers 200 with the body given
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Only the auth path answers 200 with the chosen body; every other request gets 401,
            // so any token is refused.
            boolean auth = exchange.getRequestURI().getPath().endsWith("/auth");
            byte[] body = (auth ? authBody[0] : "{}").getBytes();
            exchange.sendResponseHeaders(auth ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        System.setProperty("afplib.api.url", "http://127.0.0.1:" + http.getAddress().getPort());
        createService();
        detector.bind(app, listener);
        Detector.setRawPCMStream();
        startMode();
        detector.updateAudiopack();
        // A refused token during the update ends the request with a server error result.
        await(() -> listener.events.contains("update " + Const.RESULT_SERVER_ERROR));

        authBody[0] = "not json";
        List<String> answers = new CopyOnWriteArrayList<>();
        detector.auth(app, new AuthHandler() {
            @Override
            public void onFailed(int code, Response res) {
                answers.add("failed " + code);
            }
        });
        // A 200 auth answer whose body is not JSON goes to onFailed with code 200.
        await(() -> answers.equals(List.of("failed 200")));
        http.stop(0);
    }

    @Test
    public void resultDatesReadRightOnManyThreadsAtOnce() throws Exception {
        List<Object> wrong = new CopyOnWriteArrayList<>();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Each thread parses its own day, 10 to 13, so dates crossed between threads show up
            // as wrong millis.
            int day = 10 + t;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    try {
                        Result result = Util.getDefaultGson().fromJson("{\"items\":[{\"start_date\":\"2026-01-" + day + "T03:04:05\"}]}", Result.class);
                        // The expected instant is parsed with a Z suffix, so the text is expected
                        // to read as UTC.
                        if (result.items[0].start_date.getTime() != Instant.parse("2026-01-" + day + "T03:04:05Z").toEpochMilli()) wrong.add(result.items[0].start_date);
                    } catch (RuntimeException e) {
                        wrong.add(e);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        assertEquals(List.of(), wrong);
    }

    @Test
    public void micDetectsALiveEntryOnItsThirdQueryAndClearStateRestartsTheRun() throws Exception {
        server.publishAudiopack("20260101000000", pack(), titles);
        Mic mic = new Mic();
        ShadowAudioRecord.setSource(mic);
        createService();
        detector.bind(app, listener);
        Detector.setMicInput();
        startMode();
        detector.updateAudiopack();
        await(() -> listener.events.contains("update " + Const.RESULT_UPDATE_COMPLETE));
        // Everything served after the pack loaded is silence; more than three queries of it must
        // give no detection.
        long silence = mic.served;
        await(() -> mic.served > silence + 3 * QUERY);
        assertTrue(listener.detected.isEmpty());

        detector.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // 20 seconds of A from its fifth second, with a quota of two queries.
        mic.play(device(pcmA, 5, 20, 1), 2);
        startMode();
        // The recorder has read both queries and is blocked, so clearState falls between those
        // queries and the next ones.
        await(() -> mic.waiting);
        detector.clearState();
        // Two more queries after clearState; with the quota at four the reader blocks again and
        // still nothing is detected, since only two sightings followed the clear.
        mic.allow(2);
        await(() -> mic.waiting && mic.queries == 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.detected.isEmpty());
        // The fifth query overall, the third after clearState, is the first to produce a hit.
        mic.allow(1);
        await(() -> !listener.detected.isEmpty());
        DetectResponse hit = listener.detected.get(0);
        assertEquals("Song A", hit.result.title);
        assertTrue(hit.score > -28);
        // the run's first sighting: the third query, after two of 64 hops (eight 16000-byte reads each)
        assertEquals((5 * 16 + 2 * 64) * 16, hit.position, 32);
    }

    static class Debug implements ISoriDebugListener {
        /**
         * Only read and skip callbacks are counted; the other debug callbacks are ignored.
         */
        final AtomicInteger reads = new AtomicInteger(), skips = new AtomicInteger();
        public void onInfoQuery(String json) { }
        public void onStreamRead(long read, long remaining) { reads.incrementAndGet(); }
        public void onStreamSkip(long cursor, long skip) { skips.incrementAndGet(); }
        public void onDetectQuery(String first, double score, String second, double secondScore) { }
    }

    /** The app's part of a stream: write PCM to the pipe it was handed. */
    static Thread write(ParcelFileDescriptor pipe, byte[] pcm) {
        // Writes on its own thread so the test can keep running the looper while the write waits
        // on the reading side.
        Thread writer = new Thread(() -> {
            try {
                new FileOutputStream(pipe.getFileDescriptor()).write(pcm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        writer.start();
        return writer;
    }

    Debug startStream(boolean passive) throws Exception {
        server.publishAudiopack("20260101000000", pack(), titles);
        Debug debug = new Debug();
        createService();
        detector.bind(app, listener, debug);
        Detector.setRawPCMStream(passive);
        startMode();
        detector.updateAudiopack();
        // Waits for both the pipe and the loaded pack, so written PCM meets a filled database.
        await(() -> listener.input != null && listener.events.contains("update " + Const.RESULT_UPDATE_COMPLETE));
        return debug;
    }

    @Test
    public void activeStreamDetectsPcmFromThePipeAt16kHzMonoThenTakesNewParamsWhileRunning() throws Exception {
        Debug debug = startStream(false);
        write(listener.input, device(pcmB, 10, 5, 1));
        // A skip notice is awaited as well, so the stream must have been skipped ahead at least
        // once.
        await(() -> !listener.detected.isEmpty() && debug.skips.get() > 0);
        assertEquals("Song B", listener.detected.get(0).result.title);
        assertTrue(debug.reads.get() > 0);

        ParcelFileDescriptor first = listener.input;
        // Changes params while running; the following write repeats each sample four times to
        // match them.
        Detector.setAudioBufferParams(32000, 2, 2);
        detector.updateAudioBufferParams();
        // The new params arrive through a new pipe, seen by identity.
        await(() -> listener.input != first);
        write(listener.input, device(pcmC, 10, 5, 4));
        await(() -> listener.detected.size() == 2);
        assertEquals("Song C", listener.detected.get(1).result.title);

        ParcelFileDescriptor second = listener.input;
        // Set before stop, so they only take effect at the next start, whose write repeats each
        // sample six times.
        Detector.setAudioBufferParams(48000, 2, 2);
        detector.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(detector.isRunning());
        int reads = debug.reads.get();
        // An unchanged read count over 200 ms shows the stream reader ended with stop.
        Thread.sleep(200);
        assertEquals(reads, debug.reads.get());
        startMode();
        await(() -> listener.input != second);
        write(listener.input, device(pcmB, 10, 5, 6));
        await(() -> listener.detected.size() == 3);
        assertEquals("Song B", listener.detected.get(2).result.title);
    }

    @Test
    public void passiveStreamMatchesOnlyWithinARequestedWindow() throws Exception {
        startStream(true);
        // join makes the whole 5 seconds reach the service before checking that passive mode
        // ignored them.
        write(listener.input, device(pcmB, 0, 5, 1)).join();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.detected.isEmpty());
        // Opens a 60000 window; the next write matches B inside it.
        detector.requestGenerate(60000);
        shadowOf(Looper.getMainLooper()).idle();
        write(listener.input, device(pcmB, 10, 5, 1));
        await(() -> !listener.detected.isEmpty());
        assertEquals("Song B", listener.detected.get(0).result.title);
        // After 60 simulated seconds the window's end arrives as a second, null response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> listener.detected.size() == 2 && listener.detected.get(1) == null);
    }

    @Test
    public void addAudioPackFromAProviderIsDetectedAndDumped() throws Exception {
        Uri source = Uri.parse("content://packs/extra"), dest = Uri.parse("content://packs/dump");
        ByteArrayOutputStream dumped = new ByteArrayOutputStream();
        // The provider serves a pack document with version "1"; dest collects the database the
        // service dumps.
        shadowOf(app.getContentResolver()).registerInputStream(source, new ByteArrayInputStream(AudioApiServer.audiopackDocument("1", pack(), titles).getBytes()));
        shadowOf(app.getContentResolver()).registerOutputStream(dest, dumped);
        createService();
        detector.bind(app, listener);
        Detector.setRawPCMStream();
        startMode();
        await(() -> listener.input != null);
        detector.addAudioPack(source, dest);
        shadowOf(Looper.getMainLooper()).idle();
        write(listener.input, device(pcmC, 3, 5, 1));
        await(() -> !listener.detected.isEmpty());
        assertEquals("Song C", listener.detected.get(0).result.title);
        AudioDB copy = new AudioDB();
        copy.load(new BufferedInputStream(new ByteArrayInputStream(dumped.toByteArray())));
        // Reading the dump back gives all three entries, in the order A, B, C.
        assertEquals(List.of("A", "B", "C"), AudioDBTest.names(copy));
    }
}
