package com.torvemex.afplib;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the DetectorWorker for Detector. Every message, from the client or from the worker, goes
 * through one Handler on the main looper; results go back to the app as broadcasts.
 */
public class DetectorService extends Service {
	static final String TAG = "DetectorService";
	static final String NOTIFY_DETECTED = "com.torvemex.afplib.DetectorService.NOTIFY_DETECTED";
	static final String NOTIFY_DETECT_TIMEOUT = "com.torvemex.afplib.DetectorService.NOTIFY_DETECT_TIMEOUT";
	static final String NOTIFY_DEBUG_LOG = "com.torvemex.afplib.DetectorService.NOTIFY_DEBUG_LOG";
	static final String NOTIFY_ERROR = "com.torvemex.afplib.DetectorService.NOTIFY_ERROR";
	static final String FIELD_RESULT = "com.torvemex.afplib.DetectorService.FIELD_RESULT";
	static final String FIELD_ERROR = "com.torvemex.afplib.DetectorService.FIELD_ERROR";
	static final String DEBUG_FIELD_MSG = "com.torvemex.afplib.DetectorService.DEBUG_FIELD_MSG";
	static final String DEBUG_FIELD_POSITION = "com.torvemex.afplib.DetectorService.DEBUG_FIELD_POSITION";
	static final String DEBUG_FIELD_REQUIRED = "com.torvemex.afplib.DetectorService.DEBUG_FIELD_REQUIRED";

	// The last audiopack document, kept in the files dir and loaded at creation.
	static final String AUDIOPACK_FILE = "audiopack.json";

	/**
	 * Called by the generator thread on every stream read and skip; set while a service exists.
	 */
	static ISoriDebugListener debugCallback;

	// AudioDB entry name -> media of that entry, from the loaded audiopacks.
	final Map<String, Result> mAudioDBMediaMeta = new ConcurrentHashMap<String, Result>();

	private DetectorWorker worker;
	private int mMode = Detector.MODE_NONE;
	private String mSettings;
	private ParcelFileDescriptor[] mPipe;
	private Messenger mClient;
	private Uri mContentProvider;

	/**
	 * An audiopack document: its data version, the AudioDB stream in base64, and the media of each
	 * entry.
	 */
	private static class Audiopack {
		String version;
		String audiopack;
		Map<String, Result> meta;
	}

	final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onMessage(msg);
		}
	};

	private final IDetectorService.Stub mBinder = new IDetectorService.Stub() {
		@Override
		public boolean isRunning() {
			return worker != null && worker.running;
		}

		@Override
		public void clearState() {
			// In channel mode the server holds the state, even when a pack is stored for the local modes.
			if (mMode == Detector.MODE_CHANNEL) SoriRestClient.clearState(Util.getDeviceId(DetectorService.this), new ClearStateHandler());
			else if (worker != null) worker.clearState(Util.getDeviceId(DetectorService.this));
		}

		@Override
		public void send(Message msg) {
			// In one process the client's own Message arrives here, so it is copied, not re-targeted.
			mHandler.sendMessage(Message.obtain(msg));
		}

		@Override
		public int getLastError() {
			return worker != null ? worker.getLastError() : Const.ERROR_FAILED_NATIVE_LIB_LOAD;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		debugCallback = new ISoriDebugListener() {
			@Override
			public void onInfoQuery(String jsonString) {
			}

			@Override
			public void onStreamRead(long read, long remaining) {
				broadcastStreamLog(-3, read, remaining);
			}

			@Override
			public void onStreamSkip(long cursor, long skip) {
				broadcastStreamLog(-4, cursor, skip);
			}

			@Override
			public void onDetectQuery(String apiName, double offset, String payload, double started) {
			}
		};
		try {
			worker = new DetectorWorker(this, mHandler);
		} catch (LibraryLoadingException e) {
			Intent broadcast = new Intent(NOTIFY_ERROR);
			broadcast.putExtra(FIELD_ERROR, Const.ERROR_FAILED_NATIVE_LIB_LOAD);
			sendBroadcast(broadcast, getBroadcastPermission());
			return;
		}
		File stored = new File(getFilesDir(), AUDIOPACK_FILE);
		if (stored.exists()) {
			try {
				AudioDB db = new AudioDB();
				loadAudiopack(db, readAll(new FileInputStream(stored)));
				worker.setAudioDB(db);
			} catch (Exception e) {
				Log.w(TAG, "stored audiopack not loaded", e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			applySettings(intent.getExtras());
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopMode();
		super.onDestroy();
	}

	/**
	 * Null: the broadcasts go to this app's own receivers without a permission.
	 */
	String getBroadcastPermission() {
		return null;
	}

	private void broadcastStreamLog(int code, long position, long required) {
		Intent broadcast = new Intent(NOTIFY_DEBUG_LOG);
		broadcast.putExtra(DEBUG_FIELD_MSG, code);
		broadcast.putExtra(DEBUG_FIELD_POSITION, position);
		broadcast.putExtra(DEBUG_FIELD_REQUIRED, required);
		sendBroadcast(broadcast, getBroadcastPermission());
	}

	private void onMessage(Message msg) {
		switch (msg.what) {
		case 1:
			applySettings(msg.getData());
			break;
		case 3:
			Intent detected = new Intent(NOTIFY_DETECTED);
			detected.putExtra(FIELD_RESULT, (DetectResponse) msg.obj);
			sendBroadcast(detected, getBroadcastPermission());
			break;
		case 4:
			stopMode();
			break;
		case 5:
			mClient = msg.replyTo;
			sendPipe();
			break;
		case 7:
			Bundle params = (Bundle) msg.obj;
			if (worker != null) worker.setAudioParams(params.getInt("audioRate"), params.getInt("audioNumChannels"), params.getInt("audioNumSampleBytes"));
			restartStream();
			break;
		case 8:
			if (worker != null) worker.requestGenerate(((Bundle) msg.obj).getInt("generationTimeout"));
			break;
		case 9:
			sendBroadcast(new Intent(NOTIFY_DETECT_TIMEOUT), getBroadcastPermission());
			break;
		case 10:
			mContentProvider = msg.getData().getParcelable("contentProvider");
			restartStream();
			break;
		case 11:
			addAudioPack(msg.getData().<Uri>getParcelable("contentProvider"), msg.getData().<Uri>getParcelable("dumpDest"));
			break;
		case 13:
			updateAudiopack(msg.replyTo);
			break;
		default:
			Log.d(TAG, "unknown message " + msg.what);
		}
	}

	/**
	 * Start settings arrive twice when the client is bound (start intent and message 1), so the same
	 * settings for a running mode are applied once.
	 */
	private void applySettings(Bundle extras) {
		String settings = extras.getInt("mode") + "|" + extras.getString("channel") + "|" + extras.getInt("audioRate")
				+ "|" + extras.getInt("audioNumChannels") + "|" + extras.getInt("audioNumSampleBytes")
				+ "|" + extras.getParcelable("contentProvider") + "|" + extras.getParcelable("dumpDest");
		if (worker == null || (worker.running && settings.equals(mSettings))) {
			return;
		}
		stopMode();
		mSettings = settings;
		SoriRestClient.init(extras.getString("appId"), extras.getString("secretKey"));
		mMode = extras.getInt("mode");
		if (extras.containsKey("audioRate")) {
			worker.setAudioParams(extras.getInt("audioRate"), extras.getInt("audioNumChannels"), extras.getInt("audioNumSampleBytes"));
		}
		mContentProvider = extras.getParcelable("contentProvider");

		switch (mMode) {
		case Detector.MODE_MIC:
			worker.startCapture();
			break;
		case Detector.MODE_CHANNEL:
			worker.startLiveDetect(extras.getString("channel"));
			break;
		case Detector.MODE_STREAM_ACTIVE:
		case Detector.MODE_STREAM_PASSIVE:
			startStream();
			break;
		}
	}

	/**
	 * A running stream starts again, so it takes the current source and audio params.
	 */
	private void restartStream() {
		if (isStreamMode() && worker != null && worker.running) {
			worker.stopReadStream();
			startStream();
		}
	}

	private boolean isStreamMode() {
		return mMode == Detector.MODE_STREAM_ACTIVE || mMode == Detector.MODE_STREAM_PASSIVE;
	}

	/**
	 * The generator reads a set content provider, or else a new pipe whose write end goes to the
	 * client.
	 */
	private void startStream() {
		ParcelFileDescriptor[] pfds;
		try {
			if (mContentProvider != null) {
				pfds = new ParcelFileDescriptor[] { getContentResolver().openFileDescriptor(mContentProvider, "r"), null };
			} else {
				pfds = mPipe = ParcelFileDescriptor.createPipe();
			}
		} catch (IOException e) {
			Log.w(TAG, "no stream source", e);
			return;
		}
		worker.startReadStream(mMode == Detector.MODE_STREAM_PASSIVE, pfds);
		sendPipe();
	}

	private void sendPipe() {
		if (mClient == null || mPipe == null) {
			return;
		}
		try {
			mClient.send(Message.obtain(null, 6, mPipe[1]));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mPipe = null;
	}

	private void stopMode() {
		if (worker == null || !worker.running) {
			return;
		}
		switch (mMode) {
		case Detector.MODE_MIC:
			worker.stopCapture();
			break;
		case Detector.MODE_CHANNEL:
			worker.stopLiveDetect();
			break;
		default:
			worker.stopReadStream();
		}
	}

	private void reply(Messenger client, int what, int result) {
		if (client == null) {
			return;
		}
		try {
			client.send(Message.obtain(null, what, result, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a newer audiopack than the stored data version, keeps it, loads it into a new AudioDB
	 * and answers 13 with the result.
	 */
	private void updateAudiopack(final Messenger client) {
		if (mMode == Detector.MODE_CHANNEL || worker == null) {
			reply(client, 13, Const.RESULT_NOT_LOCAL_MODE);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = downloadAudiopack();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						reply(client, 13, result);
					}
				});
			}
		}).start();
	}

	private int downloadAudiopack() {
		byte[] document;
		Request request = new Request.Builder()
				.url(SoriRestClient.baseUrl() + "/audiopack?v=" + Util.getAFPDataVersion(this)).build();
		try (Response res = SoriRestClient.with(this).getClient().newCall(request).execute()) {
			if (res.code() == 204) {
				return Const.RESULT_NO_UPDATE;
			}
			if (!res.isSuccessful()) {
				return Const.RESULT_SERVER_ERROR;
			}
			document = res.body().bytes();
		} catch (IOException e) {
			return Const.RESULT_NETWORK_ERROR;
		}
		try (OutputStream out = new FileOutputStream(new File(getFilesDir(), AUDIOPACK_FILE))) {
			out.write(document);
		} catch (IOException e) {
			return Const.RESULT_STORAGE_ERROR;
		}
		try {
			AudioDB db = new AudioDB();
			mAudioDBMediaMeta.clear();
			Util.updateAFPDataVersion(this, loadAudiopack(db, document));
			worker.setAudioDB(db);
		} catch (Exception e) {
			Log.w(TAG, "audiopack not loaded", e);
			return Const.RESULT_UNKNOWN_ERROR;
		}
		return Const.RESULT_UPDATE_COMPLETE;
	}

	/**
	 * Loads a document's pack into db and adds its media; returns its data version.
	 */
	private String loadAudiopack(AudioDB db, byte[] document) throws TestFailedException {
		Audiopack pack = Util.getDefaultGson().fromJson(new String(document), Audiopack.class);
		db.load(new BufferedInputStream(new ByteArrayInputStream(Base64.decode(pack.audiopack, Base64.DEFAULT))));
		if (pack.meta != null) {
			mAudioDBMediaMeta.putAll(pack.meta);
		}
		return pack.version;
	}

	/**
	 * Adds the pack a content provider gives to the current AudioDB and, with dumpDest, writes the
	 * resulting database there.
	 */
	private void addAudioPack(Uri contentProvider, Uri dumpDest) {
		if (worker == null || contentProvider == null) {
			return;
		}
		try {
			AudioDB db = worker.getAudioDB() != null ? worker.getAudioDB() : new AudioDB();
			loadAudiopack(db, readAll(getContentResolver().openInputStream(contentProvider)));
			worker.setAudioDB(db);
			if (dumpDest != null) {
				BufferedOutputStream out = new BufferedOutputStream(getContentResolver().openOutputStream(dumpDest));
				db.dump(out, AudioDB.APACK_OP_ADD);
				out.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "audio pack not added", e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		try {
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
