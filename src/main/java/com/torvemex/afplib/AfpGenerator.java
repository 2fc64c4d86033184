/*
 * Captures 16-bit PCM audio, either from the microphone through AudioRecord or from a pipe given
 * as a ParcelFileDescriptor pair, and turns each query-sized chunk into fingerprint features or a
 * silence verdict for the listener. A start method runs one of three runnables on a worker thread.
 * Each runnable swaps bytes into big-endian order on little-endian devices and cuts the audio into
 * fixed hops that generateAfp feeds to a FeatureExtractor. querySize, skipSize and hopBufSize are
 * derived from the audio parameters through the setter chain, so set those parameters before
 * starting. Only one worker runs at a time, and stopGen must end it before another start.
 */
package com.torvemex.afplib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

class AfpGenerator {
	private static final int TARGET_SAMPLE_RATE = 16000;

	/**
	 * At 16000 Hz this makes a hop 1000 samples, which is 2000 bytes of 16-bit mono.
	 */
	static final int HOP_PER_SEC = 16;
	static final int LEVEL_COUNT = 2;
	
	private static final int SAMPLE_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	
	private AfpGeneratorListener listener;
	/**
	 * Volatile because stopGen writes it on the caller's thread while the worker loop reads it.
	 */
	private volatile boolean wantToStop = false;
	
	private AudioRecord audioRecord;
	private int bufferSize = 0;
	/**
	 * querySize is the number of PCM bytes per fingerprint; skipSize is the number of bytes
	 * dropped between queries, and only the active external loop drops them.
	 */
	private int querySize = 0;
	private int skipSize = 0;
	private int hopBufSize = 0;
	private int featureBufSize;
	private double recordingDuration;
	private double recordingInterval;
	private int sampleRate;
	private int downSampleRate;
	private int actualSampleRate;
	private int numChannels;
	private int numSampleBytes;
	private FeatureExtractor featureExtractor;

	// Share of silent hops above which the query is reported as silence
	private double silenceRate = 0.2;
	// Level below which a hop counts as silent
	private double silenceThreshold = 0.018;
	private PcmLevelCalculator pcmLevelCalc = new PcmLevelCalculator();
	private Thread recordingThread;
	private ParcelFileDescriptor[] mParcelFileDescriptors = null;

	// for the passive external generator
	private boolean passive = false;
	/**
	 * Set by enableGenerate and disableGenerate, and read by the passive worker on each pass.
	 */
	private boolean wantToGenerate = false;
	
	public AfpGenerator(AfpGeneratorListener listener) {
		super();
		this.listener = listener;
		
		actualSampleRate = TARGET_SAMPLE_RATE;
		downSampleRate = TARGET_SAMPLE_RATE;
		sampleRate = TARGET_SAMPLE_RATE;
		numChannels = 1;
		numSampleBytes = 2;
		// 16000 * 2 * 1 / 16 = 2000 bytes per hop.
		hopBufSize = actualSampleRate * numSampleBytes * numChannels / HOP_PER_SEC;
		
		// Gives querySize = 16000 * 2 * 1 * 2 = 64000 bytes, and skipSize = 0 because the interval
		// is shorter than the duration.
		setRecordingDuration(2.);
		setRecordingInterval(0.);
	}
	
	static class MicAcquireFailedException extends IOException {
	}

	/**
	 * Used by both external runnables; errors are printed rather than thrown, so a bad chunk is
	 * skipped and the loop goes on.
	 */
	private void convertAndGenerateAfp(byte[] src) {
		try {
			byte[] dst;
			if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
				convertEndian(src);
			}
			// The input rate taken as a whole multiple of the extractor rate: (48000 / 16000) *
			// 16000 = 48000.
			int inputRate = (sampleRate / downSampleRate) * actualSampleRate;
			// The buffer the extractor returns, not src, is what generateAfp splits into hops.
			dst = featureExtractor.prepareAudioParams(src, inputRate, numChannels, numSampleBytes);
			try {
				generateAfp(dst);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Swaps each byte pair in place, so little-endian 16-bit samples become big-endian; an odd
	 * length would split a sample and throws instead.
	 */
	private void convertEndian(byte[] src) throws IOException {
		byte temp;
		if (src.length % 2 != 0) {
			throw new IOException("Endian converting buffer should be even");
		}
		for (int i = 0; i < src.length; i += 2) {
			temp = src[i];
			src[i] = src[i+1];
			src[i+1] = temp;
		}
	}

	/**
	 * Clears the extractor's hops first, so each query is fingerprinted on its own. The features
	 * are gathered in buf, but only one listener callback is made: silence, or the features.
	 */
	private void generateAfp(byte[] src) throws IOException {
		int i;
		int numHops = 0, numSilencedHops = 0;
		byte[] hop = new byte[hopBufSize];
		byte[] featureBuf = new byte[featureBufSize];

		Log.i(Const.TRACE_TAG, "AFP Generate Start >>>");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		featureExtractor.removeAllHops();
		// Only whole hops are fed; trailing bytes shorter than hopBufSize are ignored. 64000 bytes
		// / 2000 gives 32 hops.
		for (i = 0; i <= src.length - hopBufSize; i += hopBufSize) {
			System.arraycopy(src, i, hop, 0, hopBufSize);
			if (pcmLevelCalc.calculateLevel(true, hop, 0, 0) < silenceThreshold) {
				numSilencedHops++;
			}
			numHops++;
			// A negative return means no feature is ready yet for this hop.
			if (featureExtractor.feedAndExtract(hop, featureBuf) >= 0) {
				// Feature is generated
				buf.write(featureBuf);
			}
		}

		Log.i(Const.TRACE_TAG, "AFP Generate End <<<");
		
		// With 32 hops and a rate of 0.2 the limit is 6.4, so 7 or more silent hops report silence
		// and no features are delivered.
		if (numSilencedHops > numHops * silenceRate) {
			listener.onSilenceDetected(this, numHops, numSilencedHops);
		} else {
			listener.onAfpGenerated(this, buf.toByteArray(), null);
		}
	}

	/**
	 * Must run before any worker starts, since generateAfp depends on featureExtractor and
	 * featureBufSize.
	 */
	private void initFeatureExtractor(final int srcSampleRate) throws LibraryLoadingException {
		Log.d(Config.TAG, "initFeatureExtractor(" + srcSampleRate + ")");
		featureExtractor = new FeatureExtractor(srcSampleRate);
		featureExtractor.init();
		featureBufSize = 16;
	}

	private void releaseAudioRecord() {
		if (audioRecord != null) {
			// stop() is called only on an initialized recorder; nulling the field lets startGen
			// create a new one.
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	/**
	 * Microphone loop: gathers at least querySize bytes, pauses recording while it fingerprints,
	 * then resumes. A stop request that arrives before a full query ends the loop and releases the
	 * recorder.
	 */
	private Runnable genRun = new Runnable() {
		private static final String TAG = "genRun";
		@Override
		public void run() {
			Log.d(TAG, "run capturing");
			wantToStop = false;
			byte[] audioBuffer = new byte[bufferSize];
			
			listener.onStarted(AfpGenerator.this);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			
			while (true) {
				Log.i(Const.TRACE_TAG, "Rec Start >>>");

				while (!wantToStop) {
					int read = audioRecord.read(audioBuffer, 0, audioBuffer.length);
					if (read > 0) {
						try {
							// Copies only the bytes actually read, so a short read adds no stale
							// data from earlier reads.
							buf.write(Arrays.copyOf(audioBuffer, read));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					if (buf.size() >= querySize) {
						break;
					}
				}

				if (buf.size() < querySize) {
					break;
				}
				// Recording is paused during generation, so audio during processing is not
				// captured; it restarts at the end of the loop.
				audioRecord.stop();
				Log.i(Const.TRACE_TAG, "Rec End <<<");

				Log.d(TAG, "gen start:" + buf.size());
				try {
					byte[] fileData = buf.toByteArray();
					buf.reset();
					
					if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
						convertEndian(fileData);
					}
					
					// The whole buffer is passed, so a query can be longer than querySize by up to
					// one read.
					generateAfp(fileData);
				} catch (IOException e) {
					e.printStackTrace();
				}
				audioRecord.startRecording();
			}
			
			releaseAudioRecord();

			listener.onFinished(AfpGenerator.this);
		}
	};

	/**
	 * Active pipe loop: fills exactly querySize bytes, fingerprints them, then drops skipSize
	 * bytes before filling again. It ends on end of stream or when an interrupt closes the
	 * channel; other read errors are logged and retried.
	 */
	private Runnable genRunExternalActive = new Runnable() {
		private static final String TAG = "genRunExternalActive";
		@Override
		public void run() {
			int numberOfReadBytes = 0;
			Log.d(TAG, "run external");
			wantToStop = false;
			byte[] audioBuffer = new byte[querySize];
			ByteBuffer buf = ByteBuffer.allocateDirect(querySize);
			
			listener.onStarted(AfpGenerator.this);
			
			FileInputStream fis = new FileInputStream(mParcelFileDescriptors[0].getFileDescriptor());
			FileChannel fc = fis.getChannel();
			
			readLoop:
			while (true) {
				if (buf.hasRemaining()) {
					try {
						numberOfReadBytes = fc.read(buf);
						Log.v(TAG, "Read: " + numberOfReadBytes + "/" + buf.position());
						DetectorService.debugCallback.onStreamRead(buf.position(), querySize);
						if (numberOfReadBytes < 0) {
							// EOF reached
							break;
						}
					} catch (ClosedChannelException e) {
						Log.v(TAG, "Read: closed by interrupt");
						break;
					} catch (IOException e) {
						Log.w(TAG, "Read: IOException at AfpGenerator.genRunExternalActive: " + e.toString());
					}
				}

				if (!buf.hasRemaining()) {
					buf.flip();
					Log.d(TAG, "gen start:" + buf.remaining());
					
					// The buffer is exactly querySize bytes, so after flip the whole buffer is
					// copied out.
					buf.get(audioBuffer);
					buf.clear();
					
					convertAndGenerateAfp(audioBuffer);
					Log.d(TAG, "gen done");
					
					int remaining = skipSize;
					while (remaining > 0) {
						try {
							numberOfReadBytes = fc.read(buf);
							Log.v(TAG, "Skip: " + numberOfReadBytes + " byte(s)");
							DetectorService.debugCallback.onStreamSkip(skipSize-remaining, skipSize);
							if (numberOfReadBytes < 0) {
								// EOF reached
								break readLoop;
							}
							// Example: 100 bytes left to skip and 300 read. The count is trimmed
							// to 100, flip sets the limit to 300, position(100) marks the skipped
							// part, and compact keeps the other 200 bytes at the front as the
							// start of the next query.
							if (numberOfReadBytes > remaining) {
								// Buffer.compact() didn't handle this case.
								// Thus we should trim the read-try size.
								numberOfReadBytes = remaining;
							}
							remaining -= numberOfReadBytes;
							buf.flip();
							buf.position(numberOfReadBytes);
							buf.compact();
						} catch (ClosedChannelException e) {
							Log.v(TAG, "Skip: closed by interrupt");
							break readLoop;
						} catch (IOException e) {
							Log.w(TAG, "Skip: IOException at AfpGenerator.genRunExternalActive: " + e.toString());
						}
					}
				}
			}

			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mParcelFileDescriptors = null;
			listener.onFinished(AfpGenerator.this);
		}
	};
	
	/**
	 * Passive pipe loop: keeps reading so the stream never backs up, but while generation is
	 * disabled each read is thrown away. While it is enabled, the newest querySize bytes are
	 * fingerprinted as soon as at least that many have piled up in a buffer twice that size.
	 */
	private Runnable genRunExternalPassive = new Runnable() {
		private static final String TAG = "genRunExternalPassive";
		@Override
		public void run() {
			int numberOfReadBytes = 0;
			Log.d(TAG, "run external");
			wantToStop = false;
			byte[] audioBuffer = new byte[querySize];
			ByteBuffer buf = ByteBuffer.allocateDirect(querySize * 2);
			
			listener.onStarted(AfpGenerator.this);
			
			FileInputStream fis = new FileInputStream(mParcelFileDescriptors[0].getFileDescriptor());
			FileChannel fc = fis.getChannel();
			
			while (true) {
				try {
					numberOfReadBytes = fc.read(buf);
					Log.v(TAG, (wantToGenerate ? "Read: " : "Skip: ") + numberOfReadBytes + "/" + buf.position());
					if (wantToGenerate) {
						DetectorService.debugCallback.onStreamRead(buf.position(), querySize);
					} else {
						DetectorService.debugCallback.onStreamSkip(buf.position(), querySize);
					}
					if (numberOfReadBytes < 0) {
						// EOF reached
						break;
					}
				} catch (ClosedChannelException e) {
					Log.v(TAG, "Read: closed by interrupt");
					break;
				} catch (IOException e) {
					Log.w(TAG, "Read: IOException at AfpGenerator.genRunExternalPassive: " + e.toString());
				}

				if (wantToGenerate && buf.position() >= querySize) {
					buf.flip();
					Log.d(TAG, "gen start:" + buf.remaining());
					// Takes the last querySize bytes before the limit, so older bytes beyond one
					// query are dropped.
					buf.position(buf.limit() - querySize);
					
					buf.get(audioBuffer);
					buf.clear();
					
					convertAndGenerateAfp(audioBuffer);
					Log.d(TAG, "gen done");
				}
				if (wantToGenerate) {
					// When the buffer is full, compact drops the oldest querySize bytes and keeps
					// the newer half for the next query.
					if (!buf.hasRemaining()) {
						buf.flip();
						buf.position(querySize);
						buf.compact();
					}
				} else {
					buf.clear();
				}
			}

			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mParcelFileDescriptors = null;
			listener.onFinished(AfpGenerator.this);
		}
	};

	/**
	 * Writes four zero bytes to the pipe's write end; the reader gets them as ordinary audio data.
	 */
	private void tryToUnblockPfd(ParcelFileDescriptor pfd) {
		// Thread blocked on a pipe read could not be able to interrupt, so we write a few bytes
		// to the pipe in order to break the worker thread out of the stuck-state
		FileOutputStream fos = null;
		try {
			try {
				fos = new FileOutputStream(pfd.getFileDescriptor());
				fos.write(new byte[] {0, 0, 0, 0});
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Valid only while a passive external worker is running; later reads are then discarded.
	 */
	public void disableGenerate() {
		if (recordingThread == null || !passive) {
			throw new IllegalStateException("Manual generation control is only applicable to the passive external generator");
		}
		wantToGenerate = false;
	}

	/**
	 * Returns true only when this call switched generation from off to on.
	 */
	public boolean enableGenerate() {
		if (recordingThread == null || !passive) {
			throw new IllegalStateException("Manual generation control is only applicable to the passive external generator");
		}
		boolean prevValue = wantToGenerate;
		wantToGenerate = true;
		return !prevValue;
	}
	
	public void setAudioParams(int sampleRate, int numChannels, int numSampleBytes) {
		this.sampleRate = sampleRate;
		// Example: 44100 Hz gives 44100 / (44100 / 16000) = 44100 / 2 = 22050. The actual rate is
		// (22050 / 16) * 16 = 22048, and a hop is 1378 * 2 = 2756 bytes.
		this.downSampleRate = sampleRate < TARGET_SAMPLE_RATE ? sampleRate : sampleRate / (sampleRate / TARGET_SAMPLE_RATE);
		this.actualSampleRate = (this.downSampleRate / HOP_PER_SEC) * HOP_PER_SEC;
		this.numChannels = numChannels;
		this.numSampleBytes = numSampleBytes;
		// Hop size assumes 2 bytes per sample and a single channel, whatever numSampleBytes and
		// numChannels are.
		this.hopBufSize = (actualSampleRate / HOP_PER_SEC) * 2;
		// Recomputes querySize and skipSize from the new rate while keeping the current duration
		// and interval.
		setRecordingDuration(this.recordingDuration);
	}
	public void setRecordingDuration(double recordingDuration) {
		this.recordingDuration = recordingDuration;
		this.querySize = ((int) (sampleRate * recordingDuration)) * numChannels * numSampleBytes;
		setRecordingInterval(this.recordingInterval);
	}
	public void setRecordingInterval(double recordingInterval) {
		this.recordingInterval = recordingInterval;
		// Example: at 16000 Hz mono 16-bit with an interval of 5 and a duration of 2, 16000 * 3 *
		// 2 = 96000 bytes are skipped; an interval no longer than the duration gives 0.
		this.skipSize = Math.max(0, (int) (sampleRate * (recordingInterval - recordingDuration)) * numChannels * numSampleBytes);
	}
	public void setSilenceRate(double silenceRate) {
		this.silenceRate = silenceRate;
	}

	public void setSilenceThreshold(double threshold) {
		this.silenceThreshold = threshold;
	}

	/**
	 * Returns without error and without starting if there is no listener or a recorder already
	 * exists.
	 */
	public void startGen() throws MicAcquireFailedException, LibraryLoadingException {
		if (recordingThread != null) {
			throw new IllegalStateException("AFP generation is already on the way");
		}
		if (listener == null || audioRecord != null) {
			return;
		}
		synchronized (this) {
			initFeatureExtractor(actualSampleRate);

			// Twice the platform minimum, so reads have headroom.
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL, SAMPLE_FORMAT) * 2; 
			Log.d(Config.TAG, "AudioRecord bufferSize=" + bufferSize + " for sampleRate=" + sampleRate);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION
					, sampleRate, CHANNEL, SAMPLE_FORMAT, bufferSize);
			Log.d(Config.TAG, "AudioRecord State=" + audioRecord.getState());
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) audioRecord.startRecording();
			Log.d(Config.TAG, "AudioRecord RecordingState=" + audioRecord.getRecordingState());
			// Covers both a recorder that failed to initialize and one that did not start; either
			// way it is released before the exception.
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				releaseAudioRecord();
				throw new MicAcquireFailedException();
			}
			wantToStop = false;

			passive = false;// don't care
			wantToGenerate = false;// don't care
			recordingThread = new Thread(genRun);
			recordingThread.start();
		}
	}

	/**
	 * pfds[PIPE_READ] is read by the worker, and pfds[PIPE_WRITE] is used by stopGen to unblock it
	 * and is closed there.
	 */
	public void startGenExternal(boolean passive, ParcelFileDescriptor[] pfds) throws LibraryLoadingException {
		if (recordingThread != null) {
			throw new IllegalStateException("AFP generation is already on the way");
		}
		this.mParcelFileDescriptors = pfds;
		// The field is set before this check, so a null array also clears earlier descriptors.
		if (pfds == null) {
			return;
		}
		synchronized (this) {
			initFeatureExtractor(actualSampleRate);
			Log.d(Config.TAG, "External" +
					" sampleRate=" + sampleRate +
					" downSampleRate=" + downSampleRate +
					" actualSampleRate=" + actualSampleRate +
					" numChannels=" + numChannels +
					" numSampleBytes=" + numSampleBytes);
			wantToStop = false;
			this.passive = passive;
			this.wantToGenerate = false;
			recordingThread = new Thread(passive ? genRunExternalPassive : genRunExternalActive);
			recordingThread.start();
		}
	}

	/**
	 * Ends whichever worker is running and waits for it, retrying the unblock and the interrupt
	 * every 200 ms until the thread dies.
	 */
	public void stopGen() {
		if (recordingThread == null) {
			throw new IllegalStateException("AFP generation is not on the way");
		}
		wantToStop = true;
		// Unblock the worker thread in case it is stuck reading the pipe
		ParcelFileDescriptor pfd = mParcelFileDescriptors != null ? mParcelFileDescriptors[PIPE_WRITE] : null;
		if (pfd != null) {
			tryToUnblockPfd(pfd);
		}
		try {
			// Interrupting a thread blocked in FileChannel.read closes the channel, which surfaces
			// as the ClosedChannelException the pipe loops catch.
			recordingThread.interrupt();
			recordingThread.join(200);
			while (recordingThread.isAlive()) {
				Log.w(Config.TAG, "trying to force-interrupt the worker thread...");
				if (pfd != null) {
					tryToUnblockPfd(pfd);
				}
				recordingThread.interrupt();
				recordingThread.join(200);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Cleared even if the join is interrupted, so a later start is not blocked.
			recordingThread = null;
			if (pfd != null) {
				try {
					pfd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		passive = false;// don't care
		wantToGenerate = false;// don't care
		
		// A fresh extractor is built by initFeatureExtractor on the next start.
		featureExtractor = null;
	}

	/**
	 * Indexes into the pipe descriptor pair passed to startGenExternal.
	 */
	private static final int PIPE_WRITE = 1;
	private static final int PIPE_READ = 0;
}
