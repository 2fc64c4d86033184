/*
 * Matches audio fingerprints against a local AudioDB and reports confirmed detections.
 * AfpGenerator records from the microphone or reads external descriptors, then calls
 * Listener.onAfpGenerated. That runs queryAudioDB, which matches short fingerprints whole; it cuts
 * longer ones into overlapping windows, matches them in parallel and takes a vote. checkCandidates
 * then can require several agreeing rounds and drops repeats using State; that state is saved to
 * SharedPreferences after each check. A confirmed match that has metadata is posted to mHandler as
 * a DetectResponse, while live-detect mode instead polls SoriRestClient every 2000 ms through the
 * same handler.
 */
package com.torvemex.afplib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.format.Time;
import android.util.Log;

import com.torvemex.afplib.AfpGenerator.MicAcquireFailedException;
import com.torvemex.afplib.AudioDB.MatchResult;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.TreeMultiset;
import com.google.common.collect.Multiset;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

class DetectorWorker {
	/**
	 * Two worker threads run the per-window match tasks submitted by queryAudioDB.
	 */
	ListeningExecutorService mExecutorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));
	final static String TAG = DetectorWorker.class.getSimpleName();
	/**
	 * Zero means unset; initAfpGeneratorForCapturing applies these three only when all are
	 * positive.
	 */
	int mSampleRate = 0;
	int mNumChannels = 0;
	int mNumSampleBytes = 0;
	String mChannelName;

	private static final int MODE_NONE = 0;
	private static final int MODE_CAPTURE = 1;
	private static final int MODE_LIVE_DETECT = 2;
	private static final int MODE_READ_STREAM = 3;

	/**
	 * queryAudioDB stops starting windows this many bytes before the end of the fingerprint.
	 */
	private static final int AFP_INTERSECT = 256;
	/**
	 * Byte length of each window that queryAudioDB passes to AudioDB.match.
	 */
	private static final int AFP_SIZE = 544;

	int mMode = MODE_NONE;

	Handler mHandler;

	AfpGenerator afpGenerator;
	AudioDB mAudioDB = null;

	/**
	 * Holds the descriptors only while reading a stream; every other start or stop clears it.
	 */
	ParcelFileDescriptor[] mPfds = null;
	boolean running = false;

	// AudioDB 용
	private static final int CHECK_COUNT_NONE = 0;

	/**
	 * Confirmation state that survives restarts through Gson: queued holds the agreeing results
	 * seen so far for the pending name, and lastPerType holds the last reported name for each
	 * dup-check type index.
	 */
	private static class State {
		public List<AudioDB.MatchResult> queued = new LinkedList<AudioDB.MatchResult>();
		public String[] lastPerType = new String[5];
	}

	State mMatchState = new State();

	/**
	 * Number of agreeing rounds needed before a result is reported: 3 for live streams, 2 for
	 * archive programs, and 1 (report at once) for other types.
	 */
	private int getPrimaryCheckCount(int type) {
		switch (type) {
		case AudioDB.AFP_TYPE_LIVESTREAM:
			return 3;
		case AudioDB.AFP_TYPE_ARCHIVE_PG:
			return 2;
		default:
			return 1;
		}
	}

	/**
	 * Types that return a nonzero count here may cut into a pending confirmation when they appear
	 * as the second candidate.
	 */
	private int getSecondaryCheckCount(int type) {
		switch (type) {
		case AudioDB.AFP_TYPE_LIVESTREAM:
		case AudioDB.AFP_TYPE_ARCHIVE_PG:
			return CHECK_COUNT_NONE;
		default:
			return 2;
		}
	}
	
	/**
	 * Live streams and archive programs share the ARCHIVE_PG slot in lastPerType, so the same name
	 * seen under either type counts as a repeat.
	 */
	private int getDupCheckType(int type) {
		switch (type) {
		case AudioDB.AFP_TYPE_LIVESTREAM:
		case AudioDB.AFP_TYPE_ARCHIVE_PG:
			return AudioDB.AFP_TYPE_ARCHIVE_PG;
		default:
			return type;
		}
	}

	/**
	 * Keeps only results scoring strictly above the cut-off.
	 */
	private static class CutOffPredicate implements Predicate<AudioDB.MatchResult> {
		private final double cutOff;
		
		public CutOffPredicate(double cutOff) {
			this.cutOff = cutOff;
		}

		@Override
		public boolean apply(AudioDB.MatchResult input) {
			return input.getScore() > cutOff;
		}
		
	}
	
	/**
	 * Tests whether the top (first) result of a non-empty collection has the given name.
	 */
	private static class NameMatchPredicate implements Predicate<Collection<AudioDB.MatchResult>> {
		private String name;

		public NameMatchPredicate(String name) {
			this.name = name;
		}

		@Override
		public boolean apply(Collection<MatchResult> input) {
			return name.equals(Iterables.get(input, 0).getEntry().name());
		}
		
	}

	/**
	 * Decides whether the current candidates confirm a detection, and returns null while more
	 * rounds are needed. Example with a live-stream name A as top each time: round 1 queues A;
	 * round 2 makes matchSize 2 < 3, so A is queued again; round 3 makes matchSize 3 == 3, and the
	 * three queued copies go through filterTypeDups. The first copy sets lastPerType, so repeats
	 * with the same check type are dropped.
	 */
	private Collection<AudioDB.MatchResult> checkCandidates(Collection<AudioDB.MatchResult> results, double threshold) {
		synchronized (stateLock) {
			MatchResult first = Iterables.get(results, 0);
			MatchResult second = results.size() > 1 ? Iterables.get(results, 1) : null;
			
			// The first candidate's type sets the rule; one-round types skip the queue and only
			// pass the repeat filter.
			if (getPrimaryCheckCount(first.getEntry().type()) <= 1) {
				return filterTypeDups(first);
			}
			
			MatchResult queued = mMatchState.queued.size() > 0 ? mMatchState.queued.get(0) : null;
			String queuedName = queued != null ? queued.getEntry().name() : null;
			// qMatch is whichever of the top two candidates has the same name as the head of the
			// queue, or null.
			MatchResult qMatch = queuedName != null ?
					queuedName.equals(first.getEntry().name()) ? 
							first : second != null && queuedName.equals(second.getEntry().name()) ?
									second : null
					: null;
			
			// A second candidate that already extends the queue is not treated as an interrupting
			// result.
			if (second == qMatch) {
				second = null;
			}
			
			// A one-round-type second candidate above the threshold wins: it discards the pending
			// confirmation and clears the shared archive slot, so the next archive or live result
			// can be reported again.
			if (second != null && getSecondaryCheckCount(second.getEntry().type()) != CHECK_COUNT_NONE && 
					second.getScore() > threshold) {
				mMatchState.queued.clear();
				mMatchState.lastPerType[AudioDB.AFP_TYPE_ARCHIVE_PG] = null;
				return filterTypeDups(second);
			}
			else if (qMatch != null) {
				int primaryCount = getPrimaryCheckCount(qMatch.getEntry().type());
				List<MatchResult> matches = mMatchState.queued;
				// Counts the queued results plus the current one.
				int matchSize = matches.size() + 1;
				
				if (matchSize < primaryCount)  {
					matches.add(qMatch);
					return null;
				}
				else if (matchSize == primaryCount) {
					matches.add(qMatch);
					return filterTypeDups(matches);
				}
				else {
					return filterTypeDups(qMatch);
				}
			}
			else {
				// No agreement with the queue, so the first candidate starts a new confirmation.
				mMatchState.queued.clear();
				mMatchState.queued.add(first);
				return null;
			}
		}
	}

	/**
	 * Returns the results whose name differs from the last one reported for its dup-check type,
	 * and records each accepted name. A later item in the same call is therefore compared against
	 * earlier accepted items.
	 */
	private Collection<AudioDB.MatchResult> filterTypeDups(Collection<MatchResult> results) {
		LinkedList<AudioDB.MatchResult> result = new LinkedList<AudioDB.MatchResult>();
		for (AudioDB.MatchResult mr : results) {
			int type = mr.getEntry().type();
			int checkType = getDupCheckType(type);
			if (!mr.getEntry().name().equals(mMatchState.lastPerType[checkType])) {
				mMatchState.lastPerType[checkType] = mr.getEntry().name();
				result.add(mr);
			}
		}
		return result;
	}

	private Collection<AudioDB.MatchResult> filterTypeDups(MatchResult mr) {
		ArrayList<AudioDB.MatchResult> list = new ArrayList<AudioDB.MatchResult>(1);
		list.add(mr);
		return filterTypeDups(list);
	}
	
	/**
	 * Missing or malformed JSON in preferences yields a fresh, empty State.
	 */
	private State importMatchState() {
		SharedPreferences sp = mService.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
		String json = sp.getString(Config.PREF_STATE, null);
		State newState = null;

		if (json != null) {
			try {
				newState = mGson.fromJson(json, State.class);
			} catch (JsonSyntaxException e) {
				newState = new State();
			}
		}
		else {
			newState = new State();
		}

		return newState;
	}

	private void exportMatchState(State state) {
		SharedPreferences sp = mService.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
		// apply() writes the preference asynchronously.
		sp.edit().putString(Config.PREF_STATE, mGson.toJson(state)).apply();
	}
    
	private final Gson mGson;
	
	/**
	 * mService and mGson must be set before importMatchState, which reads preferences through the
	 * service and parses them with the adapter-aware Gson.
	 */
	public DetectorWorker(Service service, Handler handler) throws LibraryLoadingException {
    	NativeLibrary.forceInit();
    	mService = service;
    	mHandler = handler;
		GsonBuilder builder = new GsonBuilder();
		// The adapter lets Gson write and rebuild the Entry inside each queued MatchResult.
		builder.registerTypeAdapter(AudioDB.Entry.class, new EntryTypeAdapter());
		mGson = builder.create();
		mMatchState = importMatchState();
	}

	Service mService;
	
	private Collection<AudioDB.MatchResult> match(AudioDB audiodb, byte[] afp, double cutOff) {
		return match(audiodb, 0, afp.length, afp, cutOff);
	}
	
	/**
	 * Asks for the top 10 results and keeps those above cutOff, returning null instead of an empty
	 * collection so callers test only one case.
	 */
	private Collection<AudioDB.MatchResult> match(final AudioDB audiodb, final int offset, final int length, final byte[] afp, final double cutOff) {
		final int TOP_K = 10;
		MatchResult[] results = audiodb.match(afp, offset, length, TOP_K);
		if (results == null || results.length < 1) {
			return null;
		}

		Collection<AudioDB.MatchResult> resultList = Collections2.filter(Arrays.asList(results), new CutOffPredicate(cutOff));
		
		if (resultList == null || resultList.isEmpty()) {
			return null;
		}
		return resultList;
	}
	
	/**
	 * Runs one fingerprint through matching, voting, confirmation and reporting, and returns
	 * silently at any stage that rejects it.
	 */
	private void queryAudioDB(final AudioDB audiodb, final byte[] afp) {
		final int querySize =  832;
		final int interval = 288;
		
		final double cutOff = Config.minNoisyCutOff;
		Collection<AudioDB.MatchResult> results = null;
		
		// Fingerprints shorter than 832 bytes are matched whole with the cut-off; longer ones are
		// voted on by window, with no cut-off applied to the windows.
		boolean matchWhole = afp.length < querySize;

		Log.d("match", "Start>>>");
		
		if (!matchWhole) {
			List partial = Lists.newArrayList();
			// partial results and vote!
			
			for (int i = 0; i < afp.length - AFP_INTERSECT; i += interval) {
				final int pos = i;
				partial.add(mExecutorService.submit(new Callable<Collection<AudioDB.MatchResult>>() {

					@Override
					public Collection<AudioDB.MatchResult> call() {
						MatchResult[] results = audiodb.match(afp, pos, AFP_SIZE, 10 /* top-K */);
						if (results == null || results.length < 1) {
							return null;
						}

						return Arrays.asList(results);
					}
				}));
			}

			List<Collection<AudioDB.MatchResult>> matchList = null;
			try {
				// allAsList waits for every window; if any one task fails, the whole query is
				// dropped through ExecutionException. Windows with no result are removed.
				matchList = Lists.newArrayList(Collections2.filter(
						(List) Futures.allAsList(partial).get(), 
						new Predicate<Collection<MatchResult>>() {

							@Override
							public boolean apply(Collection<MatchResult> input) {
								return input != null;
							}
						}).iterator()
						);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return;
			} catch (ExecutionException e1) {
				e1.printStackTrace();
				return;
			}
			
			if (matchList.size() < 1) {
				return;
			}
			
			String candName = Iterables.get(matchList.get(0), 0).getEntry().name();

			// If every window's top result has the same name, the first window's full list is used
			// without voting.
			if (Iterables.all(matchList, new NameMatchPredicate(candName))) {
				results = matchList.get(0);
			}
			else {
				// The comparator orders by name only, so the multiset counts the windows that
				// voted for each name.
				Multiset<MatchResult> multiset = TreeMultiset.create(new Comparator<AudioDB.MatchResult>() {

					@Override
					public int compare(MatchResult lhs, MatchResult rhs) {
						return lhs.getEntry().name().compareTo(rhs.getEntry().name());
					}
				});
				for (Collection<AudioDB.MatchResult> mc : matchList) {
					multiset.add(Iterables.get(mc, 0));
				}

				int max = 0;
				MatchResult winner = null;
				int estIndex = -1;
				for (MatchResult e : multiset) {
					int nc = multiset.count(e);
					// Strict > keeps the first name in name order when two names tie.
					if (nc > max || winner == null) {
						winner = e;
						max = nc;
					}
				}

				// The winner needs more than 0.666 of the windows: 2 of 3 gives 0.667 and passes,
				// while 3 of 5 gives 0.6 and fails.
				if (!(((float)max)/matchList.size() > 0.666)) {
					return;
				}
				// Averages the top score of all windows, not only the winning ones, and requires
				// it to be above -28.
				double avgCandScore = 0;
				for (Collection<AudioDB.MatchResult> mc : matchList) {
					avgCandScore += Iterables.get(mc, 0).getScore();
				}
				avgCandScore = avgCandScore / matchList.size();
				if (!(avgCandScore > -28)) {
					return;
				}
				// first partial result whose top candidate won the vote
				String winnerName = winner.getEntry().name();
				for (int k = 0; k < matchList.size(); k++) {
					if (winnerName.equals(Iterables.get(matchList.get(k), 0).getEntry().name())) {
						estIndex = k;
						break;
					}
				}
				// Uses the full top-10 list of the first window won by the winner, so
				// checkCandidates also sees its second candidate.
				results = matchList.get(estIndex);
			}
		}
		else {
			results = match(audiodb, afp, cutOff);
		}
		
		Log.d("match", "<<<End");

		
		if (results==null) {
			return;
		}
		
		results = checkCandidates(results, cutOff);

		// State is saved after every check, including rounds that report nothing, so queue
		// progress survives a restart.
		exportMatchState(mMatchState);

		if (results == null || results.isEmpty()) {
			return;
		}
		
		// Only the first confirmed result is reported.
		final MatchResult mr = Iterables.get(results, 0);
		
		Message msg = mHandler.obtainMessage(3);
		msg.arg1 = 2;
		String entryName = mr.getEntry().name();
		Result meta = ((DetectorService)mService).mAudioDBMediaMeta.get(entryName);
		
		// A match whose name has no entry in the service's metadata map is not reported.
		if (meta == null) {
			return;
		}
		
		DetectResponse response = new DetectResponse();
		response.success = 1;
		response.score = (float) mr.getScore();
		response.position = mr.getPosition();
		response.result = meta;
		
		msg.obj = response;
		
		mHandler.sendMessage(msg);
		
	}
	
	private class Listener implements AfpGeneratorListener {

		private String mLogAction;
		private boolean mStoreGenerated;
		
		public Listener(String logAction, boolean storeGenerated) {
			mLogAction = logAction;
			mStoreGenerated = storeGenerated;
		}

		@Override
		public void onAfpGenerated(AfpGenerator gen, byte[] afp, byte[] pcm) {
			Log.d("IntervalTrace", "AFP Generated: Endian " + ByteOrder.nativeOrder().toString());
			if (mAudioDB != null) {
				Log.i(Const.TRACE_TAG, "Matching Start >>>");
				queryAudioDB(mAudioDB, afp);
				Log.i(Const.TRACE_TAG, "Matching End <<<");
				if (mStoreGenerated) {
					storeGenerated(afp, null);	
				}
				return;
			}
			else {
				try {
					throw new Exception("mAudioDB 가 없음");
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}

		@Override
		public void onSilenceDetected(AfpGenerator gen, int hopCount,
				int silenceHopCount) {
			Log.d(TAG, "onSilenceDetected hopCount=" + hopCount + " silenceHopCount=" + silenceHopCount);
		}

		@Override
		public void onStarted(AfpGenerator gen) {
			Log.d("IntervalTrace", "Start " + mLogAction);
		}

		@Override
		public void onFinished(AfpGenerator gen) {
			Log.d("IntervalTrace", "Stop " + mLogAction);
		}

	}
	
	private int lastError = 0;
	
	public int getLastError() {
		return lastError;
	}
	
	/**
	 * Zero is stored quietly; any other code is also broadcast, restricted by the service's
	 * broadcast permission.
	 */
	public void setLastError(int newLast) {
		lastError = newLast;
		
		if (newLast == 0) {
			return;
		}
		
		Intent broadcast = new Intent(DetectorService.NOTIFY_ERROR);
		broadcast.putExtra(DetectorService.FIELD_ERROR, newLast);
		mService.sendBroadcast(broadcast, ((DetectorService)mService).getBroadcastPermission());
	}


	/**
	 * Each start builds a new generator with the current audio parameters. running and the error
	 * state change only according to how startGen turns out.
	 */
	public void startCapture() {
		mMode = MODE_CAPTURE;
		mPfds = null;

		initAfpGeneratorForCapturing(new Listener("Recording", false));

		try {
			afpGenerator.startGen();
			running = true;
			setLastError(Const.ERROR_NO_ERROR);
		} catch (LibraryLoadingException e) {
			setLastError(Const.ERROR_FAILED_NATIVE_LIB_LOAD);
		} catch (MicAcquireFailedException e) {
			setLastError(Const.ERROR_FAILED_MIC_ACQUIRE);
		}
	}

	public void stopCapture() {
		mMode = MODE_NONE;
		mPfds = null;

		afpGenerator.stopGen();
		running = false;
	}

	/**
	 * Live detection uses no local generator: the first server request goes out after 2000 ms.
	 */
	public void startLiveDetect(String channelName) {
		mMode = MODE_LIVE_DETECT;
		mPfds = null;
		running = true;
		mChannelName = channelName;
		
		mHandler.postDelayed(startLive, 2000);
	}
	
	/**
	 * Reposts itself after each request, so polling continues every 2000 ms until stopLiveDetect
	 * removes it.
	 */
	Runnable startLive = new Runnable() {
		
		@Override
		public void run() {
			String deviceId = Util.getDeviceId(mService);
			SoriRestClient.detect(deviceId, mChannelName, Config.minSilentCutOff, new DetectingResponseHandler(mHandler));
			
			mHandler.postDelayed(startLive, 2000);
		}
	};

	public void stopLiveDetect() {
		mMode = MODE_NONE;
		mPfds = null;
		
		mHandler.removeCallbacks(startLive);

		running = false;
	}

	/**
	 * If the native library fails to load, running stays false and no error code is set.
	 */
	public void startReadStream(boolean passive, ParcelFileDescriptor[] pfds) {
		mMode = MODE_READ_STREAM;
		mPfds = pfds;

		initAfpGeneratorForCapturing(new Listener("Reading", false));

		try {
			afpGenerator.startGenExternal(passive, pfds);
			running = true;
		} catch (LibraryLoadingException e) {
			e.printStackTrace();
		}
	}

	public void stopReadStream() {
		mMode = MODE_NONE;
		mPfds = null;

		afpGenerator.stopGen();
		running = false;
	}

	private void initAfpGeneratorForCapturing(AfpGeneratorListener listener) {
		afpGenerator = new AfpGenerator(listener);
		int sampleRate = mSampleRate;
		int numChannels = mNumChannels;
		int numSampleBytes = mNumSampleBytes;
		if (sampleRate > 0 && numChannels > 0 && numSampleBytes > 0) {
			afpGenerator.setAudioParams(sampleRate, numChannels, numSampleBytes);
		}
		
		Log.d(TAG, "Config.afpDuration = " + Config.afpDuration);
		
		// Divides in floating point, so a Config.afpDuration that is not a multiple of HOP_PER_SEC
		// keeps its fraction.
		afpGenerator.setRecordingDuration(Config.afpDuration / (double) AfpGenerator.HOP_PER_SEC);
		afpGenerator.setRecordingInterval(Config.afpMinInterval);

		afpGenerator.setSilenceRate(Config.afpSilenceRate);
		afpGenerator.setSilenceThreshold(Config.afpSilenceThreshold);
	}

	/**
	 * Writes the PCM and fingerprint to the public Downloads folder, with names built from one
	 * shared timestamp. Null arrays are skipped, and the separate try blocks let one file fail
	 * without stopping the other.
	 */
	protected void storeGenerated(byte[] afp, byte[] pcm) {
		Time time = new Time();
		time.setToNow();

		try {
			File pcmfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), time.format2445() + ".pcm");
			if (pcm != null) {
				OutputStream out = new FileOutputStream(pcmfile);	
				out.write(pcm);
				out.close();
				Log.d("IntervalTrace", "written " + pcmfile + ", " + pcm.length + " bytes.");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			File afpfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), time.format2445() + ".afp");
			if (afp != null) {
				OutputStream out = new FileOutputStream(afpfile);	
				out.write(afp);
				out.close();
				Log.d("IntervalTrace", "written " + afpfile + ", " + afp.length + " bytes.");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * True while a requestGenerate window has not yet ended or been cancelled.
	 */
	public boolean activeRequestGenerate() {
		return manualGenerationDisabler != null;
	}
	
	/**
	 * Turns generation on for duration milliseconds. A newer request replaces the disabler, so an
	 * older one that is still posted sees it is no longer current and does nothing.
	 */
	public boolean requestGenerate(int duration) {
		boolean result = afpGenerator.enableGenerate();
		
		synchronized (this) {
			manualGenerationDisabler = new Runnable() {
				
				@Override
				public void run() {
					synchronized (DetectorWorker.this) {
						if (manualGenerationDisabler != this) {
							return;
						}
						manualGenerationDisabler = null;
					}
					afpGenerator.disableGenerate();
					mHandler.sendMessage(mHandler.obtainMessage(9));
				}
			};
			mHandler.postDelayed(manualGenerationDisabler, duration);
		}
		

		return result;
	}
	
	/**
	 * Clearing the field makes any pending disabler return without acting, so generation is
	 * switched off here directly.
	 */
	public void cancelRequestGenerate() {
		synchronized (this) {
			manualGenerationDisabler = null;
		}
		afpGenerator.disableGenerate();
	}
	
	Runnable manualGenerationDisabler = null;
	
	/**
	 * The values only take effect when the next start builds a generator.
	 */
	public void setAudioParams(int sampleRate, int numChannels,
			int numSampleBytes) {
		if (mSampleRate == sampleRate && mNumChannels == numChannels && mNumSampleBytes == numSampleBytes) {
			return;
		}

		mSampleRate = sampleRate;
		mNumChannels = numChannels;
		mNumSampleBytes = numSampleBytes;
	}
	
	public void setAudioDB(AudioDB audioDB) {
		synchronized (this) {
			mAudioDB = audioDB;
		}
	}
	
	public AudioDB getAudioDB() {
		return mAudioDB;
	}

	/**
	 * Guards mMatchState against being replaced while checkCandidates is using it.
	 */
	private final Object stateLock = new Object();
	/**
	 * Without a local AudioDB, the server is asked to clear its state and the local state is left
	 * alone. Otherwise the local state is reset, and the saved copy changes only at the next
	 * exportMatchState.
	 */
	void clearState(String deviceId) {
		
		
		if (mAudioDB == null) {
			SoriRestClient.clearState(deviceId, new ClearStateHandler());
			return;
		}
		
		synchronized (stateLock) {
			mMatchState = new State();
		}
		Log.d(TAG, "State cleared");
	}

}
