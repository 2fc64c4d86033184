/*
 * Tests AudioDB by fingerprinting seeded synthetic audio, matching short excerpts against a
 * two-entry database, and round-tripping that database through its pack format. pcm builds the
 * audio and afp turns a byte range of it into 16-byte features, which db indexes. pack and dump
 * serialize a database for load, and names reads back its entry order.
 */
package com.torvemex.afplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioDBTest {
    /**
     * HOP is in bytes: 2000 bytes are 1000 samples, so each hop is 1/16 s at RATE.
     */
    static final int RATE = 16000, HOP = 2000;

    /** Seeded 16-bit big-endian mono PCM at RATE: overlapping notes and glides over light noise. */
    static byte[] pcm(long seed, double seconds) {
        Random r = new Random(seed);
        double[] x = new double[(int) (seconds * RATE)];
        for (int t = 0; t < x.length; ) {
            // Notes last 1600 to 6399 samples (0.1 to 0.4 s), at 250 Hz up to under 2000 Hz; half
            // of them glide to a second pitch.
            int dur = RATE / 10 + r.nextInt(RATE * 3 / 10);
            double f0 = 250 * Math.pow(8, r.nextDouble()), f1 = r.nextBoolean() ? f0 : 250 * Math.pow(8, r.nextDouble());
            double amp = 2000 + 4000 * r.nextDouble(), ph = 0;
            for (int i = 0; i < dur && t + i < x.length; i++) {
                ph += 2 * Math.PI * (f0 + (f1 - f0) * i / dur) / RATE;
                // The envelope ramps in over 200 samples and out over 400, and the tone carries a
                // second harmonic at half strength.
                x[t + i] += amp * Math.min(1, Math.min(i / 200.0, (dur - i) / 400.0)) * (Math.sin(ph) + 0.5 * Math.sin(2 * ph));
            }
            // The next note starts halfway through this one, so notes overlap.
            t += dur / 2;
        }
        byte[] b = new byte[2 * x.length];
        for (int i = 0; i < x.length; i++) {
            // Gaussian noise with a standard deviation of 300 is added before clamping to the
            // 16-bit range.
            int v = (int) Math.max(-32768, Math.min(32767, x[i] + 300 * r.nextGaussian()));
            b[2 * i] = (byte) (v >> 8);
            b[2 * i + 1] = (byte) v;
        }
        return b;
    }

    /** Fingerprints len bytes of big-endian PCM from byte from, as AfpGenerator does: reset, then a feed per hop. */
    static byte[] afp(byte[] pcm, int from, int len) throws Exception {
        FeatureExtractor fe = new FeatureExtractor(RATE);
        fe.init();
        fe.removeAllHops();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] hop = new byte[HOP], feature = new byte[16];
        // Only whole hops are fed, so a trailing partial hop is dropped; a negative return means
        // that hop gave no feature.
        for (int i = from; i + HOP <= from + len; i += HOP) {
            System.arraycopy(pcm, i, hop, 0, HOP);
            if (fe.feedAndExtract(hop, feature) >= 0) out.write(feature);
        }
        return out.toByteArray();
    }

    static AudioDB db(String[] names, byte[]... afps) throws Exception {
        AudioDB db = new AudioDB();
        // Each entry gets a distinct bit (1, 2, 4, ...) as its second argument.
        for (int i = 0; i < names.length; i++) db.add(new AudioEntry(names[i], 1 << i).buffer(afps[i]));
        return db;
    }

    static byte[] pack(AudioDB db, int op) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(bytes);
        db.dump(out, op);
        // Flushing moves the buffered bytes into the array before it is read.
        out.flush();
        return bytes.toByteArray();
    }

    static BufferedInputStream dump(AudioDB db, int op) throws Exception {
        return new BufferedInputStream(new ByteArrayInputStream(pack(db, op)));
    }

    static List<String> names(AudioDB db) {
        List<String> names = new ArrayList<>();
        for (AudioDB.Entry e : db) names.add(e.name());
        return names;
    }

    @Test
    public void matchesExcerptsAndRoundTripsPacks() throws Exception {
        byte[] a = pcm(1, 30), b = pcm(2, 30), afpA = afp(a, 0, a.length), afpB = afp(b, 0, b.length);
        AudioDB db = db(new String[] {"A", "B"}, afpA, afpB);
        byte[] q = afp(a, 10 * RATE * 2, 61 * HOP);
        // 61 hops yield 52 features of 16 bytes, so the first 9 hops give none.
        assertEquals(832, q.length);
        AudioDB.MatchResult[] r = db.match(q, 0, q.length, 10);
        assertEquals("A", r[0].getEntry().name());
        // The position is a byte offset into A's fingerprint: 10 s is 160 hops, and 160 × 16 bytes
        // = 2560.
        assertEquals(2560, r[0].getPosition());
        assertEquals(afpA.length, r[0].getEntry().length());
        assertTrue(r[0].getScore() + " " + r[1].getScore(), r[0].getScore() > -28 && r[1].getScore() < -35);
        // Starting 437 samples past a hop boundary leaves these features out of step with A's.
        byte[] u = afp(a, (17 * RATE + 437) * 2, 61 * HOP);
        r = db.match(u, 288, 544, 10);
        assertEquals("A", r[0].getEntry().name());
        // Matching from byte 288 skips 18 features, and 17 s is 272 hops, so the match lies near
        // feature 290, allowing one feature (16 bytes) of slack.
        assertTrue(Math.abs(r[0].getPosition() - (17 * 16 + 18) * 16) <= 16);
        assertTrue(r[0].getScore() + " " + r[1].getScore(), r[0].getScore() > -28 && r[1].getScore() < -35);

        AudioDB copy = new AudioDB();
        copy.load(dump(db, AudioDB.APACK_OP_ADD));
        assertEquals(Arrays.asList("A", "B"), names(copy));
        // The loaded pack must score exactly as the source does.
        assertEquals(db.match(q, 0, q.length, 10)[0].getScore(), copy.match(q, 0, q.length, 10)[0].getScore(), 0);
        copy.load(dump(db, AudioDB.APACK_OP_TEST_MATCH));
        try {
            // Entry A here holds half of B's fingerprint.
            copy.load(dump(db(new String[] {"A"}, afp(b, 0, b.length / 2)), AudioDB.APACK_OP_TEST_MATCH));
            fail("a test record whose buffer is not its entry must fail");
        } catch (TestFailedException expected) {
        }
        // Removing B leaves only A.
        copy.load(dump(db(new String[] {"B"}, afpB), AudioDB.APACK_OP_DEL_IF_ANY));
        assertEquals(Arrays.asList("A"), names(copy));
    }
}
