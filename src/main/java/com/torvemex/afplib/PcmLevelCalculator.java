/*
 * Computes the peak level of signed 16-bit PCM samples as a fraction of Short.MAX_VALUE and keeps
 * the last result in level.
 */
package com.torvemex.afplib;

class PcmLevelCalculator {
    private float level = 0.0f;
    private static final boolean use16Bit = true; //true means 16Bit, false means 8Bit
    private static final boolean signed = true;  //true means signed, false means unsigned
    private static final boolean bigEndian = true;
    private static final float MAX_16_BITS_SIGNED = Short.MAX_VALUE;
    private static final float MAX_16_BITS_UNSIGNED = 0xFFFF;
    private static final float MAX_8_BITS_SIGNED = Byte.MAX_VALUE;
    private static final float MAX_8_BITS_UNSIGNED = 0xFF;

    public PcmLevelCalculator() {
    }

    /**
     * Steps two bytes at a time from index while i < pcm.length - num, so num trailing bytes are
     * skipped. For example, big-endian bytes 0x40 0x00 give 16384, a level of about 0.5; max
     * starts at 0, so negative samples never raise it.
     */
    public float calculateLevel(boolean bigEndian, byte[] pcm, int index, int num) {
        int max = 0;
        // 16 bit signed samples, peak value
        for (int i = index; i < pcm.length - num; i = i + 2) {
            short h = (short) ((bigEndian ? pcm[i] : pcm[i + 1]) << 8
                    | ((bigEndian ? pcm[i + 1] : pcm[i]) & 0xFF));
            max = Math.max(max, h);
        }
        level = max / MAX_16_BITS_SIGNED;
        return level;
    }

    public float calculateLevel(byte[] pcm, int index, int num) {
        // Uses the class's fixed big-endian setting.
        return calculateLevel(bigEndian, pcm, index, num);
    }
}
