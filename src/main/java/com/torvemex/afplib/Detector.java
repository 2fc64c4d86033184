/*
 * Links a host app to DetectorService and relays detection results back to it. The static setters
 * hold one configuration for the whole process: keys, input mode, audio format, channel and
 * provider URIs. Each Detector instance binds to the service, passes that configuration along in
 * start, and forwards results to an ISoriListener. Results come back two ways: as broadcasts
 * caught by the receiver that bind registers, and as Messenger replies that IncomingHandler
 * handles for requests that set replyTo. bind passes flags 0, so Android only reports the
 * connection once the service is running, and start launches it with startService.
 */
package com.torvemex.afplib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

/**
 * Commands other than start need a live connection, so they work only between onServiceConnected
 * and onServiceDisconnected or terminate.
 */
public class Detector implements ServiceConnection {
	// 서비스에서 보내온 응답 메시지를 호스트 리스너로 전달한다.
    private static class IncomingHandler extends Handler {
    	/**
    	 * A weak reference lets a queued reply avoid keeping the Detector alive after the host
    	 * drops it.
    	 */
    	WeakReference<Detector> mDetector = null;
		public IncomingHandler(Detector detector) {
			mDetector = new WeakReference<Detector>(detector);
		}
		
		@Override
        public void handleMessage(Message msg) {
			// Once the Detector has been collected, the message goes to the default Handler
			// behavior and no listener is called.
			Detector detector = mDetector.get();
			if (detector == null) {
		        super.handleMessage(msg);
				return;
			}
			
            switch (msg.what) {
            	// Reply code 6 carries a ParcelFileDescriptor in obj and hands it to the listener
            	// unchanged.
            	case 6:
            		if (detector.mHostListener != null)
		            	detector.mHostListener.onReceiveInputStream((ParcelFileDescriptor) msg.obj);
            		break;
            		
                // Reply code 13 answers updateAudiopack, and its result travels in arg1.
                case 13:
            		if (detector.mHostListener != null)
            			detector.mHostListener.onUpdateResult(msg.arg1);
            		break;

                default:
		            super.handleMessage(msg);
            }
        }
    }

	// 검출 입력 모드
	static final int MODE_NONE = 0;
	static final int MODE_STREAM_ACTIVE = 1;
	static final int MODE_MIC = 2;
	static final int MODE_CHANNEL = 3;
	static final int MODE_STREAM_PASSIVE = 4;

	/**
	 * Defaults to MODE_NONE, which makes start throw IllegalStateException, so one of setMicInput,
	 * setRawPCMStream or setChannelName must run first. Every Detector instance shares this value.
	 */
	private static int	sMode = MODE_NONE;
	/**
	 * start rejects empty keys with InvalidKeyException, and a null key passed to init makes start
	 * fail with NullPointerException at that length check.
	 */
	private static String sAppId = "";
	private static String sSecretKey = "";
	
	// 입력 오디오 버퍼 설정들.
	private static int sAudioRate = -1;
	/**
	 * The value -1 means unset, and start then leaves all three audio extras off the Intent.
	 */
	private static int sAudioNumChannels = -1;
	private static int sAudioNumSampleBytes = -1;
	
	// Channel 정보
	private static String	sChannelName = "";
	
	// Stream 이용시 스트림 제공 및 덤핑할 Content Provider
	private static Uri sContentProvider;
	private static Uri sDumpDest;
	
	/**
	 * App Key 설정. Detector 사용하려면 일단 App Key를 설정해야한다.
	 * @param appId
	 * @param secretKey
	 */
	public static void init(String appId, String secretKey) {
		sAppId = appId;
		sSecretKey = secretKey;
		
		SoriRestClient.init(appId, secretKey);
	}
	
	public static void setMicInput() {
		sMode = MODE_MIC;
	}
	
	public static void setRawPCMStream() {
		setRawPCMStream(false);
	}
	public static void setRawPCMStream(boolean isExternal) {

		// For example, setRawPCMStream(true) selects MODE_STREAM_PASSIVE (4), which is the only
		// mode requestGenerate accepts.
		sMode = isExternal ? MODE_STREAM_PASSIVE : MODE_STREAM_ACTIVE;
	}
	
	public static void setChannelName(String channelName) {
		sMode = MODE_CHANNEL;
		sChannelName = channelName;
	}
	
	/**
	 * 덤핑위치 없이 스트림을 제공할 Content Provider를 설정한다.
	 * @param contentProvider
	 * @deprecated
	 */
	@Deprecated
	public static void setContentProvider(Uri contentProvider) {
		setContentProvider(contentProvider, null);
	}
	/**
	 * 스트림을 제공할 Content Provider와 덤핑위치를 설정한다.
	 * @param contentProvider
	 * @param dumpDest
	 * @deprecated
	 */
	@Deprecated
	public static void setContentProvider(Uri contentProvider, Uri dumpDest) {
		sContentProvider = contentProvider;
		sDumpDest = dumpDest;
	}
	
	/**
	 * PCM Input Stream Audio Buffer 설정들.
	 * @param rate
	 * @param numChannels
	 * @param numSampleBytes
	 */
	public static void setAudioBufferParams(int rate, int numChannels, int numSampleBytes) {
		
		// The values are only stored here; a running detection sees them only after
		// updateAudioBufferParams or the next start.
		sAudioRate = rate;
		sAudioNumChannels = numChannels;
		sAudioNumSampleBytes = numSampleBytes;
	}

	/**
	 * Device UID얻기
	 * @param ctx
	 * @return
	 */
	public static String getUserUID(Context ctx) {
		return Util.getDeviceId(ctx);
	}

	/**
	 * UI쓰레드에서 수행하시오. 서버에 인증을 요청한다.
	 * @param ctx
	 */
	public void auth(Context ctx, AuthHandler handler) {

		String buildDate = Util.getAFPDataVersion(ctx);
		// The handler receives the context before the request is sent.
		handler.ctx = ctx;
		// with() reads the keys from preferences, so they are stored here as start() stores them.
		Util.init(ctx, sAppId, sSecretKey);
		SoriRestClient.with(ctx).auth(sAppId, sSecretKey, Util.getDeviceId(ctx), buildDate, handler);
	}

	public synchronized void bind(Context ctx, ISoriListener client) {
		bind(ctx, client, null);
	}
	/**
	 * UI쓰레드에서 수행하시오.
	 * 
	 * @param ctx
	 */
	public synchronized void bind(Context ctx, ISoriListener client, ISoriDebugListener debugClient) {
		// 리시버 등록
		IntentFilter filterNotify = new IntentFilter();
		filterNotify
				.addAction(DetectorService.NOTIFY_DETECTED);
		filterNotify
				.addAction(DetectorService.NOTIFY_DETECT_TIMEOUT);
		filterNotify
				.addAction(DetectorService.NOTIFY_DEBUG_LOG);
		filterNotify.addAction(DetectorService.NOTIFY_ERROR);

		mHostListener = client;
		mHostDebugListener = debugClient;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// An Intent without an action is ignored.
				if (action == null)
					return;
				
				if (action.equals(DetectorService.NOTIFY_DETECTED)) {

					DetectResponse result = intent.getParcelableExtra(DetectorService.FIELD_RESULT);
					if (mHostListener != null) {
						mHostListener.onDetected(result);
					}
				} else if (action.equals(DetectorService.NOTIFY_DETECT_TIMEOUT)) {
			
					// A timeout reaches the host as onDetected(null), so listeners must treat a
					// null result as "nothing found".
					if (mHostListener != null) {
						mHostListener.onDetected(null);
					}
				} else if (action.equals(DetectorService.NOTIFY_DEBUG_LOG)) {
					
					if (mHostDebugListener != null) {
						int msg 	= intent.getIntExtra(DetectorService.DEBUG_FIELD_MSG, 0);
						// When the extra is missing the code defaults to 0, which matches no case,
						// and codes outside -1 to -4 are dropped silently. Missing scores arrive
						// as NaN and missing positions as -1.
						switch (msg) {
						case -1:
							mHostDebugListener.onDetectQuery(
									intent.getStringExtra("com.torvemex.afplib.DetectorService.DEBUG_FIELD_1ST_TITLE"),
									intent.getDoubleExtra("com.torvemex.afplib.DetectorService.DEBUG_FIELD_1ST_SCORE", Double.NaN),
									intent.getStringExtra("com.torvemex.afplib.DetectorService.DEBUG_FIELD_2ND_TITLE"),
									intent.getDoubleExtra("com.torvemex.afplib.DetectorService.DEBUG_FIELD_2ND_SCORE", Double.NaN));
							break;
						case -2:
							mHostDebugListener.onInfoQuery(
									intent.getStringExtra("com.torvemex.afplib.DetectorService.DEBUG_FIELD_1ST_TITLE"));
							break;
						case -3:
							mHostDebugListener.onStreamRead(
									intent.getLongExtra(DetectorService.DEBUG_FIELD_POSITION, -1), 
									intent.getLongExtra(DetectorService.DEBUG_FIELD_REQUIRED, -1));
							break;
						case -4:
							mHostDebugListener.onStreamSkip(
									intent.getLongExtra(DetectorService.DEBUG_FIELD_POSITION, -1), 
									intent.getLongExtra(DetectorService.DEBUG_FIELD_REQUIRED, -1));
							break;
						}
					}
				} else if (action.equals(DetectorService.NOTIFY_ERROR)) {
			
					if (mHostListener != null) {
						mHostListener.onError(intent.getIntExtra(DetectorService.FIELD_ERROR, 0));
					}
				}
			}

		};
		// On API 33 and up, RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching
		// this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx.registerReceiver(mReceiver, filterNotify, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(mReceiver, filterNotify);
		}

		// 서비스 등록
		ctx.bindService(new Intent(ctx, DetectorService.class), this, 0);
	}
	
	public void clearState() throws RemoteException {
    	// A RemoteException is thrown when nothing is connected, so callers handle "not bound yet"
    	// the same way as a failed call.
    	if (mService == null) throw new RemoteException();

		mService.clearState();
	}

	public int getLastError() throws RemoteException {
		if (mService == null) throw new RemoteException();

		return mService.getLastError();
	}

	private BroadcastReceiver mReceiver = null;
	
	public boolean isRunning() throws RemoteException {
		if (mService == null) throw new RemoteException();

		return mService.isRunning();
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The service is reached through its AIDL interface, while replies come back on
		// mMessenger.
		mService = IDetectorService.Stub.asInterface(service);

		// Only the two stream modes register mMessenger with the service (message code 5), which
		// is what lets reply code 6 arrive. The mic and channel modes send nothing here.
		switch (sMode) {
		case MODE_STREAM_ACTIVE:
		case MODE_STREAM_PASSIVE:
			Message msg = mHandler.obtainMessage(5);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		default:
		}
		
		// 클라 콜백
		if (mHostListener != null) {
			mHostListener.onConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		if (mHostListener != null) {
			mHostListener.onDisconnected();
		}
		// The listener is notified before the reference is cleared, so inside onDisconnected calls
		// such as isRunning still reach the old binder.
		mService = null;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so a Detector must be built on a thread
	 * that has one, such as the UI thread.
	 */
	private IncomingHandler mHandler = new IncomingHandler(this);
	private IDetectorService mService = null;
	/**
	 * Field initializers run in the order they are written; mHandler must stay above this line, or
	 * the Messenger would be built with a null handler.
	 */
	private final Messenger mMessenger = new Messenger(mHandler);
	private ISoriListener mHostListener = null;
	private ISoriDebugListener	mHostDebugListener = null; 

	public void requestGenerate(int timeout) throws RemoteException {
		// The connection check comes before the mode check, so an unbound Detector in the wrong
		// mode gets RemoteException, not IllegalStateException. Unlike most senders here, this one
		// lets a failed send propagate to the caller.
		if (mService == null) throw new RemoteException();
		// Passive Mode에서만 사용할 수 있다.
		if (sMode != MODE_STREAM_PASSIVE)
			throw new IllegalStateException("Manual generation request can only be done to the passive stream mode.");
		
		Message msg = mHandler.obtainMessage(8);

		Bundle args = new Bundle();
		args.putInt("generationTimeout", timeout);
		// The timeout travels as a Bundle in obj under "generationTimeout", not in setData.
		msg.obj = args;

		mService.send(msg);
	}
	
	/**
	 * UI쓰레드에서 수행하시오.
	 * 
	 * @param ctx
	 */
	public synchronized void start(Context ctx) {
		// Both static keys must be non-empty before the service is started.
		if (sAppId.length() == 0 || sSecretKey.length() == 0) throw new InvalidKeyException();
		
		Util.init(ctx, sAppId, sSecretKey);

		Intent i = new Intent(ctx, DetectorService.class);
		i.putExtra("appId", sAppId);
		i.putExtra("secretKey", sSecretKey);
		i.putExtra("mode", sMode);
		// All three values must be positive to be sent. With 44100, 2, 2 all three extras are
		// added, but if any value is still -1 none are sent.
		if (sAudioRate > 0 && sAudioNumChannels > 0 && sAudioNumSampleBytes > 0) {
			i.putExtra("audioRate", sAudioRate);
			i.putExtra("audioNumChannels", sAudioNumChannels);
			i.putExtra("audioNumSampleBytes", sAudioNumSampleBytes);
		}
		i.putExtra("contentProvider", sContentProvider);
		i.putExtra("dumpDest", sDumpDest);
		
		switch (sMode) {
		case MODE_STREAM_ACTIVE:
		case MODE_MIC:
			break;
			
		case MODE_STREAM_PASSIVE:
			break;
			
		case MODE_CHANNEL:
			i.putExtra("channel", sChannelName);
			break;
		default:
			throw new IllegalStateException();
		}
		
		// startService runs every time, so calling start again on a running service delivers the
		// new Intent to it as well.
		ctx.startService(i);
		
		// If the service is already bound, the same extras are also sent directly as message code
		// 1, so a running service receives them without waiting for the Intent. If it is not
		// bound, only the Intent carries them.
		if (mService != null) {
			Message msg = mHandler.obtainMessage(1);
			msg.setData(i.getExtras());
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * UI쓰레드에서 수행하시오. 서비스에 검출 중지 메시지를 보낸다.
	 * @throws RemoteException 서비스가 연결되어 있지 않을 때
	 */
	public synchronized void stop() throws RemoteException {
		// Unlike start, this needs an existing connection and does not start the service.
		if (mService == null) throw new RemoteException();

		Message msg = mHandler.obtainMessage(4);
		mService.send(msg);
	}
	
	/**
	 * 서비스를 종료시킨다.
	 * @param ctx
	 */
	public synchronized void terminate(Context ctx) {
		// Clearing mService without unbinding makes later commands throw or return early until
		// onServiceConnected runs again. The receiver and listeners stay registered until unbind.
		mService = null;
		ctx.stopService(new Intent(ctx, DetectorService.class));
	}

	/**
	 * UI쓰레드에서 수행하시오.
	 * 
	 * @param ctx
	 */
	public synchronized void unbind(Context ctx) {
		// Listeners are cleared first, so broadcasts or replies still queued afterwards find null
		// and are dropped.
		mHostListener = null;
		mHostDebugListener = null;
		ctx.unbindService(this);
		// The null check keeps the receiver from being unregistered twice.
		if (mReceiver != null) {
			ctx.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	/**
	 * 검출 중 PCMInputStream의 AudioBuffer조건이 변경되었을 때 갱신해주려면 이 메소드를 호출하시오. 
	 */
	public void updateAudioBufferParams() {
		// With no connection this returns without a call or an error.
		if (mService == null) return;
		
		Bundle args = new Bundle();
		// Unlike start, the values are sent even if still -1 or 0.
		args.putInt("audioRate", sAudioRate);
		args.putInt("audioNumChannels", sAudioNumChannels);
		args.putInt("audioNumSampleBytes", sAudioNumSampleBytes);
		// 최신 정보를 서비스에 설정시킨다.
		Message msg = mHandler.obtainMessage(7);
	    msg.replyTo = mMessenger;
	    msg.arg1 = 0;
	    msg.arg2 = 0;
	    msg.obj = args;
        try {
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 서비스에 AudioPack 갱신을 요청한다. 결과는 onUpdateResult로 전달된다.
	 */
	public void updateAudiopack() {
		// The result comes back as reply code 13 through mMessenger.
		if (mService == null) return;

		// 최신 정보를 서비스에 설정시킨다.
		Message msg = mHandler.obtainMessage(13);
	    msg.replyTo = mMessenger;
        try {
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 진행중인 PCM디텍팅도중 ContentProvider가 변경되었을 때, 갱신을 걸어준다.
	 * @deprecated
	 */
	@Deprecated
	public void updateContentProvider() {
		if (mService == null) return;

		// 최신 정보를 서비스에 설정시킨다.
		Message msg = mHandler.obtainMessage(10);
	    msg.replyTo = mMessenger;
	    msg.arg1 = 0;
	    msg.arg2 = 0;
	    Bundle data = new Bundle();
	    data.putParcelable("contentProvider", sContentProvider);
	    data.putParcelable("dumpDest", sDumpDest);
	    // The URIs travel in the message's data Bundle, not in obj as updateAudioBufferParams
	    // sends them.
	    msg.setData(data);
        try {
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 주어진 Content Provider와 덤핑위치로 AudioPack 추가를 서비스에 요청한다.
	 * @param contentProvider
	 * @param dumpDest
	 * @deprecated
	 */
	@Deprecated
	public void addAudioPack(Uri contentProvider, Uri dumpDest) throws RemoteException {
		// The declared RemoteException only reports a missing connection, because a failed send
		// below is caught and printed.
		if (mService == null) throw new RemoteException();
		
		Message msg = mHandler.obtainMessage(11);

	    msg.replyTo = mMessenger;
	    msg.arg1 = 0;
	    msg.arg2 = 0;
	    Bundle bundle = new Bundle();
	    bundle.putParcelable("contentProvider", contentProvider);
	    bundle.putParcelable("dumpDest", dumpDest);
		msg.setData(bundle);
		
		try {
			mService.send(msg);
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}
}
