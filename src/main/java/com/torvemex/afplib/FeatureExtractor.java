/*
 * Wraps a native feature extractor: the constructor only checks the sample rate, init creates (or
 * recreates) the native state, and the feed, hop-removal and prepare calls all pass that state to
 * native code. finalize frees the state when the object is collected.
 */
package com.torvemex.afplib;

import java.nio.ByteBuffer;

class FeatureExtractor {

	private static final String TAG = "FeatureExtractor";
    
    private ByteBuffer mNativeState;
    private int mSampleRate;

    // native
    private native ByteBuffer initNative(int sampleRate);
    private native void deinitNative(ByteBuffer nstr);
    private native int feedAndExtractNative(ByteBuffer nstr, byte[] pcm, byte[] out);
    private native int feedAndExtractNative(ByteBuffer nstr, float[] buf, byte[] out);
    private native byte[] prepareAudioParamsNative(ByteBuffer nstr, byte[] pcm, int sampleRate, int numChannels, int numSampleBytes);
    private native void removeAllHopsNative(ByteBuffer nstr);

    public native int getLevelCount();
    public native int getHopSize();

    public FeatureExtractor(int sampleRate) throws LibraryLoadingException {
        NativeLibrary.forceInit();
    	// The rate must be positive and divide evenly into AfpGenerator.HOP_PER_SEC hops per
    	// second.
    	if (sampleRate <= 0) {
    		throw new RuntimeException("non-positive sampling rate");
    	}
    	if (sampleRate % AfpGenerator.HOP_PER_SEC != 0) {
    		throw new RuntimeException("sampling rate is not a multiple of hop count");
    	}
    	mSampleRate = sampleRate;
        mNativeState = null;
    }
    
    public static void main(String[] args) {
    	try {
    		new FeatureExtractor(16000);
    	} catch (LibraryLoadingException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Checks input before conversion: the rate must be a multiple of the internal rate, with 1 or
     * 2 channels, 1 or 2 bytes per sample, and whole frames only. For example, 16-bit stereo uses
     * 4 bytes per frame, so 1002 bytes are rejected. A null result from native code becomes a
     * RuntimeException.
     */
    public byte[] prepareAudioParams(byte[] pcm, int sampleRate, int numChannels, int numSampleBytes) {
    	if (sampleRate <= 0) {
    		throw new IllegalArgumentException("negative sample rate");
    	}
    	if (sampleRate % mSampleRate != 0) {
    		throw new IllegalArgumentException("not a multiple of internal sample rate");
    	}
    	if (numChannels != 1 && numChannels != 2) {
    		throw new IllegalArgumentException("unsupported # of channels");
    	}
    	if (numSampleBytes != 1 && numSampleBytes != 2) {
    		throw new IllegalArgumentException("unsupported # of bytes per sample");
    	}
    	if ((pcm.length % (numChannels * numSampleBytes)) != 0) {
    		throw new IllegalArgumentException("partial PCM sample");
    	}
    	byte[] ret = prepareAudioParamsNative(mNativeState, pcm, sampleRate, numChannels, numSampleBytes);
    	if (ret == null) {
    		throw new RuntimeException("prepareAudioParams internal error");
    	}
    	return ret;
    }

    public void removeAllHops() {
        removeAllHopsNative(mNativeState);
    }

    /**
     * Frees any earlier native state before creating a new one, so calling it again resets
     * extraction; returns the native level count.
     */
    public int init() {
        if (mNativeState != null) {
            deinitNative(mNativeState);
            mNativeState = null;
        }
        mNativeState = initNative(mSampleRate);
        return getLevelCount();
    }
    
    public int feedAndExtract(byte[] pcm, byte[] out) {
        return feedAndExtractNative(mNativeState, pcm, out);
    }

    public int feedAndExtract(float[] buf, byte[] out) {
        return feedAndExtractNative(mNativeState, buf, out);
    }

    @Override
    protected void finalize() {
        if (mNativeState != null) {
            deinitNative(mNativeState);
        }
    }
}
