/*
 * Wraps a device link built on the IOTCAPIs session layer and AVAPIs channels. Static methods load
 * and tear down the native libraries and search the LAN, while each instance holds one session,
 * its per-slot AV ids in channelIds2 and their states in channelStates. Start calls
 * connectSession, which gets a session, opens channel 0 with OpenChannel and may start the
 * keep-alive thread, and releaseSession undoes all of this and leaves sessionId at -100. Device
 * requests go through SendCommand and GetCommand, which SendCommandAndWaitResp pairs under a lock
 * on channelIds2 by expecting the request type plus one. Live and playback streams run a
 * VideoThread and an AudioThread that hand frames to the bound callbacks, and the talk methods
 * record microphone audio and send it on an AV server channel.
 */
package com.torsavio.cloud;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.StrictMode;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.st_ConnectOption;
import com.tutk.IOTC.st_LanSearchInfo2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * P2P操作的封装
 */
/**
 * Tunnel that queries a device by numbered commands. Each query logs its entry at level 2; on no
 * reply or an exception it logs FAIL at level 4 and returns a sentinel: -1 for ints, null for
 * arrays and JSON, 0 for the CBR.
 *
 * Tunnel that turns device requests into command/response exchanges. Every getter catches its own
 * exceptions and logs them, and signals failure with null, -1 or "", so callers must check for
 * those values.
 *
 * Sends settings requests over the tunnel and runs the talk (audio out) service through AVAPIs.
 * Int setters return the value decoded from the response, or -1 on a bad channel, no response, or
 * exception. Boolean setters return true when any response arrives.
 */
public class P2PTunnel extends AbstractObject.ITunnel
{
	/** 명령 데이터 수신 콜백 */
	public static abstract class ICommandCallback extends AbstractObject.ICallback
	{	
		/**
		 * GetCommand and the StartAllCommandCallback loop both call this with the received command
		 * type as the first argument and the channel slot as the second. The data array is the
		 * whole receive buffer, not trimmed to the received length, so bytes past the reply may
		 * hold older content.
		 */
		public abstract void OnData(int index, int type, byte[] data);
	}	
	
	/** 라이브러리 로딩 상태 */
    private static boolean isLibLoaded = false;
    /** 로딩된 라이브러리 버전 */
    private static int bufferMode = 0;
    
	/**
	 * connect stores targetUID here, connectSession dials it with IOTC_Connect_ByUID_Parallel,
	 * Reset compares and replaces it, and nearly every log line starts with it.
	 */
	private String logTag = "";                         // UID
	/**
	 * OpenChannel replaces a null or empty value with "admin" and stores that default back here
	 * before calling avClientStart2. The constructor hands connect an empty string, so that
	 * default is used unless Reset supplies a name.
	 */
	private String account = "";                		// 계정명
	/**
	 * Passed to avClientStart2 for every channel and playback open, and also copied into
	 * sessionInfo under "password", so GetInformation returns it with the rest of the session
	 * details.
	 */
	private String password = "";               		// 계정 패스워드
	/**
	 * Used as the wait in ms by GetArm_DisArmSchedule, while SetArm_DisArmSchedule passes it as
	 * the resend count, which SendCommand clamps to 1..3, so the default 3000 becomes 3 tries.
	 */
	private int commandTimeout = _DefaultCommandTimeOut;	// 명령어 수신 대기시간
	/**
	 * When set, VideoThread logs every dispatched frame at level 3 with its index, key flag, size,
	 * raw timestamp and relative time.
	 */
	public static boolean _FrameInfoDebug = false;		// 수신된 프레임 정보의 표시 여부
	/**
	 * Initial value of commandTimeout only; connect overwrites it with the constructor argument.
	 */
	public static final int _DefaultCommandTimeOut = 3000;	// Command Timeout 기본값
	public static final boolean _KeepAliveFlag = true;	// 연결 연장 사용 여부
	/**
	 * Size of every frame-info buffer handed to the AV send and receive calls. p2pFrameInfo.Update
	 * rejects buffers shorter than this and reads only bytes 0 to 15 of it.
	 */
	private static final int frameInfoSize = 24; 		// FrameInfo 구조체 사이즈
	/**
	 * Only used as the starting content of resend[0]; OpenChannel sets that slot to -1 before each
	 * avClientStart2 try.
	 */
	private static final int AUDIO_SOURCE_MIC = 1;
	private static final int DEFAULT_CHANNEL_COUNT = 8;
	/**
	 * Recording rate of all three talk loops, and the rate reported to OnProbeAudio when stream
	 * threads start.
	 */
	static final private int DEFAULT_SAMPLE_RATE = 16000;
	/**
	 * Channel count reported to OnProbeAudio; the talk loops record mono to match.
	 */
	static final private int DEFAULT_CHANNELS = 1;
	static final private int CHANNEL_COUNT = 8;
	/**
	 * Two seconds; LONG_TIMEOUT_MS is derived from it.
	 */
	private static final int retryIntervalMs = 2 *1000;	// 재연결 시간 간격(밀리초)
	/**
	 * Evaluates to 2000 * 2 + 1000 = 5000 ms.
	 */
	private static final int LONG_TIMEOUT_MS = retryIntervalMs *2 + 1000;
	// 기본 변수 설정
	//连接信息
	private boolean connecting = false;					// 연결 진행중
    /**
     * During connectSession this holds the number from IOTC_Get_SessionID that
     * IOTC_Connect_ByUID_Parallel dials with. It becomes -1 when the dial loop ends, -1 in Stop,
     * and -100 in releaseSession; any negative value ends the dial loop at its next check.
     * IsConnected calls Release while it is 0 or more.
     */
    private int avIndex = -1;							// 입출력 채널 index(-1은 연결 안됨)
	/**
	 * Session the current talk service was started on. avServExit is called with this value, so
	 * the service is exited on the session it began with even after sessionId changes; it returns
	 * to -1 when talking stops.
	 */
	private int activeSession = -1;                         // 연결된 session
	/**
	 * -1 at first, -1000 while connectSession dials, the dial result afterwards, and -100 after
	 * releaseSession. Nearly every request, stream and keep-alive step treats only a value of 0 or
	 * more as connected.
	 */
	private int sessionId = -1;
	/**
	 * Slot 0 reads as -1 until something stores a real value, so GetServiceType returns -1 by
	 * default.
	 *
	 * These single-element arrays are out-parameters of avClientStart2. serviceType[0] receives the
	 * flag word that the IsSupport methods test, and resend[0] receives the value logged as
	 * resend support.
	 */
	private int[] serviceType = {-1};
	/**
	 * The StartPlayback variants pass this same array to avClientStart2 as well, so a playback
	 * open also overwrites resend[0].
	 */
	private int[] resend = {AUDIO_SOURCE_MIC};
	/**
	 * -1 means never opened and -100 means closed by CloseChannel. Every check tests for a
	 * negative value, so both count as unusable.
	 *
	 * -1 marks a closed channel. Every method here treats a value of 0 or more as open.
	 *
	 * Index is the caller's channel, 0 or 1; the value is the device-side id. -1 marks an unmapped
	 * slot, and every per-channel getter returns -1 for that slot.
	 *
	 * Maps a stream index to the channel number sent inside stream requests. A -1 entry means the
	 * stream is unavailable, and the stream getters then return -1 without sending anything.
	 *
	 * These hold one AV channel ID per channel index, where -1 means not open. Index 0 is the
	 * control channel that IsAlive and Reset depend on.
	 *
	 * This holds slots 0 and 1. A negative entry means the slot is not open. Every guarded request
	 * checks the index range and this sign before sending. The array is also the lock for
	 * request/response round trips.
	 *
	 * Two channel slots, indexed by the channel argument of the per-channel setters. A negative id
	 * means the slot is not open, and those setters then send nothing and return -1.
	 *
	 * Two channel slots, where -1 means the slot has no open AV channel. The stream and playback
	 * methods index this array directly, so a channel argument outside 0..1 throws.
	 */
	private int[] channelIds2 = {-1,-1};
	/**
	 * connect sets this to targetIndex, the last slot of channelIds2. The StartPlayback methods
	 * open their playback channel into this slot and the StopPlayback methods close it from there.
	 */
	private int currentChannel   = -1;                         // 현재 설정된 채널
	/**
	 * Starts at 2 from the initialiser; connect sets it to targetIndex + 1 and Reset passes
	 * channelCount - 1 back into connect so the slot count survives a reset. connectSession forces
	 * streamCount to 1 while this is 2 or less.
	 */
	private int channelCount   = channelIds2.length;    // 채널 수
	/**
	 * One ConnectStatus value per slot, kept the same length as channelIds2 by connect.
	 * setConnectStatus writes it, and GetConnectStatus also writes Disconnect when its check finds
	 * a slot no longer connected.
	 */
	private int[] channelStates = new int[channelCount];	// 각 채널의 연결 상태
	// Intercom
	//语音对讲通道ID
	private int audioChannelId = -1;               		// 음성 송신 채널 index
	/**
	 * The StartPlayback methods set this true before retrying avClientStart2 and StopPlayback sets
	 * it false; each retry pass reads it first, so a stop during the retries ends them early.
	 */
	private boolean isStopping = false;
	// 비디오 관련
	private boolean forceDecode = false;
	/**
	 * Read by VideoThread through GetAVSync; while true, every _AVSyncInterval ms the thread
	 * clears all buffers and drops frames until the next key frame.
	 */
	private boolean avSync = false;
	/**
	 * While false, VideoThread starts its sync timer at the first queued frame. While true,
	 * avSyncStartMs stays 0, so with AV sync on the first interval check passes at once and
	 * triggers a clear.
	 */
	private boolean avSyncExtra = true;
	/**
	 * When true, StartStream takes the video-only path, StartStreamThread starts no AudioThread, a
	 * running AudioThread leaves its loop, and VideoThread strips an embedded extra-data header
	 * from frames. IsSupportAVMux overwrites it from the service flags.
	 */
	private boolean avInOneStream = false;
	/**
	 * Buffering delay in ms that VideoThread holds frames for before dispatch; 0 dispatches each
	 * queued frame on the next pass.
	 */
	private int videoBufferTimeMs = 0;
	/**
	 * Non-null while a VideoThread runs; the thread clears it in its finally block, and
	 * StartStream starts nothing new while this or audioThread is set.
	 */
	private VideoThread videoThread = null;				// 비디오 수신 thread
	/**
	 * Non-null while an AudioThread runs; like videoThread it is cleared by the thread itself as
	 * it exits.
	 */
	private AudioThread audioThread = null;				// 오디오 수신 thread
	/**
	 * Holds the recording thread of whichever talk loop is running. Each loop clears it as it
	 * ends, and a new loop starts only while it is null, so at most one recorder runs at a time.
	 */
	private Thread talkThread = null;
	/**
	 * The keep-alive loop keeps running only while this is non-null, so releaseSession and
	 * EnableKeepAlive(false) end it by clearing the field.
	 */
	private Thread keepAliveThread = null;				// 연결 연장 thread
	// 연결 연장
	//控制时间
	private long lastActivityTime = 0;
	/**
	 * Period in ms between forced buffer clears in VideoThread while AV sync is on; the
	 * three-argument SetAVSync replaces it.
	 */
	public long _AVSyncInterval = 8 * 1000;	// 밀리초
	/**
	 * When true, a successful connectSession starts the keep-alive thread. EnableKeepAlive and
	 * Start(boolean) set it.
	 */
	private boolean autoReconnect = true;
	/**
	 * When true, connectSession sets both the P2P and the LAN connection timeouts to 0 before each
	 * dial attempt.
	 */
	private boolean forceRelay = false;
	private boolean receivedFirstIFrame = false;
	/**
	 * When true (the default), audio is requested, checked, received and stopped on channelIds2[0]
	 * whatever slot is asked for, and VideoThread also reads frames from channelIds2[0].
	 * connectSession runs resetRxFwUpdate only while this is set; SetAVSingleMode sets it.
	 */
	private boolean audioChannelOpen = true;
	/**
	 * VideoThread copies its seen-a-key-frame flag here on every complete frame it parses.
	 */
	private boolean isSyncEnabled = false;
	/**
	 * Last avRecvFrameData2 result in VideoThread, either a frame size or a negative error code;
	 * GetReceiveDataCode returns it.
	 */
	private int frameIndex = -1;
	private boolean dropFrameEnabled = true;
	// IOTC Sync 사용 변수
	private long lastAudioTimeMs = -1;
	/**
	 * Relative time of the last frame VideoThread dispatched.
	 */
	private long lastAudioDelta = -1;
	/**
	 * AudioThread's base timestamp, set from the first received audio frame; the thread resets it
	 * to -1 when it starts and when it ends.
	 */
	private long audioRefTimeMs = -1;
	private long videoRefTimeMs = -1;
	/**
	 * Offset of the latest audio frame from audioRefTimeMs; it is passed as the time stamp of each
	 * dispatched audio frame.
	 */
	private long audioDelta = -1;
	private long lastAvSyncTimeMs = -1;
	// 디버깅 결과 출력용
	private int fpsCalcInterval	= 1000;	// 계산 주기(밀리초): 1초
	/**
	 * Frames per second dispatched by VideoThread in the last window.
	 */
	private int fps 			= 0;
	/**
	 * Lost-frame errors per second in the last window.
	 */
	private int failFps = 0;
	/**
	 * Reset to 0 when a VideoThread starts; it counts frames taken off the queue as well as
	 * lost-frame errors.
	 */
	private int frameCount		= 0;
	private int failFrameCount 	= 0;
	/**
	 * Reset when a VideoThread starts and incremented for each lost-frame error.
	 */
	private int lostFrameCount = 0;
	/**
	 * Bits per second in the last window: bytes * 8 * 1000 / fpsCalcInterval, so 50,000 bytes in
	 * 1000 ms give 400,000.
	 */
	private long bps 			= 0;
	/**
	 * Level of the last recorded buffer in dB, written only by the startTalkingLevelMeter loop;
	 * GetAudioVolume returns it.
	 */
	private double audioLevelDb	= 0;
	/**
	 * ResetAudioPKCount zeroes this together with audioFailCount; only sendAudioData updates
	 * either one.
	 */
	private int audioPkCount 	= 0;	// 음성 프레임 송신 성공 카운트
	private int audioFailCount 	= 0;	// 음성 프레임 송신 실패 카운트
	/**
	 * Copied from byte 4 of each complete video frame header.
	 */
	private int onlineClientCount = 0;
	// 응답 대기 중인 명령 목록
	private ArrayList<Integer> pendingCommandIds = new ArrayList<Integer>();
	// 음성 송신 buffer
	private ArrayList<byte[]> pendingAudioBuffers = new ArrayList<byte[]>();		// 음성 데이터 목록
	// Session Info
    /**
     * 保存会话信息
     */
    private JSONObject sessionInfo = new JSONObject();
	// 음성 송신 정보용
	private byte[] audioInfoBuffer = new byte[frameInfoSize];			// FrameInfo 구조체 사이즈와 일치
    /**
     * One zero byte used as the body of every keep-alive command 1096.
     */
    private byte[] keepAlivePayload = new byte[1];
	// 송신용 session index state
	/**
	 * 当前会话通道数
	 */
	private int streamCount = -1;
	// 채널별 펌웨어 업데이트 확인 결과
	private int[] rxFwUpdateResults = new int[]{0, 0, 0, 0};
	// 각 사용자 Callback 설정
	/**
	 * 视频回调
	 */
	private AbstractObject.IVideoDataCallback videoCallback = null;		// 비디오 data callback
	/**
	 * 音频回调
	 */
	private AbstractObject.IAudioDataCallback audioDataCallback = null;	// 음성 data callback
	/**
	 * When set, GetCommand hands it every received command, SendCommand starts a reply listener
	 * thread after each successful send, and StartAllCommandCallback polls on its behalf.
	 */
	private ICommandCallback commandCallback	= null;		// 명령 data callback
	/**
	 * The polling loop of StartAllCommandCallback runs while this is non-null;
	 * StopAllCommandCallback clears it.
	 */
	private Thread callbackThread = null; 							// 함수 콜백용 쓰레드
    /**
     * P2P 객체 생성자
     * @param targetUID p2p 목표 시리얼 문자열(UID) 설정
     * @param targetIndex 사용할 채널 인덱스
     * @param account 계정 ID (연결 설정에는 빈 문자열이 사용된다)
     * @param password 계정 PWD 지정
     * @param commandTimeout '명령어 전송 후 응답 대기 시간'의 기본값 설정
     * @see com.torsavio.cloud.P2PTunnel#SendCommandAndWaitResp(int, int, byte[], int)
     */ 
    public P2PTunnel(String targetUID, int targetIndex, String account, String password, int commandTimeout)
    {
        // Construction loads the library if needed and stores the connection settings, but opens
        // no session; Start must be called to connect. Every failure here is caught, so the object
        // is built even when the library fails to load.
        try
        {
	    	// WaitForP2PLibReady loads and initialises only once; isLibLoaded stays true until
	    	// DeInit, so later tunnels skip straight past this line.
	    	if(!isLibLoaded) WaitForP2PLibReady(3000, 0);      // Lib Automatic loading
	    	// Records both library version strings into sessionInfo, which works only once the
	    	// library is loaded.
	    	recordLibVersions();                 				// Set version Information
	    	// setIoTimeouts caps each value, so 15,000 ms becomes LAN 3000 ms, P2P 6000 ms,
	    	// network detect 8000 ms and a session-alive time of 12 seconds.
	    	setIoTimeouts(15 * 1000);    						// Set io timeout
	    	// The account argument is not passed on: connect receives an empty string, so
	    	// OpenChannel later falls back to "admin" unless Reset sets a name.
	    	connect(targetUID, targetIndex, "", password, commandTimeout);
	    	Tools.Log.Print(2, "P2PTunnel try create : " + logTag);
        }
        catch (Exception e)
        {
        	// An exception here leaves the object with whatever fields connect had set before it
        	// failed.
        	Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }
    
    /** 모든 P2P 유틸리티 사용 종료하고, 메모리에서 해제하기 위한 함수 */
    public static void DeInit()
    {
    	// Does nothing unless the library was loaded by WaitForP2PLibReady.
    	try
    	{
	    	// 모든 세션 및 P2P 사용 종료
    		if(isLibLoaded)
    		{
    			// IOTC_Connect_Stop is issued three times before the AV layer and then the IOTC
    			// layer are deinitialised, in that order.
    			IOTCAPIs.IOTC_Connect_Stop();
    			IOTCAPIs.IOTC_Connect_Stop();
    			IOTCAPIs.IOTC_Connect_Stop();
		    	// 비디오 관련
		    	AVAPIs.avDeInitialize();
		    	// P2P 사용 종료
		    	IOTCAPIs.IOTC_DeInitialize();
		    	// Clearing the flag lets the next WaitForP2PLibReady or constructor load and
		    	// initialise the library again.
		    	isLibLoaded = false;
		    	Tools.Log.Print(2, "---------------- Exit P2P-Lib ----------------");
    		}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    }

    /** LAN 환경 검색 api
     * @param timeOut_M 검색 대기 시간(밀리초)
     * @return IP, Port, UID가 검색된 JSONArray를 리턴한다. 실패인 경우는 null을 리턴한다. */
    public static JSONArray SearchByLan(int timeOut_M)
    {
    	try
    	{
	    	// Out-parameter that receives the number of devices found.
	    	int[] devSize = {0};
	    	// The third argument is a fifth of the wait, so a 2000 ms search passes 400.
	    	st_LanSearchInfo2[] devs = IOTCAPIs.IOTC_Lan_Search2_Ex(
	    			devSize, timeOut_M, timeOut_M / 5);
	    	// A null array or a count of 0 skips straight to the failure log and returns null.
	    	if(devs != null && devSize[0] > 0)
	    	{
	    		JSONArray result = new JSONArray();
				for(int i = 0; i < devSize[0]; i++)
				{
					// Null entries are skipped rather than ending the scan.
					if(devs[i] == null) continue;
					JSONObject item = new JSONObject();
					// Name, UID and IP come from fixed byte arrays decoded as UTF-8, and the port
					// is stored as given.
					item.put("name", new String(devs[i].DeviceName, "UTF-8"));
					item.put("uid", new String(devs[i].UID, "UTF-8"));
					item.put("ipaddr", new String(devs[i].IP, "UTF-8"));
					item.put("port", devs[i].port);
					result.put(item);
				}
				// A result with no usable entries is treated the same as finding nothing and
				// returns null.
				if(result.length() > 0)
				{
					Tools.Log.Print(2, Tools.GetFunctionName(new Object().getClass()) + " success");
					return result;
				}
	    	}
    	}
    	catch (Exception e)
    	{
	    	Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
		Tools.Log.Print(4, Tools.GetFunctionName(new Object().getClass()) + " fail");
    	return null;
    }
    
    /** 연결 중인 작업을 강제로 중지하는 함수. */
    public static void StopAllConnection()
    {
    	try
    	{
    		// Stops any connect in progress in the library, for every tunnel, not just one
    		// instance.
    		IOTCAPIs.IOTC_Connect_Stop();
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    }
    
    /**
     * P2P 라이브러리 로딩을 강제한다.
     * @param maxClient 초기화 함수에 전달되는 값
     */
    public static void WaitForP2PLibReady(int maxClient)
    {
    	// Uses the default library release, 0.
    	WaitForP2PLibReady(maxClient, 0);
    }
    
    /**
     * P2P 라이브러리 로딩을 강제한다.
     * @param maxClient 초기화 함수에 전달되는 값
     * @param libRelease 라이브러리 릴리스 선택. 0은 default
     * @see com.torsavio.cloud.P2PTunnel#DeInit()
     */
    public static void WaitForP2PLibReady(int maxClient, int libRelease)
    {   	
    	try
    	{
	        // Only the first call loads; later calls return without touching the library.
	        if(!isLibLoaded)
	        {
	        	// At API 16 or lower a warning is logged, but libRelease still decides which
	        	// libraries load.
	        	int apiver = Build.VERSION.SDK_INT;
	        	Tools.Log.Print(2, "Start with Andoird OS : " + apiver);
		    	Tools.Log.Print(2, "---------------- IOTCAPIs Loading ----------------");
		    	if(apiver <= 16)
		    	{
		    		Tools.Log.Print(3, "OS Version is " + apiver + " , force changing to old lib ...");
		    	}
		    	Tools.Log.Print(2, "Load Lib Version : " + (libRelease != 0 ? libRelease : "default"));
		    	// IOTCAPIs and AVAPIs are loaded with the same release value before
		    	// initialisation.
		    	IOTCAPIs.LoadLibs(libRelease);
				AVAPIs.LoadLibs(libRelease);
		    	// initLib runs DeInit first, but isLibLoaded is still false here, so that DeInit
		    	// returns without stopping anything.
		    	initLib(maxClient);                           // 라이브러리 파라미터를 조정한다.
		    	// Set only after loading and initialisation return; an exception in LoadLibs
		    	// leaves it false so the next call tries again.
		    	isLibLoaded = true;
		    	// Kept for the buffer clear methods: ClearAudioBuffer and ClearVideoBuffer skip
		    	// their local-buffer calls when this is 1.
		    	bufferMode = libRelease;
		    	Tools.Log.Print(2, "---------------- IOTCAPIs Init OK ----------------");
	        }
    	}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
    }
    
    /** 라이브러리 버전을 기록 */
    private void recordLibVersions()
    {
    	try
    	{
    		// Locks on the tunnel while writing sessionInfo.
    		synchronized(this)
    		{
	    		// Without a loaded library the version fields are simply left out of sessionInfo.
	    		if(isLibLoaded)
	    		{
	    			String VersionIOTCAPIs = IOTCAPIs.GetVersion();
	    			String VersionAVAPIs = AVAPIs.GetVersion();
	    			// Stored in sessionInfo, so GetInformation returns them with the session
	    			// details.
	    			sessionInfo.put("VersionIOTCAPIs", VersionIOTCAPIs);
	    			sessionInfo.put("VersionAVAPIs", VersionAVAPIs);
	    			Tools.Log.Print(2, "IOTCAPIs Version : " + VersionIOTCAPIs);
	    			Tools.Log.Print(2, "AVAPIs Version : " + VersionAVAPIs);
	    		}
    		}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    }
    
    /**
     * P2P 사용 초기화 함수
     * @param maxClient 사용되지 않는 값. 최대 채널 수는 16으로 고정된다.
     */
    private static void initLib(int maxClient)
    {
    	try
    	{
	        // Tears down any earlier initialisation; it only acts if isLibLoaded is already true.
	        DeInit();
	        Tools.Log.Print(2, "---------------- IOTCAPIs:IOTC_Initialize2 ----------------");
	        // Initialises the IOTC layer with 0 as its argument.
	        IOTCAPIs.IOTC_Initialize2(0);
	        // The AV layer is initialised for 16 channels whatever maxClient is.
	        AVAPIs.avInitialize(16);
	        // 512 * 1024 = 524,288; SetBufferSize can later replace this value.
	        AVAPIs.avClientSetMaxBufSize(512 * 1024);
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    }
    
    /**
     * 연결 상태를 설정한다.
     * @param channelIndex 연결상태를 설정할 채널 번호. 0보다 작은 경우는 모든 채널에 대해 동일하게 설정한다.
     * @param connectionState 설정할 연결 상태 값
     */
    private void setConnectStatus(int channelIndex, int connectionState)
    {
    	try
    	{
	    	// Walks every slot; the branch below decides which slots change.
	    	for(int i = 0; i < channelStates.length; i++)
	    	{
	    		// A negative channelIndex applies the new state to every slot; otherwise only the
	    		// matching slot changes.
	    		if(channelIndex < 0 || channelIndex == i)
	    		{
		    		// A slot holding WrongPassword or MaxSession ends the whole call with return,
		    		// so later slots are not updated either: with slot 0 at WrongPassword, a call
		    		// for all slots changes nothing.
		    		if(channelStates[i] == ConnectStatus.WrongPassword)
		    		{	// -4 상태는 유지한다.
		    			return;
		    		}
		    		else if(channelStates[i] == ConnectStatus.MaxSession)
		    		{	// -8 상태는 유지한다.
		    			return;
		    		}
		    		else if((channelStates[i] == ConnectStatus.WrongPassword && connectionState == ConnectStatus.Disconnect)
		    			|| (channelStates[i] == ConnectStatus.SessionFail && connectionState == ConnectStatus.Disconnect)
		    			|| (channelStates[i] == ConnectStatus.Offline && connectionState == ConnectStatus.Disconnect))
		    		{	// -6, -5 상태에서는 0으로 바꾸지 않는다.
		    			continue;
		    		}
		    		// 각각 저장한다.
		    		channelStates[i] = connectionState;
	    		}
	    		// For one slot the method logs and returns after that slot; for all slots it runs
	    		// to the end without logging.
	    		if(channelIndex == i)
	    		{
	    			Tools.Log.Print(0, logTag + " SetConnectStatus : ch" + i + " -> " + channelStates[i]);
	    			return;
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
    	}
    }
    
    /**
     * 오류 발생 시 콜백 호출 제공 함수. 세션이 끊긴 오류이면 세션을 해제한다.
     * @param npStreamIndex 스트림 index
     * @param nIOCtrlType 스트림 플래그 (0x80 비트가 있으면 음성)
     * @param nErrCode 오류 코드
     * @param msg 오류 메시지
     */
    private void dispatchError(int npStreamIndex, int nIOCtrlType, int nErrCode, String msg)
    {
    	// Bit 0x80 of the type chooses the audio callback; a type without it goes to the video
    	// callback, so 128 from AudioThread reaches audio and 0 from VideoThread reaches video.
    	int nFlag = nIOCtrlType & 0x80;
    	try
    	{
			// For these two codes the whole session is released without waiting and neither
			// callback hears of the error.
			if(nErrCode == -20016 || nErrCode == -20015)
			{
				// Forced release, so it does not wait for a connect in progress to finish.
				this.releaseSession(true);
				return;
			}
	    	// 수신 채널 구분
			if(nFlag == 0 && videoCallback != null) videoCallback.OnError(npStreamIndex, nErrCode, msg);
			if(nFlag == 0x80 && audioDataCallback != null) audioDataCallback.OnError(npStreamIndex, nErrCode, msg);
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
    	}
    }
    
    /**
     * 수신 프레임 콜백 호출 제공 함수
     * @param npStreamIndex 스트림 index
     * @param nStreamID 스트림 플래그 (0x80 비트가 있으면 음성)
     * @param sData 수신 data
     * @param nDataSize data 크기
     * @param timeStamp 시각
     */
    private void dispatchRawData(int npStreamIndex, int nStreamID, Object sData, int nDataSize, long timeStamp)
    {
    	int nFlag = nStreamID & 0x80;
    	// Frames of size 0 or less are dropped. VideoThread sends video with types 0 and 2, which
    	// reach the video callback, and its extra data with 128, which has bit 0x80 set and
    	// therefore reaches the audio callback.
    	try
    	{
	    	// 수신 채널 구분
			if(nFlag == 0 && videoCallback != null && nDataSize > 0)
			{
				videoCallback.OnRawData(npStreamIndex, nStreamID, sData, nDataSize, timeStamp);
			}
			if(nFlag == 0x80 && audioDataCallback != null && nDataSize > 0)
			{
				audioDataCallback.OnRawData(npStreamIndex, nStreamID, sData, nDataSize, timeStamp);
			}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
    	}
    }

    // 연결 설정
    private void connect(String targetUID, int targetIndex, String account, String password, int commandTimeout)
    {
    	try
    	{
    		// StrictMode is set to permit everything on the calling thread, so the blocking
    		// network calls that follow are not flagged when this runs on the main thread.
    		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	    	// Low-bandwidth and parallel connecting are switched on, and LAN checking and
	    	// round-robin P2P requests are left off.
	    	st_ConnectOption conopt = new st_ConnectOption();
	        conopt.IsLowConnectionBandwidth = 1;
	        conopt.IsNotToCheckLanIpforP2P = 0;
	        conopt.IsP2PRequestRoundRobin = 0;
	        conopt.IsParallel = 1;
	        // The option call takes no session argument, so it is set on the library before any
	        // session of this tunnel exists.
	        IOTCAPIs.IOTC_Set_Connection_Option(conopt);
	        
            // 접속 설정 기록하기
            logTag = targetUID;
            this.account = account;
            this.password = password;
            this.commandTimeout = commandTimeout;
            // Save Information   
            sessionInfo.put("uid", logTag);
            sessionInfo.put("account", this.account);
            sessionInfo.put("password", this.password);
            // -1 until connectSession asks the device for its stream count.
            streamCount = -1;
            // 채널 수 설정
            channelCount = targetIndex + 1;
            currentChannel   = targetIndex;
            // A new array replaces the old one; SendCommandAndWaitResp locks on whichever array
            // the field holds when it is called, so callers before and after a connect lock
            // different objects.
            channelIds2 = new int[channelCount]; 
            channelStates = new int[channelCount];
            // Every slot starts closed at -1.
            for(int i = 0; i < channelIds2.length; i++) channelIds2[i] = -1;
            // The new channelStates array holds zeros, none of them a kept state, so Initial (-1)
            // lands in every slot.
            setConnectStatus(-1, ConnectStatus.Initial);
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    }
    
    /**
     * 현재 UID에 생성된 모든 스트림을 해제한다.
     * @param isForcingStop true이면 연결 진행이 끝나기를 기다리지 않는다.
     * @return 처리 결과를 리턴한다. 예외 사항이 발생하지 않았다면 true를 리턴한다.
     */
    private boolean releaseSession(boolean isForcingStop)
    {
    	// avIndex goes to -100 first, which makes the dial loop in connectSession stop at its next
    	// check if one is running.
    	try
    	{
    		// Stop Main Video
        	if(avIndex >= 0) avIndex = -100;
			// Without forcing, waits up to 100 passes of 1 ms, about 100 ms, for connecting to
			// clear; with forcing, the loop breaks at once.
			for(int i = 0; i < 100; i++)
			{	// connecting 값이 False가 될 때까지 대기한다.
				if(!isForcingStop && connecting) Thread.sleep(1);
				else break;
			}
			// connecting is cleared even if the wait ran out, so IsCreating reads false from here
			// on.
			connecting = false;
            // Channel and session teardown runs only for a real session id; a release during the
            // dial loop, when sessionId is -1000, goes straight to the finally block.
            if(sessionId >= 0) 
            {    
        		Tools.Log.Print(3, logTag + " try to release session : " + sessionId);
	        	// Stop Other Channels
	        	for(int i = 0; i < this.channelIds2.length; i++)
	        	{
	        		try
	        		{
		        		// CloseChannel stops any streaming and marks the slot -100; the next line
		        		// then sets it to -1.
		        		this.CloseChannel(i);
	                    channelIds2[i] = -1;
	                    // A 50 ms pause follows each slot, so two slots add about 100 ms.
	                    Thread.sleep(50);
	        		} catch (Exception e) {}
		        }
        		Tools.Log.Print(2, logTag + " release all streams : " + sessionId);
        		// Disconnect goes to every slot, though setConnectStatus keeps WrongPassword,
        		// MaxSession, Offline and SessionFail where they are stored.
        		setConnectStatus(-1, ConnectStatus.Disconnect);
    		    // Stop KeepAlive Thread
    		    if(keepAliveThread != null) {
    		    	// The keep-alive loop checks this field each pass, so clearing it after a join
    		    	// of up to 100 ms ends that loop.
    		    	keepAliveThread.join(100);
    		    	keepAliveThread = null;
    		    }
        		Tools.Log.Print(2, logTag + " try to stop session : " + sessionId);
        		// 모든 channel을 중지하고 Session도 종료한다.
				if(sessionId >= 0)
				{
					// The session is closed, stopped by id and then the global connect stop runs,
					// in that order.
					IOTCAPIs.IOTC_Session_Close(sessionId);
				}
				if(sessionId >= 0)
				{
					IOTCAPIs.IOTC_Connect_Stop_BySID(sessionId);
				}
				if(sessionId >= 0)
				{
					IOTCAPIs.IOTC_Connect_Stop();
				}
        		Tools.Log.Print(2, logTag + " stop session OK : " + sessionId);
            }
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    		// An exception returns false, but the finally block still resets the fields below.
    		return false;
    	}
    	finally
    	{
    		// Whatever happened, sessionId and avIndex end at -100 and streamCount at -1, so every
    		// sessionId >= 0 check fails until the next connectSession.
    		connecting = false;
    		streamCount = -1;
    		sessionId = -100;
        	avIndex = -100;
    	}
        return true;
    }
    
    /**
     * 음성을 전송한다.
     * @param frameBuffer 음성 데이터를 보낸다.
     * @param nLength 버퍼의 byte 수를 지정한다.
     * @return 전송에 성공하면 true를 리턴한다.
     */
    private boolean sendAudioData(byte[] frameBuffer, int nLength)
    {
    	try
    	{
			// Nothing is sent while no talk service channel exists.
			if(audioChannelId >= 0)
	    	{	// 채널 번호, 전송 데이터, 프레임 byte 길이, 부가 정보, 부가 정보 byte 길이
    			// The same audioInfoBuffer, frameInfoSize bytes long, goes with every frame.
    			int nResult = AVAPIs.avSendAudioData(audioChannelId, frameBuffer, nLength, audioInfoBuffer, frameInfoSize);
				if(nResult < 0)
				{	// 실패이면 실패 카운트 증가
					// A failed send only counts; the method then returns false.
					audioFailCount++;
				}
				else
				{	// 성공이면 송신 카운트 증가 후 처리한다.
					// Counts show in GetAudioPKCount and GetFailAudioPKCount until
					// ResetAudioPKCount zeroes them.
					audioPkCount++;
					return true;
				}
	    	}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    	return false;
    }
    
    /**
     * 접속 정보를 반환한다.
     * @return 접속 정보. 얻지 못하면 null을 리턴한다.
     */
    private JSONObject getSessionInfo()
    {
    	try
    	{	// Session Init
	        // Requires channel 0 to be open; otherwise null is returned without checking the
	        // session.
	        if(this.channelIds2[0] >= 0)
	        {
				St_SInfo stSInfo = new St_SInfo();
				int nResult = -1;
				// Up to three checks back to back with no pause; a mode byte of 0xFF counts as not
				// ready and tries again.
				for(int i = 0; i < 3; i++)
				{	// 최대 3번 확인한다.
					nResult = IOTCAPIs.IOTC_Session_Check(sessionId, stSInfo);
					if(nResult >=0 && stSInfo.Mode!=(byte)0xFF) break;
				}
				if(nResult >=0 && stSInfo.Mode!=(byte)0xFF)
				{
					String strNetworkMode = "Unknown";
					// Mode 0, 1 and 2 map to names; any other mode keeps "Unknown".
					switch(stSInfo.Mode) {
						case 0: strNetworkMode = "P2P"; break;
						case 1: strNetworkMode = "Relay"; break;
						case 2: strNetworkMode = "LAN"; break;
						default: break;
			    	}
					// Results are written into the shared sessionInfo object, which is also what
					// is returned, so callers get the live object rather than a copy.
					sessionInfo.put("CorD", stSInfo.CorD);
					sessionInfo.put("GID", stSInfo.GID);
					sessionInfo.put("Mode", stSInfo.Mode);
					sessionInfo.put("NetMode", strNetworkMode);
					sessionInfo.put("NatType", stSInfo.NatType);
					sessionInfo.put("RemoteIP", stSInfo.RemoteIP);
					return sessionInfo;
				}
				else
				{	// 실패했다면 바로 보고한다.
					// After three failed checks only a log entry is made and null is returned;
					// IsAlive treats that as a dead control channel.
					Tools.Log.Print(3, logTag + " ------------> Get Session Info FAIL : " + Tools.GetIOTCAPIErrorDescription(nResult));
				}
	        }
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
    	}
    	return null;
    }
    
    /**
     * 타임아웃 간격을 설정한다.
     * @param interval 접속 요청 후 대기할 타임아웃 시간을 설정한다.
     * @return 처리 결과를 리턴한다. 예외 사항이 발생하지 않았다면 true를 리턴한다.
     */
    private boolean setIoTimeouts(int interval) {
    	try
    	{
    		// Each timeout is capped; for example 2000 ms stays 2000 for LAN, P2P and detect,
    		// giving a session-alive time of 2 seconds.
    		IOTCAPIs.IOTC_Setup_LANConnection_Timeout(interval <= 3000 ? interval : 3000);
    		IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(interval <= 6000 ? interval : 6000);
    		IOTCAPIs.IOTC_Setup_DetectNetwork_Timeout(interval <= 8000 ? interval : 8000);
    		// The session-alive value is in seconds: interval / 1000 capped at 12, so 15,000 ms
    		// gives 12 and 5500 ms gives 5.
    		IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(interval / 1000 <= 12 ? (interval / 1000) : 12);
    		return true;
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
		Tools.Log.Print(4, Tools.GetFunctionName(new Object().getClass()) + " fail");
    	return false;
    }
    
    /**
     * 명령 응답 대기 목록에서 삭제한다.
     * @param channelIndex 채널 번호
     * @param targetCommand 커맨드 번호
     * @return 처리 결과를 리턴한다. 성공이면 true를 리턴한다.
     */
    private boolean removePendingCommand(int channelIndex, int targetCommand) {
    	try
    	{	// 명령어 순서 검색하기
    		// Locks the list so concurrent removals do not skip or double-remove entries.
    		synchronized(pendingCommandIds)
    		{
				for(int i = 0; i < pendingCommandIds.size(); i++)
				{
					// channelIndex is not consulted; the first entry equal to targetCommand is
					// removed, so a command queued twice needs two calls.
					if(pendingCommandIds.get(i).equals(targetCommand)) 
					{
						pendingCommandIds.remove(i);
						return true;
					}
				}
    		}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    	return false;
    }
    
    /**
     * 음성 정보를 담아서 전송한다.
     * @param frameBuffer 음성 데이터를 보낸다.
     * @param nLength 버퍼의 byte 수를 지정한다.
     * @return 전송에 성공하면 true를 리턴한다.
     */
    private boolean sendAudioBuffer(byte[] frameBuffer, int nLength) {
    	// Same send as sendAudioData, but a failure is logged and neither counter changes.
    	boolean nResult = false;
    	try
    	{
			if(audioChannelId >= 0)
	    	{	// 채널 번호, 전송 데이터, 프레임 byte 길이, 부가 정보, 부가 정보 byte 길이
    			// The same audioInfoBuffer accompanies each frame, as in sendAudioData.
    			int nRet = AVAPIs.avSendAudioData(audioChannelId, frameBuffer, nLength, audioInfoBuffer, frameInfoSize);
				if(nRet >= 0) nResult = true;
	    		else Tools.Log.Print(2, "SendAudioBuffer_NEW fail : " + nRet);
	    	}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    	return nResult;
    }
    
    /**
     * 새 세션 번호를 발급받는다.
     * @param oldSessionId 기존 세션 번호. 0 이상이면 닫고 새로 만든다.
     * @return 새로 발급된 session id 값, 값이 0보다 작으면 새로 발급을 실패하였다.
     */
	private int newSessionId(int oldSessionId)
	{	
		int newId = -1;
		try
		{
			// The old session is closed before a new id is requested.
			if(oldSessionId >= 0) IOTCAPIs.IOTC_Session_Close(oldSessionId);
			// Up to 10 requests. The loop also ends once any non-negative id arrives, because its
			// condition needs newId < 0, so an id equal to the old one is still returned.
			for(int j = 0; newId < 0 && j < 10; j++)
			{	// 새 session을 발행할 때까지 최대 10회까지만 요청한다.
				newId = IOTCAPIs.IOTC_Get_SessionID();
				if(newId >= 0 && newId != oldSessionId) break;
			}
			Tools.Log.Print(0, logTag + " new session : " + newId);
			// A negative result means all 10 requests failed; connectSession's dial loop then does
			// not run.
			return newId;
		}
		catch (Exception e)
		{
        	Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return newId;
	}
	
	/**
	 * 업그레이드 펌웨어가 이용 가능한지 체크한다.
     * 응답 결과는 rxFwUpdateResults[streamIndex]에 기록된다.
	 * @param streamIndex 결과를 기록할 위치
	 * @param timeout 응답 대기 시간
     */
    private void resetRxFwUpdate(int streamIndex, int timeout)
    {
    	try
    	{
	    	Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
	    	// The request body is built with 0.
	    	byte[] bytes = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateReq.parseContent(0); // 전체
	    	// 전송 작업
	    	bytes = SendCommandAndWaitResp(0, 1127, bytes, timeout); 
	       	if(bytes != null)
	    	{	// 결과 코드 받기
	    		// The constructor is run for its side effect on the class: result is read through
	    		// the class name on the next line, not from this new object.
	    		new P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp(bytes);
	    		// The index must be 0..3; a larger one throws, is caught below and leaves every
	    		// slot as it was.
	    		rxFwUpdateResults[streamIndex] = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp.result;
	    		Tools.Log.Print(2, "ResetRXFW_Update result -> UID : " + logTag 
	    				+ "; _RXFW_hasUpdate[" + streamIndex + "] = " + rxFwUpdateResults[streamIndex]);
	    	}
	    	else
	    	{	// 요청 실패는 원래값을 보존한다.
	    		// A failed request keeps the value already stored for that slot.
	    		Tools.Log.Print(4, logTag + Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");
	    	}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
    	}
    }
    
    /**
     * 주기적으로 KeepAlive 명령을 보내 연결을 유지한다.
     * 30초 동안 응답이 없으면 세션을 해제한다.
     */
    private Runnable keepAliveTask = new Runnable()
    {
    	// Wakes every 500 ms. A keep-alive goes out once 8000 ms have passed since the last
    	// attempt, and the session is released when 30 seconds pass without a successful one.
    	@Override
		public void run()
    	{
    		Tools.Log.Print(2, logTag + " KeepAliveThread On");
    		try
    		{
    			// Both times start at launch, so the first keep-alive goes out about 8 seconds
    			// after the thread starts.
    			long lastIoTime = System.currentTimeMillis();	// 정상 수신 시간용 변수
    			long lastKeepalive = System.currentTimeMillis();
		    	// The loop ends when the session is released or keepAliveThread is cleared,
		    	// whichever comes first.
		    	while(sessionId >= 0 && keepAliveThread != null)
		    	{
		    		try
		    		{
			    		// An interrupt from EnableKeepAlive(false) makes the sleep throw, and the
			    		// thread returns at once.
			    		if(keepAliveThread != null) Thread.sleep(500);
		    		}
		    		catch (Exception e)
		    		{
		    			return;
		    		}

					long now = System.currentTimeMillis();
			        // SendKeepAliveCMD returns true whenever sessionId is 0 or more, whatever the
			        // send result, so lastIoTime moves forward on every attempt while a session
			        // exists.
			        if(now - lastKeepalive >= 8000
		        		&& SendKeepAliveCMD())
			        {	// connection to live
			    		lastIoTime = now;
			    		lastKeepalive = lastIoTime;	// got keepalive
			        }
			        else if(now - lastKeepalive >= 8000)
			        {	// keepalive failed, so only update the last keepalive attempt time
			    		// A failed attempt still restarts the 8-second timer, so the next try
			    		// waits another 8 seconds.
			    		lastKeepalive = now;
			        }
				    // Example: if attempts at 8, 16 and 24 seconds all fail, lastIoTime stays at
				    // the start and the release fires on the first pass at or after 30 seconds.
				    if(now - lastIoTime >= 30 * 1000)
				    {	// nothing received over 30 seconds so auto-stop
                        // releaseSession sets sessionId to -100, so the continue leads straight
                        // out of the loop.
                        releaseSession(true);
				    	continue;
				    }
		    	}
    		}
    		catch (Exception e)
    		{
	    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		}
    		Tools.Log.Print(3, logTag + " KeepAliveThread Off");
    	}
    };

    /**
     * 建立会话
     * @return 是否成功
     */
    private boolean connectSession() {

        // This local shadows the field with a trailing space added for log lines; the field itself
        // is still used for dialling.
        final String    logTag  =   this.logTag +   " ";

        try {

               // The checks, channel cleanup and new session id happen under the tunnel lock, so
               // only one caller at a time can go from idle to connecting.
               synchronized(this) {
                    // A second caller during a connect gets false at once, which also makes each
                    // of Start's three attempts return immediately.
                    if (IsCreating()) {
                        return false;
                    }

                    // A live session returns true without redialling.
                    if (IsAlive()) {
                        return true;
                    }

                    // Set inside the lock, so a caller arriving after this sees IsCreating true.
                    this.connecting  =  true;
                    // Any slot still holding an id is exited on the old session before the slots
                    // are cleared below.
                    for (int i = 0; i < channelIds2.length; i++) {

                        if (sessionId < 0 || channelIds2[i] < 0)
                            continue;
                        // avClientExit is passed the slot index as the channel number.
                        AVAPIs.avClientExit(sessionId, i);
                        Tools.Log.Print(2, logTag + "try to close prev channel : " + i);
                    }

                    // Every slot is reset to -1 before dialling, so OpenChannel treats them all as
                    // closed.
                    for (int i = 0; i < channelIds2.length; i++) {
                        channelIds2[i] = -1;
                    }


                    // Stops any other connect in the library before dialling.
                    IOTCAPIs.IOTC_Connect_Stop();
                    Tools.Log.Print(2, logTag + "start to connect session");

                    // avIndex takes the new IOTC session number; its previous value is passed as
                    // the id to close.
                    avIndex   =   newSessionId(avIndex);
                    sessionId       =   avIndex < 0 ? avIndex : -1000;
                    // -1000 marks dialling; it is below 0, so the loop below runs while avIndex is
                    // 0 or more.
                    sessionId       =   -1000;
                }

                long        startTime   =   System.currentTimeMillis();
                // Each pass dials once. The loop ends on success, on a listed code, or when
                // avIndex goes negative through releaseSession, Stop or a failed newSessionId.
                while (avIndex >= 0 && sessionId < 0) {

                    // Every slot reads Connecting while dialling, apart from the states
                    // setConnectStatus keeps.
                    setConnectStatus(-1, ConnectStatus.Connecting);

                    // forceRelay sets the P2P and LAN timeouts to 0 before each dial.
                    if (forceRelay) {
                        IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(0);
                        IOTCAPIs.IOTC_Setup_LANConnection_Timeout(0);
                    }

                    // Dials the UID stored in the field, using avIndex as the session number.
                    if (avIndex >= 0)
                        sessionId = IOTCAPIs.IOTC_Connect_ByUID_Parallel(this.logTag, avIndex);

                    if (sessionId < 0) {
                        Tools.Log.Print(2, logTag + "session connecting FAIL : " + Tools.GetIOTCAPIErrorDescription(sessionId));
                    } else {
                        // On success continue returns to the loop condition, which now fails, so
                        // the loop ends with sessionId holding the session.
                        continue;
                    }

                    // For -14 a fresh session number replaces avIndex before the next dial; a
                    // negative one from newSessionId ends the loop.
                    if (sessionId == -14) {
                        avIndex   =   newSessionId(avIndex);
                    }

                    // These codes stop retrying. Any other failure dials again at once with no
                    // pause, until avIndex becomes negative.
                    if (sessionId == -90
                            || sessionId == -41
                            || sessionId == -19
                            || sessionId == -24
                            || sessionId == -6
                            || sessionId == -22
                            || sessionId == -91
                            || sessionId == -61
                            || sessionId == -64
                            || sessionId == -59
                            || sessionId == -58
                            || sessionId == -57
                            || sessionId == -52
                            || sessionId == -48
                            || sessionId == -45
                            || sessionId == -10
                            || sessionId == -13
                            || sessionId == -1
                            ) {
                        break;
                    }
                }

                // avIndex is released from dialling duty whatever the outcome.
                avIndex       =   -1;

                if (sessionId >= 0) {

                    // Stored so GetInformation shows the session id.
                    sessionInfo.put("SessionID",  sessionId);

                    Tools.Log.Print(2, logTag + "session builded : " + sessionId);
                    Tools.Log.Print(2, logTag + "-------- session init success --------");

                    // 频道打开结果，失败时记录失败频道的错误码
                    int     openResult  =   sessionId;

                    // openResult starts as the non-negative sessionId. It is replaced by the
                    // failing channel's entry in channelIds2, so a failure carries that channel's
                    // value into the switch below.
                    if (OpenChannel(0) == false) {
                        openResult = channelIds2[0];
                    } else {    // 主频道打开成功

                        // The firmware-update check runs only while audioChannelOpen is set, and
                        // passes sessionId as the slot index of rxFwUpdateResults.
                        if (audioChannelOpen)
                            resetRxFwUpdate(sessionId, 2000);

                        // 查询码流数量
                        streamCount = GetStreamCount(2000);


                        // 通道数不超过2时只开一个码流
                        if (channelCount <=2)
                            streamCount = 1;

                        // A failed or zero count becomes 1, so at least the main stream counts and
                        // the success test below can pass.
                        if (streamCount <=0) {
                            streamCount = 1;
                        }

                        // Extra channels start at index 1 and stop before the last entry of
                        // channelIds2. With the two-entry array the bound is i < 1, so the body
                        // never runs and only channel 0 is opened.
                        for (int i = 1; i < channelIds2.length - 1 && i < streamCount; i++) {
                            if (OpenChannel(i)) {
                                continue;
                            }

                            // The failing slot's value becomes the result, and the loop stops
                            // opening further slots.
                            openResult = channelIds2[i];
                            break;
                        }


                        // 全部频道打开成功才算成功
                        if (openResult >= 0 && streamCount > 0) {
                            // The keep-alive thread starts only when autoReconnect is set and no
                            // such thread exists.
                            if (autoReconnect)
                                EnableKeepAlive(true);
                            // connecting is cleared before getSessionInfo and the logging, so
                            // IsAlive no longer skips its check.
                            connecting  =  false;
                            // IsAlive needs lastActivityTime above 0 before it does its periodic
                            // session check, so this enables that check.
                            lastActivityTime    =   System.currentTimeMillis();

                            // Fills NetMode in sessionInfo, which GetConnectionMode reads on the
                            // next lines.
                            getSessionInfo();

                            Tools.Log.Print(2, logTag + "Session init OK , channels count : " + streamCount);
                            Tools.Log.Print(2, logTag + "Session Mode : " + GetConnectionMode());
                            Tools.Log.Print(2, logTag + "-------- session start success --------");
                            return true;
                        }
                    }

                    // A failed open releases the session; the next line then writes the open
                    // result over the -100 that releaseSession left, so the switch picks a status
                    // from it.
                    releaseSession(true);
                    sessionId = openResult;
                }

                // Maps the final code to a ConnectStatus for all slots, unlisted codes giving
                // Disconnect. A WrongPassword or MaxSession already stored by OpenChannel is not
                // replaced.
                switch (sessionId) {
                    case -90 :
                        setConnectStatus(-1, ConnectStatus.Offline);
                        break;
                    case -48 :
                        setConnectStatus(-1, ConnectStatus.MaxSession);
                        break;
                    case -24 :
                        setConnectStatus(-1, ConnectStatus.Offline);
                        break;
                    case -22 :
                    case -14 :
                        setConnectStatus(-1, ConnectStatus.SessionFail);
                        break;
                    case -12 :
                        setConnectStatus(-1, ConnectStatus.Offline);
                        break;
                    case -10 :
                        setConnectStatus(-1, ConnectStatus.Unlicense);
                        break;
                    case -6 :
                        // For -6 the library socket is reinitialised before the status is set.
                        IOTCAPIs.IOTC_ReInitSocket(0);
                        setConnectStatus(-1, ConnectStatus.SessionFail);
                        break;
                    case -1 :
                        setConnectStatus(-1, ConnectStatus.SessionFail);
                        break;
                    case -19 :
                        setConnectStatus(-1, ConnectStatus.Offline);
                        break;
                    case -18 :
                        setConnectStatus(-1, ConnectStatus.SessionFail);
                        break;
                    default:
                        setConnectStatus(-1, ConnectStatus.Disconnect);
                        break;
                }

                // Failure is logged with the library's description of the final code.
                Tools.Log.Print(4, logTag + "--------> session init FAIL : " + Tools.GetIOTCAPIErrorDescription(sessionId));

        } catch (Exception e) {
            // Cleared on the exception path too, so IsCreating does not stay true after a failure.
            connecting  =  false;
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        connecting  =  false;
        return false;
    }



    /**
     * 启动对讲录音线程，录到的数据通过音频频道发送
     */
    private  boolean  startTalkingLoop() {
        // The return value is false on every path, including when a thread starts.
        try {
            // A talk thread starts only when the audio channel is open and no thread is already
            // running. talkThread is reset to null when the loop ends, so talking can be
            // started again.
            if (audioChannelId >= 0 && talkThread ==null ) {

                // A SafeThread runs Processor on its own thread; the name comes from the enclosing
                // method.
                talkThread   =  new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {

                    @Override
                    public void Processor() {

                        final String    logTag  =  "DoTalking ";

                        // synchronized(this) here locks the thread object, not the tunnel.
                        synchronized (this) {
                            // 512 bytes of 8-bit mono sound per read.
                            byte[]  buf = new byte[512];

                            // The sample rate is DEFAULT_SAMPLE_RATE, 16000 Hz. With 8-bit
                            // mono audio, each 512-byte read holds 32 ms of sound.
                            // VOICE_COMMUNICATION is chosen from API 16 and MIC below that.
                            AudioRecord recordInstance = new AudioRecord(Build.VERSION.SDK_INT >= 16 ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC, DEFAULT_SAMPLE_RATE,
                                    AudioFormat.CHANNEL_IN_MONO,	AudioFormat.ENCODING_PCM_8BIT, buf.length);

                            try {

                                // Recording starts only after the recorder is built; if the build
                                // failed, this throws and the finally block releases it.
                                recordInstance.startRecording();
                                // Recording runs until audioChannelId goes negative, which the
                                // talk setters do when talking stops.
                                while (audioChannelId >= 0) {

                                    // Blocks until the buffer fills or the recorder stops.
                                    int readSize    =   recordInstance.read(buf, 0, buf.length);

                                    if (readSize > 0) {
                                        // A copy of the full buffer is sent, so each frame is 512
                                        // bytes long.
                                        byte[]  frame   =   buf.clone();
                                        // sendAudioData updates the success and failure counters
                                        // for every frame.
                                        sendAudioData(frame, frame.length);
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            } finally {
                                // A recorder that failed to initialise can only be released.
                                if (recordInstance.getState() == AudioRecord.STATE_INITIALIZED) recordInstance.stop();
                                // Released on every path, so the microphone is freed even after an
                                // exception.
                                recordInstance.release();
                            }

                            // Cleared so the next SetTalking call can start a new loop.
                            talkThread   =   null;
                            Tools.Log.Print(2, logTag + "Stop");
                        }
                    }
                };

                talkThread.start();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        // Callers cannot tell from this value whether a thread started; IsTalking reports the talk
        // channel instead.
        return false;
    }


    /**
     * 启动对讲录音线程（小帧，记录每次读取的长度）
     */
    private  boolean startTalkingLogged(int format) {
        try {
            // Starts only while a talk channel exists and no recorder thread runs.
            if (audioChannelId >= 0 && talkThread ==null ) {

                talkThread   =  new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {

                    @Override
                    public void Processor() {

                        final String    logTag  =  "DoTalking ";

                        synchronized (this) {
                            // 256-byte frames hold 16 ms at 16,000 Hz 8-bit mono, half of
                            // startTalkingLoop's 32 ms.
                            final int   frameSize   =   256;
                            byte[]  buf = new byte[frameSize];

                            // The recorder's own buffer is five frames, 1280 bytes, while each
                            // read takes one 256-byte frame.
                            AudioRecord aecRecorder = new AudioRecord(Build.VERSION.SDK_INT >= 16 ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC, DEFAULT_SAMPLE_RATE,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, frameSize * 5);
                            try {

                                aecRecorder.startRecording();


                                while (audioChannelId >= 0) {

                                    // Each read asks for one frame of 256 bytes.
                                    int readSize = aecRecorder.read(buf, 0, frameSize);

                                    if (readSize > 0) {
                                        // Every read's byte count is logged at level 2.
                                        Tools.Log.Print(2, logTag + " : " + readSize);
                                        // The full 256-byte buffer is copied and sent, whatever
                                        // the read returned.
                                        byte[]  frame   =   buf.clone();
                                        sendAudioData(frame, frame.length);
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
                            } finally {
                                // A recorder that failed to initialise can only be released.
                                if (aecRecorder.getState() == AudioRecord.STATE_INITIALIZED) aecRecorder.stop();
                                aecRecorder.release();
                            }

                            // Cleared so talking can be started again.
                            talkThread   =   null;
                            Tools.Log.Print(2, logTag + "Stop");
                        }
                    }
                };

                talkThread.start();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        // As in startTalkingLoop, every path returns false.
        return false;
    }



    /**
     * 启动对讲录音线程，同时计算录音音量（分贝）
     */
    private  void startTalkingLevelMeter() {
        try {
            // Starts only while a talk channel exists and no recorder thread runs.
            if (audioChannelId >= 0 && talkThread ==null ) {

                talkThread   =  new Tools.SafeThread(null, Tools.GetFunctionName(new Object() {}.getClass())) {

                    @Override
                    public void Processor() {

                        final String    logTag  =  "DoTalking ";

                        synchronized (this) {
                            // The level reads 0 until the first buffer is measured.
                            audioLevelDb    =   0;
                            byte[]  buf = new byte[512];

                            // Uses the MIC source on every API level, unlike the other two talk
                            // loops.
                            AudioRecord aecRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, DEFAULT_SAMPLE_RATE,
                                    AudioFormat.CHANNEL_IN_MONO,	AudioFormat.ENCODING_PCM_8BIT, buf.length);
                            try {

                                aecRecorder.startRecording();

                                while (audioChannelId >= 0) {

                                    if (aecRecorder.read(buf, 0, buf.length) > 0) {

                                        byte[]  frame   =   buf.clone();
                                        // sendAudioBuffer is used here, so the packet counters do
                                        // not change while this loop runs.
                                        sendAudioBuffer(frame, frame.length);
                                    }

                                    // The level is computed from the buffer even when the read
                                    // returned nothing, so it repeats the last buffer's level.
                                    double amplitudeSum = 0;

                                    // Each byte is an unsigned 8-bit sample centred on 128, so
                                    // its distance from 128 is its amplitude.
                                    for (int i = 0; i < buf.length; i++) {

                                        int amplitude =   (buf[i] & 0xFF) - 128;
                                        amplitudeSum += Math.abs(amplitude);
                                    }

                                    // The +1 keeps the logarithm at 0 or above, so silence reads 0
                                    // dB. For example, a sum of 4608 over 512 bytes gives 4608 /
                                    // 512 + 1 = 10, which is 10 dB.
                                    audioLevelDb   =   10.0d * Math.log10(amplitudeSum / buf.length + 1.0d);
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            } finally {
                                // A recorder that failed to initialise can only be released.
                                if (aecRecorder.getState() == AudioRecord.STATE_INITIALIZED) aecRecorder.stop();
                                aecRecorder.release();
                            }

                            // Cleared so talking can be started again; audioLevelDb keeps its last
                            // value.
                            talkThread   =   null;
                            Tools.Log.Print(2, logTag + "Stop");
                        }
                    }
                };

                talkThread.start();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }


    /**
     * Replaces any earlier callback; null is accepted and stops audio delivery, since
     * dispatchRawData checks for it.
     */
    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        this.audioDataCallback = callback;
        return true;
    }

    /**
     * Replaces any earlier callback; null stops video delivery.
     */
    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        this.videoCallback = callback;
        return true;
    }


    /**
     * 关闭频道
     * @param channelIndex 频道号（请看枚举）
     * @return 是否执行成功
     */
    public boolean  CloseChannel(final int channelIndex) {
        try {
            // An index outside channelIds2 returns false without touching the SDK.
            if (channelIndex < 0 || channelIndex >= channelIds2.length) {
                // An index outside channelIds2 returns false without calling the library.
                return  false;
            }

            Tools.Log.Print(2, logTag + " try to close channel : " + channelIndex);

            // Stream stop and avClientStop run only for a slot that holds an id.
            if (channelIds2[channelIndex] >= 0) {
                try {
                    // StopStream sends the stop commands if the slot is streaming; an exception
                    // there still lets avClientStop run.
                    StopStream(channelIndex);
                    setConnectStatus(channelIndex,   ConnectStatus.Disconnect);
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object().getClass());
                }
                // Stops the AV client on the slot's device-side id.
                AVAPIs.avClientStop(channelIds2[channelIndex]);
            }

            // avClientExit runs with the slot index even when the slot held no id.
            AVAPIs.avClientExit(sessionId, channelIndex);

            // -100 marks the slot closed; any negative value counts as closed, and the slot is
            // marked even if it was already -1.
            channelIds2[channelIndex] = -100;
            Tools.Log.Print(2, logTag + " close channel : " + channelIndex);

            return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return  false;
    }

    /**
     * Closes slot playbackChannelIndex after stopping the stream on channelIndex; a slot that is
     * already closed returns true at once.
     */
    public boolean  ClosePlaybackChannel(final int channelIndex, final int playbackChannelIndex) {
        try {
            // Both indexes must fall inside channelIds2.
            if (channelIndex < 0 || channelIndex >= channelIds2.length) {
                return  false;
            }

            if (playbackChannelIndex < 0 || playbackChannelIndex >= channelIds2.length) {
                return  false;
            }

            if (channelIds2[playbackChannelIndex] < 0)
                return  true;

            Tools.Log.Print(2, logTag + " ClosePlaybackChannel");
            StopStream(channelIndex);

            Tools.Log.Print(2, logTag + " try to close playback channel : " + channelIndex + "/" + playbackChannelIndex);
            // Here the exit comes before the stop, the reverse of CloseChannel.
            AVAPIs.avClientExit(sessionId, playbackChannelIndex);
            AVAPIs.avClientStop(channelIds2[playbackChannelIndex]);
            // -100 marks the playback slot closed.
            channelIds2[playbackChannelIndex] = -100;
            Tools.Log.Print(2, logTag + " close playback channel : " + channelIndex + "/" + playbackChannelIndex);
            return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        return  false;
    }


    /**
     * 清除所有缓冲
     * @param channelIndex 频道号（请看枚举）
     */
    public  void  ClearAllBuffer(final int channelIndex) {
        try {
            // An index outside channelIds2 returns without clearing anything.
            if (channelIndex < 0
                    || channelIndex >= channelIds2.length) {
                return;
            }

            // Locks the tunnel while the three clears run.
            synchronized(this) {
                // The video and audio clears each skip their library calls when bufferMode is 1.
                ClearVideoBuffer(channelIndex);
                ClearAudioBuffer(channelIndex);
                // The remote buffer is cleaned only for a slot that holds an id.
                if (channelIds2[channelIndex] >= 0)
                    AVAPIs.avClientCleanBuf(channelIds2[channelIndex]);
                Tools.Log.Print(0, logTag + " force clear all buffer : " + channelIndex);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }


    /**
     * 清除音频缓冲
     * @param channelIndex 频道号（请看枚举）
     */
    public void  ClearAudioBuffer(final int channelIndex) {
        try {
            // An index outside channelIds2 throws inside the try, so only the exception log
            // appears.
            if (bufferMode != 1 && channelIds2[channelIndex] >= 0)
                AVAPIs.avClientCleanLocalBuf(channelIds2[channelIndex]);
            Tools.Log.Print(0, logTag + " force clear audio buffer : " + channelIndex);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /**
     * 清除视频缓冲
     * @param channelIndex 频道号（请看枚举）
     */
    public void  ClearVideoBuffer(final int channelIndex) {
        try {
            // The local video buffer is cleaned first, then the whole local buffer.
            if (bufferMode != 1 && channelIds2[channelIndex] >= 0)
                AVAPIs.avClientCleanLocalVideoBuf(channelIds2[channelIndex]);
            if (bufferMode != 1 && channelIds2[channelIndex]>= 0)
                AVAPIs.avClientCleanLocalBuf(channelIds2[channelIndex]);
            Tools.Log.Print(0, logTag + " force clear video buffer : " + channelIndex);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }


    /**
     * 检查回放模式
     * @return 1 正在回放，0 未在回放，-1 失败
     */
    public int  CheckFilePlayingMode(final int channelIndex, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // The slot must be in range and open; otherwise -1 is returned without a request.
            if (channelIndex >= 0 && channelIndex < channelIds2.length && channelIds2[channelIndex] >= 0) {
                byte[]  response =  SendCommandAndWaitResp(channelIndex,
                        4194, P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp.parseContent(), timeout);
                if (response != null) {
                    P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp   resp    =   new  P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp();
                    // Only byte 0 of the reply is read. Any positive value reads as playing, so
                    // 0x01 gives 1, while 0x00 and 0x80 (a negative byte) both give 0.
                    resp.status  =   response[0];
                    return  resp.status > 0 ? 1 : 0;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;
    }


    /**
     * 删除回放文件(FW1）
     *
     * @param channelIndex
     * @param day
     * @param plantimehour
     * @param timeout
     * @return
     */
    public boolean  DeletePlayback(final int channelIndex, P2PCommand.STimeDay day, final int plantimehour, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            // The first field is channelIndex + plantimehour and the second 8; a null day sends 16
            // zero bytes in its place.
            byte[]  response  =
                    SendCommandAndWaitResp(channelIndex, 794,
                            P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channelIndex + plantimehour, 8,
                                    0, day != null ? day.toByteArray() : new byte[16]), timeout);

            if (response != null) {
                // Success needs byte 0 to be 8 and byte 4 to be 0; any other reply returns false.
                if (response[0] == 8
                        && response[4] == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return false;
    }
    /**
     * 删除回放文件（FW2）
     * @param channelIndex 频道号（请看枚举）
     * @param timeout   超时时间
     * @return
     */
    public boolean  DeletePlayback_FW2(final int channelIndex, P2PCommand.STimeDay day, final int plantimehour, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            // The second field is 17 here. day is not checked for null, so a null day throws and
            // returns false.
            byte[]  response  =
                    SendCommandAndWaitResp(channelIndex, 794,
                            P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channelIndex + plantimehour,
                                    17, 0, day.toByteArray()), timeout);

            if (response != null) {
                // Success is decided by byte 8 alone being 1.
                if (response[8] == 0x1) {
                    return true;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return false;
    }




    /**
     * 删除配对摄像机
     * @param channelIndex 频道号（请看枚举）
     * @return
     */
    public byte[]   DeletePairCamera(final int channelIndex, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            // Sent on channel 0 whatever channelIndex is; its low byte is the one-byte body, and a
            // 65-byte reply buffer is requested.
            byte[]  buf =  SendCommandAndWaitResp(0, 4150,
                    new byte[] {(byte)(channelIndex & 0xFF)},
                    65, timeout);

            if (buf  !=  null) {
                Tools.Log.Print(2, logTag + " send " + Tools.GetFunctionName(new Object().getClass()) + " successsuccess");
                // The raw 65-byte reply is returned for the caller to parse.
                return  buf;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return  null;
    }


    /**
     * 添加场景
     * @param channelIndex 频道号（请看枚举）
     * @param name 名称
     * @param timeout 超时时间
     * @return
     */
    public  boolean AddSceneInfo(final int channelIndex, final String name, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // The name is copied into a 256-byte field; a name longer than 256 bytes makes
            // arraycopy throw and the method returns false.
            byte[] nameArry = new byte[256];
            // The default charset is used here, while AddRoomInfo encodes its name as UTF-8.
            byte[] nameBytes = name.getBytes();
            System.arraycopy(nameBytes, 0, nameArry, 0, nameBytes.length);
            // channelIndex goes inside the request; the command itself always goes on channel 0
            // with a 2048-byte reply buffer.
            byte[]  buf =  SendCommandAndWaitResp(0, 1562,
                    P2PCommand.SMsgAVIoctrlSetAddSceneHeadReq.parseContent(channelIndex, nameArry),
                    2048, timeout);

            // Any reply counts as success; its content is not read.
            if (buf  !=  null) {
                Tools.Log.Print(2, logTag + " add scene :  " + name + " SUCCESS");
                return  true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * 添加传感器
     * @param channelIndex 频道号（请看枚举）
     * @param timeout 超时时间
     * @return 是否执行成功
     */
    public boolean  AddSensorInfo(final int channelIndex, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // channelIndex is encoded in the request body, and any reply counts as success.
            byte[]  buf =  SendCommandAndWaitResp(0, 1538,
                    P2PCommand.SMsgAVIoctrlSetAddSensorReq.parseContent(channelIndex),
                    2048, timeout);

            if (buf  !=  null) {
                 Tools.Log.Print(2, logTag + " add sensor :  SUCCESS");
                return  true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * 添加房间信息
     * @param channelIndex 频道号（请看枚举）
     * @param name 名称
     * @param timeout 超时时间
     * @return
     */
    public boolean  AddRoomInfo(final int channelIndex, final String name, final int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // UTF-8 bytes, copied into a 256-byte field; more than 256 bytes throws and returns
            // false.
            byte[] nameArry = name.getBytes("UTF-8");
            byte[] newNameArry = new byte[256];
            System.arraycopy(nameArry, 0, newNameArry, 0, nameArry.length);
            byte[]  buf =  SendCommandAndWaitResp(0, 1550,
                    P2PCommand.SMsgAVIoctrlSetAddRoomReq.parseContent(channelIndex, newNameArry),
                    2048, timeout);
            if (buf  !=  null) {
                Tools.Log.Print(2, logTag + " add room :  " + name + " SUCCESS");
                return  true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }


    /**
     * 开启或关闭保活线程
     * @param enabled true/false
     */
    public void     EnableKeepAlive(final boolean enabled) {
        try {
            // Stores the flag even if no thread change follows.
            autoReconnect   =   enabled;
            // A thread starts only if none exists, so repeated calls do not stack threads.
            if (autoReconnect  &&  keepAliveThread  ==  null) {
                keepAliveThread =   new Thread(keepAliveTask);
                keepAliveThread.start();
            } else if (!autoReconnect && keepAliveThread != null) {
                // Joins for up to 100 ms, then interrupts, which makes the loop's sleep throw and
                // the thread return; clearing the field also ends the loop.
                keepAliveThread.join(100);
                keepAliveThread.interrupt();
                keepAliveThread = null;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    public boolean GetAVSync() {
        try {
            return avSync;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public byte[] GetArm_DisArmSchedule() {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // Four zero bytes as body; a 4-byte reply is expected within commandTimeout ms.
            byte[] req = new byte[4];
            byte[] resp = SendCommandAndWaitResp(0, 4154, req, 4, commandTimeout);
            if (resp != null) return resp;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public int GetAudioPKCount() {
        return this.audioPkCount;
    }

    public double GetAudioVolume() {
        return audioLevelDb;
    }

    public long GetBPS() {
        return bps;
    }

    public byte[] GetBatteryStatus(int channelNumber_start0, int timeoutMs) {
        try {
            Tools.Log.Print(0, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // 24-byte request with the channel number at byte 14 and every other byte zero; the
            // 24-byte reply is returned as received, or null.
            byte[] req = new byte[24];
            req[14] = (byte) channelNumber_start0;
            return SendCommandAndWaitResp(0, 4106, req, 24, timeoutMs);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    public boolean GetCommand(int channelNumber_start0, int cmd, byte[] buf, int timeoutMs) {
        int _timeoutMs = timeoutMs;
        int _resp = -1;
        try {
            // Session and slot must both be open at entry; otherwise false is returned without
            // receiving.
            if (sessionId >= 0 && channelIds2[channelNumber_start0] >= 0) {
                // A wait of 100 ms or less becomes 100 ms, so the 20 ms drains in the event list
                // methods really wait 100 ms.
                if (_timeoutMs <= 100) _timeoutMs = 100;
                long start = 0;
                try {
                    start = System.currentTimeMillis();
                    // Each pass can block in avRecvIOCtrl for the full wait, so the total can pass
                    // the wait: with 3000 ms, a non-matching reply at 2900 ms starts another
                    // receive of up to 3000 ms.
                    while ((System.currentTimeMillis() - start) <= _timeoutMs) {
                        // keep polling until the timeout, even while the session or channel is closed
                        if (sessionId < 0 || channelIds2[channelNumber_start0] < 0) continue;
                        int[] type = new int[]{-1};
                        // Every received command, matching or not, is written into buf, so buf
                        // holds the last data received.
                        _resp = AVAPIs.avRecvIOCtrl(channelIds2[channelNumber_start0], type, buf, buf.length, _timeoutMs);
                        Tools.Log.Print(0, "P2PTunnel GetCommand _cmd is : " + cmd + "; _resp : " + _resp);
                        if (_resp < 0) continue;
                        // The callback sees every received command, including ones that do not
                        // match cmd.
                        if (commandCallback != null) commandCallback.OnData(type[0], channelNumber_start0, buf);
                        // A match is a received type equal to cmd, or a receive result equal to
                        // cmd.
                        if ((type[0] == cmd) || (_resp == cmd)) return true;
                    }
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        // Reached on timeout or a closed slot at entry; _resp is the last receive result, -1 if
        // none was tried.
        Tools.Log.Print(0, "Get command : " + cmd + " --> Fail : (" + Tools.GetAVAPIErrorDescription(_resp) + ")");
        return false;
    }

    public int GetConnectStatus(int channelNumber_start0) {
        try {
            // A slot outside channelStates reads as 0, which is Disconnect.
            if (channelNumber_start0 < 0 || channelNumber_start0 >= channelStates.length) return 0;
            // These failure states are returned as stored, without checking the link.
            if (channelStates[channelNumber_start0] == ConnectStatus.MaxSession) return channelStates[channelNumber_start0];
            if (channelStates[channelNumber_start0] == ConnectStatus.Offline) return channelStates[channelNumber_start0];
            if (channelStates[channelNumber_start0] == ConnectStatus.WrongPassword) return channelStates[channelNumber_start0];
            // Connecting is returned as stored only while a connect is in progress.
            if (channelStates[channelNumber_start0] == ConnectStatus.Connecting && IsCreating())
                return channelStates[channelNumber_start0];
            // Anything else is checked with IsConnected, which runs IsAlive and may release the
            // session; a failed check stores Disconnect.
            if (!IsConnected(channelNumber_start0)) channelStates[channelNumber_start0] = ConnectStatus.Disconnect;
            return channelStates[channelNumber_start0];
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return 0;
    }

    public int GetConnectionCount() {
        try {
            int count = 0;
            // Counts the slots whose id is 0 or more.
            for (int i = 0; i < channelIds2.length; i++) if (channelIds2[i] >= 0) ++count;
            return count;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return -1;
    }

    public String GetConnectionMode() {
        try {
            // Reads NetMode stored by getSessionInfo; until one check has succeeded it returns
            // "Unknown".
            return sessionInfo.optString("NetMode", "Unknown");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return "Unknown";
    }

    public int GetDaylight(int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] req = P2PCommand.SMsgAVIoctrlGetDaylightReq.parseContent();
            // Sent on channel 0 as command 4186 with the request's default body.
            byte[] resp = SendCommandAndWaitResp(0, 4186, req, timeoutMs);
            if (resp != null) {
                P2PCommand.SMsgAVIoctrlGetDaylightResp result = new P2PCommand.SMsgAVIoctrlGetDaylightResp();
                // First four reply bytes as a little-endian int, so 01 00 00 00 gives 1.
                result.daylight = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                return result.daylight;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int GetDeviceAlarm(int channelNumber_start0, int type, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channelNumber_start0 >= 0 && channelNumber_start0 < channelIds2.length
                    && channelIds2[channelNumber_start0] >= 0) {

                // The request carries the slot's device-side id, not the slot index.
                byte[] _req = P2PCommand.SMsgAVIoctrlGetDeviceAlarmReq.parseContent(channelIds2[channelNumber_start0], type);
                byte[] _resp = SendCommandAndWaitResp(channelNumber_start0, 1074, _req, timeoutMs);
                if (_resp != null) {
                    P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp result = new P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp();

                    result.channel = P2PCommand.Packet.byteArrayToInt_Little(_resp, 0);
                    // channel is read at offset 0 and value at 4, so 00 00 00 00 01 00 00 00 gives
                    // value 1.
                    result.value = P2PCommand.Packet.byteArrayToInt_Little(_resp, 4);
                    return result.value;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int GetDeviceBuzzer(int channelNumber_start0, int type, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channelNumber_start0 >= 0 && channelNumber_start0 < channelIds2.length
                    && channelIds2[channelNumber_start0] >= 0) {

                // As in GetDeviceAlarm, the device-side id goes in the request and the value comes
                // from offset 4.
                byte[] _req = P2PCommand.SMsgAVIoctrlGetDeviceBuzzerReq.parseContent(channelIds2[channelNumber_start0], type);
                byte[] _resp = SendCommandAndWaitResp(channelNumber_start0, 1090, _req, timeoutMs);
                if (_resp != null) {
                    P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp result = new P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp();

                    result.channel = P2PCommand.Packet.byteArrayToInt_Little(_resp, 0);
                    result.value = P2PCommand.Packet.byteArrayToInt_Little(_resp, 4);
                    return result.value;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public JSONObject GetDeviceInfo(int channelNumber_start0, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            if (channelNumber_start0 >= 0 && channelNumber_start0 < channelIds2.length
                    && channelIds2[channelNumber_start0] >= 0) {

                // Two requests fill one object, and either reply alone is enough to return it.
                JSONObject result = new JSONObject();
                byte[] req = new byte[64];
                byte[] req2 = new byte[64];

                // 64 zero bytes as body and the default 1024-byte reply.
                byte[] resp = SendCommandAndWaitResp(channelNumber_start0, 816, req, timeoutMs);
                if (resp != null) {
                    byte[] model = new byte[16];
                    byte[] vender = new byte[16];
                    // Layout: model bytes 0-15, vendor 16-31, version at 32, tx_version at 36,
                    // total storage at 40 and free storage at 44, all ints little-endian.
                    int totalStorage_MB = P2PCommand.Packet.byteArrayToInt_Little(resp, 40);
                    int freeStorage_MB = P2PCommand.Packet.byteArrayToInt_Little(resp, 44);
                    System.arraycopy(resp, 0, model, 0, model.length);
                    System.arraycopy(resp, 16, vender, 0, vender.length);
                    result.put("model", Tools.ExtTrim(model));
                    result.put("vender", Tools.ExtTrim(vender));
                    result.put("version", P2PCommand.Packet.byteArrayToInt_Little(resp, 32));
                    result.put("tx_version", P2PCommand.Packet.byteArrayToInt_Little(resp, 36));
                    result.put("storage_total", totalStorage_MB);
                    result.put("storage_free", freeStorage_MB);
                }

                // A second request, 1082, with another 64 zero bytes fills the network fields.
                resp = SendCommandAndWaitResp(channelNumber_start0, 1082, req2, timeoutMs);
                if (resp != null) {
                    byte[] sta_ip = new byte[16];
                    byte[] sta_gateway = new byte[16];
                    byte[] sta_mask = new byte[16];

                    // Address, gateway and mask are 16-byte strings at offsets 4, 20 and 36.
                    System.arraycopy(resp, 4, sta_ip, 0, sta_ip.length);
                    System.arraycopy(resp, 20, sta_gateway, 0, sta_gateway.length);
                    System.arraycopy(resp, 36, sta_mask, 0, sta_mask.length);

                    result.put("device_ipaddr", Tools.ExtTrim(sta_ip));
                    result.put("gateway_ipaddr", Tools.ExtTrim(sta_gateway));
                    result.put("netmask", Tools.ExtTrim(sta_mask));
                }

                Tools.Log.Print(2, result.toString());
                // An object with neither reply is empty, and that returns null.
                if (result.length() > 0) return result;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    public JSONObject GetDeviceInfoEx(int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            JSONObject info = new JSONObject();

            // One zero byte as body and a 90-byte reply buffer.
            byte[] resp = SendCommandAndWaitResp(0, 4144, new byte[1], 90, timeoutMs);

            if (resp != null) {
                P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp result =
                        new P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp();
                // Five version strings sit 20 bytes apart, at offsets 0, 20, 40, 60 and 80.
                System.arraycopy(resp, 0, result.Cam1_Version, 0, result.Cam1_Version.length);
                System.arraycopy(resp, 20, result.Cam2_Version, 0, result.Cam2_Version.length);
                System.arraycopy(resp, 40, result.Cam3_Version, 0, result.Cam3_Version.length);
                System.arraycopy(resp, 60, result.Cam4_Version, 0, result.Cam4_Version.length);
                System.arraycopy(resp, 80, result.SD_Card_Version, 0, result.SD_Card_Version.length);
                info.put("cam1_version", Tools.ExtTrim(result.Cam1_Version));
                info.put("cam2_version", Tools.ExtTrim(result.Cam2_Version));
                info.put("cam3_version", Tools.ExtTrim(result.Cam3_Version));
                info.put("cam4_version", Tools.ExtTrim(result.Cam4_Version));
                info.put("sdcard_version", Tools.ExtTrim(result.SD_Card_Version));
            }

            Tools.Log.Print(2, info.toString());
            if (info.length() > 0) return info;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public JSONArray GetEventList(int channelNumber_start0, long startTime_UTC_in_sec, long endTime_UTC_in_sec, int param3, int param4, int param5, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // A negative channel becomes 0xff, which turns off the channel filter below.
            if (channelNumber_start0 < 0) channelNumber_start0 = 0xff;

            int i = 0, entry = 0, offset = 0, _endflag = -1;
            JSONArray result = new JSONArray();
            byte event = 0;
            byte status = 0;

            // The request carries the channel, the time range, and 0 for event and status.
            byte[] _req = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channelNumber_start0, startTime_UTC_in_sec, endTime_UTC_in_sec, event, status);

            try {
                // The receive buffer is 4 * 2048 = 8192 bytes.
                byte[] _resp = new byte[4 * 2048];

                // drop stale responses left over from an earlier request
                for (i = 0; i < 5; ++i) {
                    // Up to five receives, each raised to 100 ms by GetCommand; the first that
                    // finds nothing ends the drain.
                    if (!GetCommand(0, 793, _resp, 20)) break;
                }

                // Sent with up to three tries; a failed send returns the empty array, not null.
                if (SendCommand(0, 792, _req, 3) == false)
                    return result;

                // At most five reply packets, each waited for timeoutMs / 4 ms, so 8000 ms gives
                // 2000 ms per packet.
                for (i = 0; i < 5; ++i) {
                    if (!GetCommand(0, 793, _resp, timeoutMs / 4)) break;
                    P2PCommand.SMsgAVIoctrlListEventResp _event = new P2PCommand.SMsgAVIoctrlListEventResp();
                    // total is big-endian at offset 4; index, endflag, count and reserved are the
                    // single bytes 8 to 11.
                    _event.total = P2PCommand.Packet.byteArrayToInt_Big(_resp, 4, 4);
                    _event.index = _resp[8];
                    _event.endflag = _resp[9];
                    _event.count = _resp[10];
                    _event.reserved = _resp[11];
                    _event.avEvent = new P2PCommand.SAvEvent();

                    Tools.Log.Print(2, logTag + " get data : " + _event.index + "/" + _event.count + "/" + _event.total);

                    // endflag 2 adds a marker object holding only endflag and ends the read.
                    if (_event.endflag == 2) {
                        JSONObject o = new JSONObject();
                        o.put("endflag", _event.endflag);
                        result.put(o);
                        break;
                    }

                    // A total of 0 or less ends the read with what has been collected.
                    if (_event.total <= 0) break;

                    if (_endflag < _event.total) _endflag = _event.total;

                    // the bounds check uses the offset of the previously parsed entry
                    offset = 12;
                    // count comes from byte 10 and entries follow the 12-byte header, each
                    // SAvEvent.getTotalSize() bytes long.
                    for (entry = 0; entry < _event.count && offset < _resp.length; ++entry) {
                        try {
                            // The entry starts at 12 + entry * SAvEvent.getTotalSize(). Within it,
                            // timeDay is at 0, event at 8, status at 9 and channel at 10.
                            offset = 12 + entry * P2PCommand.SAvEvent.getTotalSize();

                            System.arraycopy(_resp, offset, _event.avEvent.timeDay, 0, _event.avEvent.timeDay.length);
                            _event.avEvent.event = _resp[8 + offset];
                            _event.avEvent.status = _resp[9 + offset];
                            _event.channel = _resp[10 + offset];
                            // reserved is copied starting at the channel byte, offset 10 within
                            // the entry.
                            System.arraycopy(_resp, 10 + offset, _event.avEvent.reserved, 0, _event.avEvent.reserved.length);

                            P2PCommand.STimeDay time = new P2PCommand.STimeDay(_event.avEvent.timeDay);

                            // Entries whose decoded year is 0 or less are skipped.
                            if (time.year <= 0) continue;
                            // the device reports channels starting at 1
                            if (channelNumber_start0 != 0xff) if (_event.channel != (channelNumber_start0 + 1)) continue;

                            JSONObject o = new JSONObject();
                            o.put("channel", _event.channel);
                            // Both local and UTC milliseconds are stored, plus the raw time bytes
                            // as Base64.
                            o.put("localtime", time.getTimeInMillis(false));
                            o.put("utctime", time.getTimeInMillis(true));
                            o.put("time_buffer", Tools.BytesToBase64(_event.avEvent.timeDay).trim());
                            o.put("event", _event.avEvent.event);
                            o.put("status", _event.avEvent.status);
                            result.put(o);
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }

                    // A positive endflag ends after this packet; 0 waits for the next one.
                    if (_event.endflag > 0) break;
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            // Returns what was collected, possibly empty; null only comes from an exception
            // outside the inner try.
            return result;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + " FAIL");
        return null;
    }


    public JSONArray GetEventList_NEW(int channelNumber, long startTime_UTC_in_sec, long endTime_UTC_in_sec, int param3, int param4, int param5, int timeoutMs) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // A negative channel becomes 0xff, which turns off the filter below.
            if (channelNumber < 0) channelNumber = 0xff;

            JSONArray result = new JSONArray();
            byte[] resp = new byte[1024];
            // drop stale responses left over from an earlier request
            while (true) {
                // Drains with no count limit; it ends when a 100 ms receive finds nothing.
                if (!GetCommand(0, 793, resp, 20)) {
                    break;
                } else {
                    Tools.Log.Print(0, "GetEventList_NEW -> GetCommand IOTYPE_USER_IPCAM_LISTEVENT_RESP -> Clear last Data : " + resp.length);
                }
            }

            // Unlike GetEventList this uses SendCommandAndWaitResp, so only one 1024-byte reply is
            // read.
            byte[] resp1 = SendCommandAndWaitResp(0, 792
                    , P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channelNumber, startTime_UTC_in_sec, endTime_UTC_in_sec, (byte) 0, (byte) 0), timeoutMs);
            if (resp1 != null) {
                P2PCommand.SMsgAVIoctrlListEventResp _event = new P2PCommand.SMsgAVIoctrlListEventResp();
                _event.total = P2PCommand.Packet.byteArrayToInt_Big(resp1, 4, 4);
                _event.index = resp1[8];
                _event.endflag = resp1[9];
                _event.count = resp1[10];
                _event.reserved = resp1[11];
                _event.avEvent = new P2PCommand.SAvEvent();

                Tools.Log.Print(2, logTag + " Get event list data : " + _event.index + "/" + _event.count + "/" + _event.total + "/" + _event.endflag);

                // endflag 2 returns a lone marker object.
                if (_event.endflag == 2) {
                    JSONObject o = new JSONObject();
                    o.put("endflag", _event.endflag);
                    result.put(o);
                    return result;
                }

                // A total of 0 or less returns the empty array.
                if (_event.total <= 0) return result;

                // the bounds check uses the offset of the previously parsed entry
                int offset = 12;
                for (int entry = 0; entry < _event.count && offset < resp1.length; ++entry) {
                    // Each entry sits at 12 + entry * SAvEvent.getTotalSize() within the single
                    // reply.
                    offset = 12 + entry * P2PCommand.SAvEvent.getTotalSize();

                    System.arraycopy(resp1, offset, _event.avEvent.timeDay, 0, _event.avEvent.timeDay.length);
                    _event.avEvent.event = resp1[8 + offset];
                    _event.avEvent.status = resp1[9 + offset];
                    _event.channel = resp1[10 + offset];

                    System.arraycopy(resp1, 10 + offset, _event.avEvent.reserved, 0, _event.avEvent.reserved.length);

                    P2PCommand.STimeDay time = new P2PCommand.STimeDay(_event.avEvent.timeDay);

                    if (time.year <= 0) continue;
                    // The device channel byte is compared with channelNumber itself, without the
                    // +1 used by GetEventList; 255 turns the filter off.
                    if (channelNumber != 255) if (_event.channel != (channelNumber)) continue;

                    JSONObject o = new JSONObject();
                    o.put("channel", _event.channel);
                    o.put("localtime", time.getTimeInMillis(false));
                    o.put("utctime", time.getTimeInMillis(true));
                    o.put("time_buffer", Tools.BytesToBase64(_event.avEvent.timeDay).trim());
                    o.put("event", _event.avEvent.event);
                    o.put("status", _event.avEvent.status);
                    // Each entry also carries the packet's endflag.
                    o.put("endflag", _event.endflag);
                    result.put(o);
                }
                return result;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + " FAIL");
        return null;
    }

    public JSONArray GetEventList_NEW2(int channel_id, long timeFrom, long timeTo, int rec_mode, int seq, int event_type, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());
            // A negative channel_id becomes 255, which keeps every channel.
            if (channel_id < 0)
                channel_id = 255;
            int maxSequence = -1;
            JSONArray arr = new JSONArray();
            // The request carries the channel, the time range, and 0 for event and status.
            byte[] msg_listevent_req = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel_id, timeFrom, timeTo, (byte) 0, (byte) 0);
            JSONObject obj = null;
            try {
                byte buff[] = new byte[8192];

                // drain responses left over from an earlier request
                for (int indexFailCount = 0; indexFailCount < 5
                        && GetCommand(0, 793, buff, 20); indexFailCount++) {
                }
                // Sent with up to three tries; a failed send returns the empty array.
                if (SendCommand(0, 792, msg_listevent_req, 3)) {
                    // Up to five packets with timeoutMs / 4 ms each; the first missed packet ends
                    // the read.
                    for (int indexFailCount = 0; indexFailCount < 5
                            && GetCommand(0, 793, buff, timeoutMs / 4); indexFailCount++) {
                        P2PCommand.SMsgAVIoctrlListEventResp msg_listevent_resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                        msg_listevent_resp.total = P2PCommand.Packet.byteArrayToInt_Big(buff, 4, 4);
                        msg_listevent_resp.index = buff[8];
                        msg_listevent_resp.endFlag = buff[9];
                        msg_listevent_resp.count = buff[10];
                        msg_listevent_resp.reserved = buff[11];
                        msg_listevent_resp.event = new P2PCommand.SAvEvent();
                        Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" get data : ").append(msg_listevent_resp.index).append("/").append(msg_listevent_resp.count).append("/").append(msg_listevent_resp.total).toString());

                        // endflag 2 returns a lone marker object, and a total of 0 or less returns
                        // what has been collected.
                        byte index = msg_listevent_resp.endFlag;
                        if (index == 2) {
                            obj = new JSONObject();
                            obj.put("endflag", msg_listevent_resp.endFlag);
                            arr.put(obj);
                            return arr;
                        } else if (msg_listevent_resp.total <= 0) {
                            return arr;
                        }

                        if (maxSequence < msg_listevent_resp.total)
                            maxSequence = msg_listevent_resp.total;

                        int eventIndex = 0;
                        int startIndex = 12;

                        // count bounds the entries; startIndex holds the previous entry's offset
                        // when tested.
                        while (eventIndex < msg_listevent_resp.count && startIndex < buff.length) {
                            try {
                                // split out the event record
                                startIndex = 12 + eventIndex * P2PCommand.SAvEvent.getTotalSize();
                                System.arraycopy(buff, startIndex, msg_listevent_resp.event.time, 0, msg_listevent_resp.event.time.length);
                                msg_listevent_resp.event.event = buff[startIndex + 8];
                                msg_listevent_resp.event.status = buff[startIndex + 9];
                                msg_listevent_resp.channel = buff[startIndex + 10];
                                // reserved is copied starting at the channel byte.
                                System.arraycopy(buff, startIndex + 10, msg_listevent_resp.event.reserved, 0, msg_listevent_resp.event.reserved.length);

                                P2PCommand.STimeDay timeDay = new P2PCommand.STimeDay(msg_listevent_resp.event.time);
                                if (timeDay.year > 0) {

                                    // the device counts channels from 1
                                    int eventChannel = msg_listevent_resp.channel - 1;

                                    // 255 keeps every channel; otherwise the device's channel
                                    // minus 1 must equal channel_id.
                                    if (channel_id == 255 || eventChannel == channel_id) {
                                        obj = new JSONObject();
                                        obj.put("channel", msg_listevent_resp.channel);
                                        try {
                                            obj.put("localtime", timeDay.getTimeInMillis(false));
                                            obj.put("utctime", timeDay.getTimeInMillis(true));
                                            obj.put("time_buffer", Tools.BytesToBase64(msg_listevent_resp.event.time).trim());
                                            obj.put("event", msg_listevent_resp.event.event);
                                            obj.put("status", msg_listevent_resp.event.status);
                                            arr.put(obj);
                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {
                                            }.getClass());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                            eventIndex++;
                        }

                        // A positive endflag returns after this packet.
                        if (msg_listevent_resp.endFlag > 0)
                            return arr;
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return arr;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object() {
        }.getClass())).append(" FAIL").toString());
        return null;
    }

    public byte[] GetEventRecordingTime(int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());

            // The body is one byte, 0, built by the response class's parseContent.
            byte[] result = SendCommandAndWaitResp(0, 4134,
                    P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte) 0), timeoutMs);
            if (result != null) {
                P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp ret = new P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp();
                // Returns a copy of the first RecTime.length reply bytes.
                System.arraycopy(result, 0, ret.RecTime, 0, ret.RecTime.length);
                return ret.RecTime;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return null;
    }

    public int GetFPS() {
        return fps;
    }

    public int GetFailAudioPKCount() {
        return audioFailCount;
    }

    public int GetFailFPS() {
        return failFps;
    }

    public int GetFailFrameCount() {
        return failFrameCount;
    }

    public boolean GetForceRLYMode() {
        return forceRelay;
    }

    public int GetFrameCount() {
        return frameCount;
    }

    public boolean GetFwUpdateReboot(int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());
            // One byte, 1, with up to two tries and no wait for a reply; true is returned even
            // when the send fails.
            SendCommand(0, 4142,
                    new byte[]{1}, 2);
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    public boolean GetFwUpdateVersion(int fwTypeIndex, int timeout) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());

            // fwTypeIndex is sent as a single byte.
            byte byteMD_SensitivityReq[] = new byte[]{(byte) fwTypeIndex};
            if (SendCommand(0, 4138, byteMD_SensitivityReq, 2)) {

                byte buff[] = new byte[5];
                Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" send ").append(Tools.GetFunctionName(new Object().getClass())).append(" success").toString());
                // The reply, command 4139, goes into a 5-byte buffer.
                if (GetCommand(0, 4139, buff, timeout)) {
                    Tools.Log.Print(2, "GetCommend RwUpdate Version success");
                    try {

                        // True if any of the five bytes is non-zero, so 00 00 00 00 00 gives
                        // false.
                        return (buff[0] != 0) || (buff[1] != 0) ||
                                (buff[2] != 0) || (buff[3] != 0)
                                || buff[4] != 0;
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object().getClass());
                    }
                }
                Tools.Log.Print(2, "GetCommend RwUpdate Version fail");
                // A sent request whose reply never arrives still returns true; only a failed send
                // reaches the false return.
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append(" FAIL").toString());
        return false;
    }

    public JSONObject GetInformation() {
        try {
            // Returns the live sessionInfo object, including the stored password.
            return sessionInfo;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return null;
    }

    public int GetMDStatus(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the slot index, not the device-side id.
                byte[] byteMD_SensitivityReq = P2PCommand.SMsgAVIoctrlGetIsMD_EnableReq.parseContent(channel, 0);

                byte byteResult[] = SendCommandAndWaitResp(channel, 4199, byteMD_SensitivityReq, timeoutMs);

                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp triggerEnable = new P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp();
                    triggerEnable.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // enabled is read as a little-endian int starting at byte 1, so it spans bytes
                    // 1 to 4: 00 01 00 00 00 gives 1.
                    triggerEnable.enabled = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 1);
                    return triggerEnable.enabled;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetMoitionDetectMode(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // The request carries the slot's device-side id.
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetMotionDetectReq.parseContent(channelIds2[channel]);

                byte byteResult[] = SendCommandAndWaitResp(channel, 806, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetMotionDetectResp mDandEmail = new P2PCommand.SMsgAVIoctrlGetMotionDetectResp();
                    mDandEmail.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // mode is the little-endian int at offset 4.
                    mDandEmail.mode = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 4);
                    Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" GetMoitionDetectMode  : ").append(mDandEmail.mode).toString());

                    return mDandEmail.mode;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetOnLineUserCount() {
        return onlineClientCount;
    }

    public int GetOverWritingMode(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetOverWritingReq.parseContent(channelIds2[channel], 0);
                byte byteResult[] = SendCommandAndWaitResp(channel, 1044, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    // Only byte 4 of the reply is returned.
                    return byteResult[4];
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetPIRStatus(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the slot index and 0.
                byte[] byteMD_SensitivityReq = P2PCommand.SMsgAVIoctrlGetIsPirSensitivityReq.parseContent(channel, 0);
                byte byteResult[] = SendCommandAndWaitResp(channel, 4203, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp mDandEmail = new P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp();
                    mDandEmail.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // As in GetMDStatus, the value is the int spanning bytes 1 to 4.
                    mDandEmail.sensitivity = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 1);
                    return mDandEmail.sensitivity;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public byte[] GetPairCamera(int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());
            byte byte_misc_get_camera_req[] = new byte[4];
            // Four zero bytes as body; the raw 64-byte reply is returned for the caller to parse.
            byte buff[] = SendCommandAndWaitResp(0, 4148, byte_misc_get_camera_req, 64, timeoutMs);
            if (buff != null) {
                Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" send ").append(Tools.GetFunctionName(new Object().getClass())).append(" success").toString());
                return buff;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object() {
        }.getClass())).append("  FAIL").toString());
        return null;
    }

    public JSONArray GetPirSchedule(int index, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());

            byte[] byte_Reoord_PirSchedule = new byte[36];
            // The low byte of index goes in byte 0 and the other 35 bytes are zero.
            byte_Reoord_PirSchedule[0] = (byte) (index & 0xFF);
            byte result[] = SendCommandAndWaitResp(0, 4130, byte_Reoord_PirSchedule
                    , 36, timeoutMs);
            if (result != null) {
                // layout: camera byte, then 7 bytes each of week, start hour, start minute, end hour, end minute
                JSONArray satconList = new JSONArray();
                // Seven day objects, each repeating the camera byte from byte 0.
                for (int i = 0; i < 7; i++) {
                    JSONObject dayobj = new JSONObject();
                    dayobj.put("Camera", result[0]);
                    // For day i the bytes read are i + 1, i + 8, i + 15, i + 22 and i + 29, so day
                    // 2 uses 3, 10, 17, 24 and 31.
                    dayobj.put("week", result[i + 1]);
                    dayobj.put("StartDateHour", result[i + 1 + 7]);
                    dayobj.put("StartDateMinute", result[i + 1 + 14]);
                    dayobj.put("EndDateHour", result[i + 1 + 21]);
                    dayobj.put("EndDateMinute", result[i + 1 + 28]);
                    satconList.put(dayobj);
                }
                return satconList;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object() {
        }.getClass())).append("  FAIL").toString());
        return null;
    }

    public long GetPlaybackCBR(int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object() {
            }.getClass())).toString());
            // Four zero bytes as body and a 4-byte reply.
            byte byteReq[] = new byte[4];
            byte byteResult[] = SendCommandAndWaitResp(0, 4166, byteReq, 4, timeoutMs);
            // The reply's bytes are read as a little-endian long starting at 0.
            return P2PCommand.Packet.byteArrayToLong_Little(byteResult, 0);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());

        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object() {
        }.getClass())).append("  FAIL").toString());
        return 0;
    }

    public int GetRECaudiogMode(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // The body comes from the response class's parseContent and carries no channel id.
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetRECaudioResp.parseContent();

                byte byteResult[] = SendCommandAndWaitResp(channel, 4192, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {

                    P2PCommand.SMsgAVIoctrlGetRECaudioResp av = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
                    av.RecDisableAudio = byteResult[0];
                    // Any positive byte 0 gives 1, anything else 0.
                    return (av.RecDisableAudio > 0) ? 1 : 0;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetRXFW_Update() {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // Indexed by sessionId, as connectSession did when it stored the result; a session id
            // outside 0..3 throws and 0 is returned.
            return this.rxFwUpdateResults[sessionId];
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            Tools.Log.Print(4, logTag + Tools.GetFunctionName(new Object() {
            }.getClass()) + " FAIL");
        }
        return 0;
    }

    public int GetReceiveDataCode() {
        return frameIndex;
    }

    public boolean GetReceiveFirstIFrame() {
        return receivedFirstIFrame;
    }

    public int GetRecordingDuration(int channel, int format, int timeout) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // This sends command 1050, the same number SetRecordingDuration sends, with the
                // device-side id and format.
                byte byteActiveAlarmReq[] = P2PCommand.SMsgAVIoctrlGetRecordingDurationReq.parseContent(channelIds2[channel], format);

                byte byteResult[] = SendCommandAndWaitResp(channel, 1050, byteActiveAlarmReq, timeout);
                // The reply is channel and duration, two little-endian ints, as
                // SetRecordingDuration reads it.
                if (byteResult != null)
                    return P2PCommand.Packet.byteArrayToInt_Little(byteResult, 4);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetRecordingEnable(int channel, int mode, int timeout) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // The request carries the device-side id and mode.
                byte byteMDandEmailReq[] = P2PCommand.SMsgAVIoctrlGetRecordingSetupReq.parseContent(channelIds2[channel], mode);
                byte byteResult[] = SendCommandAndWaitResp(channel, 1058, byteMDandEmailReq, timeout);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetRecordingSetupResp mDandEmail = new P2PCommand.SMsgAVIoctrlGetRecordingSetupResp();
                    mDandEmail.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // enabled is the little-endian int at offset 4.
                    mDandEmail.enabled = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 4);
                    return mDandEmail.enabled;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetRecordingMode(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the slot's device-side id.
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetRecordReq.parseContent(channelIds2[channel]);

                byte byteResult[] = SendCommandAndWaitResp(channel, 786, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetRecordResp mdMode = new P2PCommand.SMsgAVIoctrlGetRecordResp();
                    mdMode.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // mode is the little-endian int at offset 4.
                    mdMode.mode = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 4);
                    Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" GetRecordingMode  : ").append(mdMode.mode).toString());
                    return mdMode.mode;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public int GetResolution(int channel, int timeoutMs) {
        try {
            Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" enter ").append(Tools.GetFunctionName(new Object().getClass())).toString());
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries both the device-side id and the slot index.
                byte byteMD_SensitivityReq[] = P2PCommand.SMsgAVIoctrlGetResolutionReq.parseContent(channelIds2[channel], channel);
                byte byteResult[] = SendCommandAndWaitResp(channel, 1068, byteMD_SensitivityReq, timeoutMs);
                if (byteResult != null) {
                    P2PCommand.SMsgAVIoctrlGetResolutionResp mDandEmail = new P2PCommand.SMsgAVIoctrlGetResolutionResp();
                    mDandEmail.channel = P2PCommand.Packet.byteArrayToInt_Little(byteResult, 0);
                    // The resolution is byte 5 alone.
                    mDandEmail.resolution = byteResult[5];
                    Tools.Log.Print(2, (new StringBuilder()).append(logTag).append(" Get Resolution  : ").append(mDandEmail.resolution).toString());
                    return mDandEmail.resolution;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, (new StringBuilder()).append(logTag).append(" ").append(Tools.GetFunctionName(new Object().getClass())).append("  FAIL").toString());
        return -1;
    }

    public JSONArray GetRoomInfo(int channel, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            // Sends 1548 and reads 1549 packets itself instead of using SendCommandAndWaitResp, so
            // the channelIds2 lock is not held.
            int command = 1548;
            // channel is both the slot used and the value in the request.
            byte[] data = P2PCommand.SMsgAVIoctrlGetRoomLstReq.parseContent(channel);
            if (SendCommand(channel, command, data)) {
                JSONArray rooms = new JSONArray();
                byte[] resp = new byte[2 * 1024];
                // Keeps reading packets until one times out or the rooms collected reach total.
                while (GetCommand(channel, command + 1, resp, timeOut)) {
                    P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    // total is at 4 and count at 12; the ints at 0 and 8 are read but not kept.
                    int total = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);
                    P2PCommand.Packet.byteArrayToInt_Little(resp, 8);
                    int count = P2PCommand.Packet.byteArrayToInt_Little(resp, 12);//数量
                    // A count of 0 or less, or one at or above total, is replaced by total; count
                    // 3 with total 5 stays 3.
                    if (count <= 0 || count >= total) {
                        count = total;
                    }
                    Tools.Log.Print(2, this.logTag + " GetRoomInfo : " + channel + "/" + count + "/" + total);
                    //数据帧结构：
                    //房间ID(4ytes)+房间名(64bytes)+传感器数量(4bytes)+传感器ID(32*4=128bytes)
                    byte[] room_name = new byte[64];
                    byte[] sensor_ids = new byte[128];
                    // Each room record is 64 + 4 + 4 + 128 = 200 bytes, following a 16-byte
                    // header.
                    int pack_len = room_name.length + 4 + 4 + sensor_ids.length;
                    for (int i = 0; i < count; i++) {
                        int offset = 16 + i * pack_len;
                        // With a 2048-byte buffer at most 10 rooms fit: the tenth ends at 16 + 9 *
                        // 200 + 200 = 2016, and an eleventh would pass 2048.
                        if (offset + pack_len >= resp.length)
                            break;
                        int room_id = P2PCommand.Packet.byteArrayToInt_Little(resp, offset);
                        System.arraycopy(resp, offset + 4, room_name, 0, room_name.length);
                        int sensor_count = P2PCommand.Packet.byteArrayToInt_Little(resp, offset + 4 + room_name.length);
                        System.arraycopy(resp, offset + 4 + 4 + room_name.length, sensor_ids, 0, sensor_ids.length);
                        // Records with an id of 0 or less are skipped.
                        if (room_id > 0) {
                            String roomName = Tools.ExtTrim(room_name);
                            JSONArray sensors = new JSONArray();
                            // At most 32 sensor ids per room, and ids of 0 or less are left out.
                            for (int sensor_idx = 0; sensor_idx < sensor_count && sensor_idx < 32; sensor_idx++) {
                                int sensorId = P2PCommand.Packet.byteArrayToInt_Little(sensor_ids, sensor_idx * 4);
                                if (sensorId > 0) {
                                    sensors.put(sensorId);
                                }
                            }
                            JSONObject o = new JSONObject();
                            o.put("id", room_id);
                            o.put("name", roomName);
                            o.put("sensors", sensors);
                            rooms.put(o);
                        }
                    }
                    // rooms accumulates across packets, so total is compared with all rooms so
                    // far.
                    if (rooms.length() >= total) {
                        return rooms;
                    }
                }
                // A timeout returns the rooms collected, possibly none; null comes only from a
                // failed send or an exception.
                return rooms;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * 是否已装和取SD卡信息
     */
    public JSONObject GetSDcardStatus(int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 4188;
            byte[] data = P2PCommand.SMsgAVIoctrlSDcard.parseContent();
            // The 512-byte array only sets the expected reply length; the assignment replaces it
            // with the reply or null.
            byte[] buffer = new byte[512];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                P2PCommand.SMsgAVIoctrlSDcard resp = new P2PCommand.SMsgAVIoctrlSDcard();
                // Status is byte 0 and the manual-format flag byte 1.
                resp.Sdcard_status = buffer[0];
                resp.SdcardNeedManualFormat = buffer[1];
                JSONObject rs = new JSONObject();
                rs.put("Sdcard_status", resp.Sdcard_status);
                rs.put("SdcardNeedManualFormat", resp.SdcardNeedManualFormat);
                return rs;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public JSONArray GetSceneDetail(int roomId, int sceneId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " Get Sensors of Scene : " + sceneId);
            JSONArray rs = new JSONArray();
            int command = 1564;
            byte[] data = P2PCommand.SMsgAVIoctrlGetSceneReq.parseContent(roomId, sceneId);
            // As in GetSDcardStatus, the array only sets the 2048-byte reply length.
            byte[] buffer = new byte[2048];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                // count is the int at offset 12 and is not checked against a total.
                int count = P2PCommand.Packet.byteArrayToInt_Little(buffer, 12);
                byte[] sensor_data = new byte[16];
                byte[] sensor_status = new byte[7];
                // SensorToByte(null) returns an empty 48-byte record, so each sensor record here
                // is 48 bytes.
                int pack_len = SensorToByte(null).length;
                for (int i = 0; i < count; i++) {
                    int offset = 16 + i * pack_len;
                    // A 2048-byte reply fits 42 records: the last ends at 16 + 41 * 48 + 48 =
                    // 2032.
                    if (offset + pack_len >= buffer.length)
                        break;
                    // The name is 16 bytes at offset 4 of the record, followed by the 7 status
                    // bytes.
                    System.arraycopy(buffer, offset + 4, sensor_data, 0, sensor_data.length);
                    System.arraycopy(buffer, offset + 4 + sensor_data.length, sensor_status, 0, sensor_status.length);
                    int sensorId = P2PCommand.Packet.byteArrayToInt_Little(buffer, offset);
                    String sensorName = Tools.ExtTrim(sensor_data);
                    JSONObject o = new JSONObject();
                    o.put("id", sensorId);
                    o.put("name", sensorName);
                    o.put("type", sensor_status[0]);
                    o.put("status", sensor_status[1]);
                    o.put("is_push_alarm_on", sensor_status[2]);
                    o.put("battery", sensor_status[3]);
                    o.put("is_siren_alarm_on", sensor_status[4]);
                    o.put("is_health_type", sensor_status[5]);
                    o.put("is_scene_affect", sensor_status[6]);
                    rs.put(o);
                }
                Tools.Log.Print(2, "GetSceneDetail : " + rs.toString());
            }
            // An empty list returns null, while GetSensorInfo returns an empty array.
            if (rs.length() > 0) {
                return rs;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * 获取情景模式列表
     */
    public JSONArray GetSceneInfo(int roomId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            JSONArray scenes = new JSONArray();
            int command = 1560;
            byte[] data = P2PCommand.SMsgAVIoctrlGetSceneLstReq.parseContent(roomId);
            byte[] buffer = new byte[2048];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                // The selected scene id is at offset 0, total at 4 and count at 12.
                int selected = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                int total = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                P2PCommand.Packet.byteArrayToInt_Little(buffer, 8);
                int count = P2PCommand.Packet.byteArrayToInt_Little(buffer, 12);//数量
                // Same count rule as GetRoomInfo: out-of-range counts become total.
                if (count <= 0 || count >= total) {
                    count = total;
                }
                Tools.Log.Print(2, this.logTag + " GetSceneInfo : " + selected + "/" + count + "/" + total);
                //数据帧结构：
                byte[] scene_name = new byte[64];
                // Each scene record is a 4-byte id plus a 64-byte name after the 16-byte header,
                // so 29 records fit in 2048 bytes.
                int pack_len = 4 + 64;
                for (int i = 0; i < count; i++) {
                    int offset = 16 + i * pack_len;
                    if (offset + pack_len >= buffer.length)
                        break;
                    int scene_id = P2PCommand.Packet.byteArrayToInt_Little(buffer, offset);
                    System.arraycopy(buffer, offset + 4, scene_name, 0, scene_name.length);
                    String sceneName = Tools.ExtTrim(scene_name);
                    JSONObject scene = new JSONObject();
                    scene.put("id", scene_id);
                    scene.put("name", sceneName);
                    // selected is true for the scene whose id matches the one at offset 0.
                    scene.put("selected", scene_id == selected);
                    scene.put("sensors", new JSONArray());
                    scenes.put(scene);
                }
            }
            // Each scene then gets its sensors through a separate GetSceneDetail request with a
            // fixed 3000 ms wait; a failed detail keeps the empty array.
            for (int k = 0; k < scenes.length(); k++) {
                JSONObject o = scenes.getJSONObject(k);
                JSONArray sensorsx = GetSceneDetail(roomId, o.optInt("id", -1), 3000);
                if (sensorsx != null) {
                    o.put("sensors", sensorsx);
                }
            }
            // No scenes returns null.
            if (scenes.length() > 0)
                return scenes;
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * 获取传感器信息
     */
    public JSONArray GetSensorInfo(int roomId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 1536;
            byte[] data = P2PCommand.SMsgAVIoctrlGetSensorLstReq.parseContent(roomId);
            // A 4096-byte reply is requested.
            byte[] buffer = new byte[2048 * 2];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                int total = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                P2PCommand.Packet.byteArrayToInt_Little(buffer, 8);
                int count = P2PCommand.Packet.byteArrayToInt_Little(buffer, 12);//数量
                JSONArray sensors = new JSONArray();
                // Same count rule as GetRoomInfo.
                if (count <= 0 || count >= total) {
                    count = total;
                }
                Tools.Log.Print(2, this.logTag + " GetSensorInfo : " + count + "/" + total);
                //数据帧结构：
                byte[] sensor_data = new byte[16];
                byte[] sensor_status = new byte[7];
                int pack_len = SensorToByte(null).length;
                for (int i = 0; i < count; i++) {
                    int offset = 16 + i * pack_len;
                    // 4096 bytes fit 84 records of 48: the last ends at 16 + 83 * 48 + 48 = 4064.
                    if (offset + pack_len >= buffer.length)
                        break;
                    System.arraycopy(buffer, offset + 4, sensor_data, 0, sensor_data.length);
                    System.arraycopy(buffer, offset + 4 + sensor_data.length, sensor_status, 0, sensor_status.length);
                    int sensorId = P2PCommand.Packet.byteArrayToInt_Little(buffer, offset);
                    String sensorName = Tools.ExtTrim(sensor_data);
                    JSONObject o = new JSONObject();
                    o.put("id", sensorId);
                    o.put("name", sensorName);
                    o.put("type", sensor_status[0]);
                    o.put("status", sensor_status[1]);
                    o.put("is_push_alarm_on", sensor_status[2]);
                    o.put("battery", sensor_status[3]);
                    o.put("is_siren_alarm_on", sensor_status[4]);
                    o.put("is_health_type", sensor_status[5]);
                    o.put("is_scene_affect", sensor_status[6]);
                    sensors.put(o);
                }
                // Returns the array even when empty.
                return sensors;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public int GetServiceType() {
        try {
            return serviceType[0];
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object() {
            }.getClass());
        }
        return -1;
    }

    public String GetSessionMode() {
        try {
            // Runs a fresh session check, unlike GetConnectionMode, which only reads the stored
            // value.
            JSONObject o = getSessionInfo();
            if (o != null)
                return o.get("NetMode").toString();
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object() {
            }.getClass());
        }
        // An empty string means the check failed.
        return "";
    }

    /**
     * 获取摄像机码流个数
     */
    public int GetStreamCount(int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter P2PTnnel GetStreamCount");
            int command = 808;
            byte[] data = P2PCommand.SMsgAVIoctrlGetSupportStreamReq.parseContent();
            byte[] buffer;
            // Sent on channel 0 as command 808.
            if ((buffer = SendCommandAndWaitResp(0, command, data, timeOut)) != null) {
                P2PCommand.SMsgAVIoctrlGetSupportStreamResp resp = new P2PCommand.SMsgAVIoctrlGetSupportStreamResp();
                // The stream count is the little-endian int at offset 0.
                resp.number = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                Tools.Log.Print(2, this.logTag + " P2PTnnel GetStreamCount SUCCESS : " + resp.number);
                return resp.number;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, this.logTag + " P2PTnnel GetStreamCount  FAIL");
        return -1;
    }

    /**
     * 读取码流配置
     */
    public int GetStreamCtrl(int streamId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object() {
                    }.getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 802;
                // The request carries the slot's device-side id.
                byte[] data = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(channelIds2[streamId]);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetStreamCtrlResp resp = new P2PCommand.SMsgAVIoctrlGetStreamCtrlResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    // quality is byte 4 alone.
                    resp.quality = buffer[4];
                    Tools.Log.Print(2, this.logTag + " Get StreamCtrl  : " + resp.quality);
                    return resp.quality;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object() {
                }.getClass()) + "  FAIL");
        return -1;
    }

    /**
     * 读取时区
     */
    public JSONObject GetTimeZone(int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 928;
            byte[] data = P2PCommand.SMsgAVIoctrlTimeZone.parseContent();
            byte[] buffer = new byte[512];
            // As in GetSDcardStatus, the array only sets the 512-byte reply length.
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                P2PCommand.SMsgAVIoctrlTimeZone resp = new P2PCommand.SMsgAVIoctrlTimeZone();
                // cbSize at 0, the support flag at 4, the GMT offset at 8 and the zone name from
                // byte 12.
                resp.cbSize = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                resp.nIsSupportTimeZone = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                resp.nGMTDiff = P2PCommand.Packet.byteArrayToInt_Little(buffer, 8);
                System.arraycopy(buffer, 12, resp.szTimeZoneString, 0, resp.szTimeZoneString.length);
                JSONObject rs = new JSONObject();
                rs.put("support_timezone", resp.nIsSupportTimeZone);
                rs.put("gmt_offset", resp.nGMTDiff);
                rs.put("time_zone", Tools.ExtTrim(resp.szTimeZoneString));
                return rs;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object() {
                }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * 获取视频亮度
     */
    public int GetVideoBrighness(int streamId, int isEIS, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 1064;
                // The request carries the device-side id and isEIS.
                byte[] data = P2PCommand.SMsgAVIoctrlGetBrightnessReq.parseContent(channelIds2[streamId], isEIS);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlGetBrightnessResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    // brightness is the little-endian int at offset 4.
                    resp.brightness = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                    Tools.Log.Print(2, this.logTag + " enter " +
                            Tools.GetFunctionName(new Object().getClass()) + " SUCCESS : " + resp.brightness);
                    return resp.brightness;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * 获取环境模式
     */
    public int GetVideoEnvironmentMode(int streamId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 866;
                // The request carries the slot's device-side id.
                byte[] data = P2PCommand.SMsgAVIoctrlGetEnvironmentReq.parseContent(channelIds2[streamId]);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetEnvironmentResp resp = new P2PCommand.SMsgAVIoctrlGetEnvironmentResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    // mode is byte 4 alone.
                    resp.mode = buffer[4];
                    Tools.Log.Print(2, this.logTag + " Get video environment mode  : " + resp.mode);
                    return resp.mode;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * 获取画面翻转模式
     */
    public int GetVideoFlipMode(int streamId, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 882;
                byte[] data = P2PCommand.SMsgAVIoctrlGetVideoModeReq.parseContent(channelIds2[streamId]);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetVideoModeResp resp = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    // mode is byte 5 alone.
                    resp.mode = buffer[5];
                    Tools.Log.Print(2, this.logTag + " Get video flip mode  : " + resp.mode);
                    return resp.mode;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * 获取输出制式
     */
    public int GetVideoOut(int streamId, int isEIS, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            if (streamId >= 0 && streamId < channelIds2.length && channelIds2[streamId] >= 0) {
                byte[] buffer;
                int command = 1078;
                byte[] data = P2PCommand.SMsgAVIoctrlGetVideoOutReq.parseContent(channelIds2[streamId], isEIS);
                if ((buffer = SendCommandAndWaitResp(streamId, command, data, timeOut)) != null) {
                    P2PCommand.SMsgAVIoctrlGetVideoOutResp resp = new P2PCommand.SMsgAVIoctrlGetVideoOutResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(buffer, 0);
                    // mode is the little-endian int at offset 4.
                    resp.mode = P2PCommand.Packet.byteArrayToInt_Little(buffer, 4);
                    return resp.mode;
                }
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public JSONObject GetWeekSchedule(int week, int timeOut) {
        try {
            Tools.Log.Print(2, this.logTag + " enter " +
                    Tools.GetFunctionName(new Object().getClass()));
            int command = 4170;
            // week is sent as one byte.
            byte[] data = P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte) week);
            byte[] buffer = new byte[512];
            if ((buffer = SendCommandAndWaitResp(0, command, data, buffer.length, timeOut)) != null) {
                P2PCommand.SMsgAVIoctrlWeekSchedule resp = new P2PCommand.SMsgAVIoctrlWeekSchedule();
                JSONObject rs = new JSONObject();
                resp.buffer = buffer;
                // Sunday to Saturday are reply bytes 1 to 7; byte 0 is not returned.
                rs.put("Sun", resp.buffer[1]);
                rs.put("Mon", resp.buffer[2]);
                rs.put("Tue", resp.buffer[3]);
                rs.put("Wed", resp.buffer[4]);
                rs.put("Thu", resp.buffer[5]);
                rs.put("Fri", resp.buffer[6]);
                rs.put("Sat", resp.buffer[7]);
                return rs;
            }
        } catch (Exception exception) {
            Tools.ExceptionMsgPrintOut(exception, new Object().getClass());
        }
        Tools.Log.Print(4, this.logTag + " " +
                Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public JSONArray GetWifiList(int timeoutMsec)
    {

        try
        {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] msgCmd = P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent();
            // Sent on channel 0 with a 2048-byte reply buffer.
            byte[] respBuf = SendCommandAndWaitResp(0, 832, msgCmd, 2048, timeoutMsec);

            if (respBuf != null)
            {

                JSONArray retWifiList = new JSONArray();

                P2PCommand.SMsgAVIoctrlListWifiApResp ap = new P2PCommand.SMsgAVIoctrlListWifiApResp();

                int wifiItemSize = P2PCommand.SWifiAp.getTotalSize();
                // The access-point count is the int at offset 0.
                ap.number = P2PCommand.Packet.byteArrayToInt_Little(respBuf, 0);
                int offset = 0;

                for (int i = 0; i < ap.number; i++)
                {
                    // Records start after the 4-byte count.
                    offset = 4 + (i * wifiItemSize);

                    // A record that would run past the reply ends the list.
                    if (offset + wifiItemSize > respBuf.length)
                    {
                        break;
                    }

                    byte[] ssid = new byte[32];

                    // Mode, encryption type, signal and status are the four bytes after the
                    // 32-byte SSID.
                    byte mode = respBuf[offset + 32];
                    byte enctype = respBuf[offset + 33];
                    byte signal = respBuf[offset + 34];
                    byte status = respBuf[offset + 35];

                    System.arraycopy(respBuf, offset, ssid, 0, ssid.length);

                    Tools.Log.Print(2, "SSID : " + new String(ssid, "UTF-8"));

                    JSONObject jsonObjectWifiItem = new JSONObject();

                    String ssidString = Tools.ExtTrim(ssid);

                    // Entries with an empty SSID after trimming are left out.
                    if (ssidString.length() > 0)
                    {

                        jsonObjectWifiItem.put("ssid", ssidString); //ssid表示WIFI名
                        jsonObjectWifiItem.put("mode", mode);
                        jsonObjectWifiItem.put("enctype", enctype);
                        jsonObjectWifiItem.put("signal", signal);
                        jsonObjectWifiItem.put("status", status);

                        retWifiList.put(jsonObjectWifiItem);

                    }

                }//for...

                // Returns the array even when empty.
                return retWifiList;
            }


        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return null;
    }

    @Override
    public boolean IsAlive()
    {

        try
        {
            // The periodic check runs only with a session, no connect in progress, and
            // lastActivityTime set by a successful connectSession.
            if (sessionId >= 0 && connecting == false && lastActivityTime > 0)
            {
                boolean controlAlive = false;
                try
                {

                    long controlCurrentTime = System.currentTimeMillis();

                    // A negative id in slot 0 counts as dead whatever else holds.
                    controlAlive = channelIds2[0] < 0 ? false : true;

                    //5秒查询一次
                    if (controlAlive && controlCurrentTime - lastActivityTime > 5 * 1000)
                    {

                        // getSessionInfo tries IOTC_Session_Check up to three times; null means
                        // the control channel is gone.
                        JSONObject sessionInfo = getSessionInfo();

                        if (sessionInfo != null)
                        {
                            controlAlive = true;
                        }
                        else
                        {
                            controlAlive = false;
                        }

                        // The time is updated on both outcomes, so the next check comes 5 seconds
                        // later.
                        lastActivityTime = controlCurrentTime; //更新活动时间

                        //控制通道断开直接关闭所有连接
                        if (controlAlive == false)
                        {
                            // A failed check releases the whole session before false is returned.
                            releaseSession(true);
                        }

                    }

                    return controlAlive;

                }
                catch (Exception ex)
                {

                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        // Reached when the periodic path is skipped or throws: alive then means session and
        // channel 0 both hold ids of 0 or more.
        return sessionId < 0 ? false : channelIds2[0] < 0 ? false : true;
    }

    public boolean IsAllChannelConnected()
    {
        try
        {
            // IsAlive may release the session, in which case the loop below breaks at once.
            boolean connected = IsAlive();

            for (int i = 0; i < channelStates.length; i++)
            {
                if (connected == false)
                {
                    break;
                }
                else if (channelIds2[i] < 0)
                {
                    // Closed slots are skipped rather than failing the check.
                    continue;
                }

                // Each open slot must be Connected, Retrieving or Streaming, all 2 or above.
                connected &= channelStates[i] >= ConnectStatus.Connected;
            }

            return connected;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return false;
    }

    public boolean IsConnected(int channel)
    {

        try
        {
            // IsAlive runs first and may itself release the session.
            if (IsAlive() == false)
            {
                return false;
            }


            if (channel < 0)
            {
                //检查所有通道

                for (int i = 0; i < channelStates.length; i++)
                {
                    // streamCount is the number of streams Start opened (-1 until then), so
                    // only those channels are checked; while it is not above 0 none is, and the
                    // method returns true once IsAlive passes.
                    if (i >= streamCount)
                    {
                        // Stops at streamCount, so slots beyond the opened streams are not
                        // checked.
                        break;
                    }

                    // An open slot whose state is below Connected triggers an on/off channel
                    // check.
                    if (channelIds2[i] >= 0 && channelStates[i] < ConnectStatus.Connected)
                    {

                        int ret = IOTCAPIs.IOTC_Sessioin_Channel_Check_ON_OFF(sessionId, channelIds2[i]);

                        if (ret < 0)
                        {
                            Tools.Log.Print(4, logTag + " Sessioin_Channel_Check ------------> " + Tools.GetIOTCAPIErrorDescription(ret));
                        }

                        // Release runs when the check fails or avIndex is 0 or more; either way
                        // false is returned.
                        if (avIndex >= 0 || ret < 0)
                        {
                            Release();
                        }

                        return false;
                    }
                }

                return true;

            }
            else
            {
                //检查指定通道
                if (channel < channelStates.length && channelIds2[channel] >= 0 && channelStates[channel] >= ConnectStatus.Connected)
                {
                    // A single slot counts as connected when its id is 0 or more and its state is
                    // 2 or above.
                    return true;
                }
            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsCreating()
    {
        return connecting;
    }

    public boolean IsOnly2_Camera()
    {
        // Returns true unconditionally.
        return true;
    }

    // 是否支持音视频在一个流里面输出
    public boolean IsSupportAVMux()
    {
        try
        {
            // Each IsSupport check reads the value avClientStart2 wrote into serviceType[0] during
            // the last OpenChannel, and a clear bit counts as supported. Before any channel opens,
            // or after a failed open, the value is -1 with every bit set, so every check returns
            // false.
            avInOneStream = (serviceType[0] & 0x400000) == 0 ? true : false;
            // This also overwrites avInOneStream, so calling it changes whether StartStream takes
            // the video-only path.
            return avInOneStream;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsSupportFW_Resend()
    {
        try
        {
            return (serviceType[0] & 0x200000) == 0 ? true : false;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsSupportMicrophone()
    {
        try
        {
            return (serviceType[0] & 1) == 0 ? true : false;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsSupportPIR()
    {
        try
        {
            return (serviceType[0] & 0x80000) == 0 ? true : false;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsSupportTalkBack()
    {
        try
        {
            return (serviceType[0] & 2) == 0 ? true : false;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean IsTalking()
    {
        // True while a talk service channel exists.
        return audioChannelId >= 0 ? true : false;
    }


    public boolean OpenChannel(int channel)
    {

        if (channel < 0)
        {
            // A negative channel returns false without logging.
            return false;
        }

        try
        {
            //通道不存在时才建立
            if (channel < 0 || channel >= channelCount || channelIds2[channel] < 0)
            {
                // No channel opens without a session.
                if (sessionId < 0)
                {
                    return false;
                }

                //判断用户名是否存在
                if (account == null || account.length() <= 0)
                {
                    // The default is stored in the field, so later opens and playback starts use
                    // it too.
                    account = "admin";
                }

            }
            else
            {
                //通道已经存在

                setConnectStatus(channel, ConnectStatus.Connected);

                // An already open slot is marked Connected and returns true without contacting the
                // device.
                return true;
            }

            // The slot reads Connecting while opening.
            setConnectStatus(channel, ConnectStatus.Connecting); //通道设置为连接中

            Tools.Log.Print(2, logTag + "  -------- try to open channel : " + channel);

            // Up to three open attempts.
            int remainTryTime = 3;

            if (channel < channelIds2.length && channelIds2[channel] < 0)
            {
                for (int tryCnt = 0; tryCnt < remainTryTime; tryCnt++)
                {

                    // Another thread may fill the slot between tries, which ends the retries.
                    if (channel >= channelIds2.length || channelIds2[channel] >= 0)
                    {
                        break;
                    }

                    // Both out-parameters are reset before each try, so values from an earlier try
                    // never survive into the checks that follow.
                    serviceType[0] = -1;
                    resend[0] = -1;

                    // The fourth argument is 8 on the first try and 0 on the retries; the slot
                    // index goes in as the channel.
                    channelIds2[channel] = AVAPIs.avClientStart2(
                            sessionId,
                            account,
                            password,
                            tryCnt == 0 ? 8 : 0,
                            serviceType,
                            channel, //通道
                            resend);

                    if (channelIds2[channel] >= 0)
                    {
                        break;
                    }
                    else if (channelIds2[channel] == -20009
                            || channelIds2[channel] == -20024
                            || channelIds2[channel] == -20015
                            || channelIds2[channel] == -20017
                            || channelIds2[channel] == -20018
                            || channelIds2[channel] == -20020
                            || channelIds2[channel] == -20023
                            || channelIds2[channel] == -20006
                            || channelIds2[channel] == -20007)
                    {
                        break;
                    }

                    Tools.Log.Print(2, logTag + " try to open channel fail : " + Tools.GetAVAPIErrorDescription(channelIds2[channel]));
                }
            }


            // serviceType[0] now holds the flags the IsSupport methods read.
            if (channelIds2[channel] >= 0)
            {

                setConnectStatus(channel, ConnectStatus.Connected);
                Tools.Log.Print(2, logTag + " channel " + channel + " had been builded : ID is " + channelIds2[channel]);
                Tools.Log.Print(2, logTag + " channel " + channel + " connection type : " + serviceType[0]);
                Tools.Log.Print(2, logTag + " channel " + channel + " support resend : " + resend[0]);
                // A set 0x800 bit is logged as multi-channel support.
                Tools.Log.Print(2, logTag + " channel " + channel + " support MultiChannel : " + ((serviceType[0] & 0x800) > 0 ? true : false));
                Tools.Log.Print(2, logTag + "  -------- open channel success --------");
                return true;

            }
            else
            {

                Tools.Log.Print(4, logTag + " channel can't be builded : " + channel + " -> " + Tools.GetAVAPIErrorDescription(channelIds2[channel]) + "/" + channelIds2[channel] + "/" + serviceType[0]);

                // Any failure marks the slot Disconnect first.
                setConnectStatus(channel, ConnectStatus.Disconnect);

                // For these two codes the session is released before WrongPassword is set;
                // releaseSession writes Disconnect to every slot, so setting WrongPassword
                // afterwards keeps it from being overwritten.
                if (channelIds2[channel] == -20009
                        || channelIds2[channel] == -20024)
                {

                    releaseSession(true);

                    setConnectStatus(channel, ConnectStatus.WrongPassword); //错误的密码;

                    Tools.Log.Print(4, logTag + " used error password : " + account);

                }

            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        Tools.Log.Print(4, logTag + "  -------- open channel FAIL --------");

        return false;
    }


    public boolean PausePlayback(int recordType, P2PCommand.STimeDay timeDay, int timeout, int timeoutMsec)
    {

        boolean retValue = false;

        try
        {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // The first field is recordType + timeout and the second 0; a null timeDay sends 16
            // zero bytes.
            byte[] msgCmd = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(recordType + timeout,
                                                                           0,
                                                                           0,
                                                                           (timeDay != null ? timeDay.toByteArray() : new byte[16]));

            // Any reply counts as success.
            byte[] respBuf = SendCommandAndWaitResp(0, 794, msgCmd, timeoutMsec);

            if (respBuf != null)
            {

                Tools.Log.Print(2, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");

                retValue = true;

            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        if (retValue == false)
        {
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return retValue;
    }


    public int RecvAudioRawData(int channel, byte[] frameInfoBuf, byte[] recvBuf, int[] ix_SendOut)
    {

        try
        {
            // Passes the slot's id straight to avRecvAudioData and returns its result; an index
            // outside channelIds2 throws and -1 is returned.
            return AVAPIs.avRecvAudioData(channelIds2[channel],
                                          frameInfoBuf,
                                          frameInfoBuf.length,
                                          recvBuf,
                                          recvBuf.length,
                                          ix_SendOut);

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return -1;
    }

    public int RecvVideoRawData(int channel, byte[] frameInfoBuf, byte[] recvBuf, int[] ix_SendOut)
    {

        try
        {
            // Passes the slot's id straight to avRecvFrameData and returns its result.
            return AVAPIs.avRecvFrameData(channelIds2[channel],
                                          frameInfoBuf,
                                          frameInfoBuf.length,
                                          recvBuf,
                                          recvBuf.length,
                                          ix_SendOut);

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return -1;

    }


    public int RecvVideoRawData2(int channel, byte[] frameInfoBuf, byte[] recvBuf, int[] ix_SendOut)
    {

        try
        {

            // Out-parameters the library fills with the buffer size, frame size and frame number.
            int[] outBufSize = { 0 };
            int[] outFrmSize = { 0 };
            int[] frameIndex = { 0 };

            int result = AVAPIs.avRecvFrameData2(
                    channelIds2[channel],
                    frameInfoBuf,
                    frameInfoBuf.length,
                    outBufSize,
                    outFrmSize,
                    recvBuf,
                    recvBuf.length,
                    frameIndex,
                    ix_SendOut
            );

            if (result < 0)
            {
                return result;
            }

            // A frame is accepted only when the result equals both size out-values: 4000 with a
            // frame size of 5000 returns -1.
            if (result == outBufSize[0] && result == outFrmSize[0])
            {
                return result;
            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return -1;

    }

    @Override
    public boolean Release()
    {

        try
        {
            // Always a forced release, so it does not wait for a connect in progress.
            return releaseSession(true);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return false;
    }

    public boolean RemoveRoomInfo(int groupID, int roomID, int timeoutMsec)
    {

        boolean retValue = false;
        try
        {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // The request carries the group and room ids.
            byte[] msgCmd = P2PCommand.SMsgAVIoctrlSetDelRoomReq.parseContent(groupID, roomID);
            // Any 2048-byte reply counts as success.
            byte[] respBuf = SendCommandAndWaitResp(0, 1554, msgCmd, 2048, timeoutMsec);

            if (respBuf != null)
            {

                Tools.Log.Print(2, logTag + " remove room :  " + roomID + " SUCCESS");

                retValue = true;

            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        if (retValue == false)
        {
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return retValue;
    }

    public boolean RemoveSceneInfo(int groupId, int sceneId, int timeoutMsec)
    {

        boolean retValue = false;

        try
        {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // The request carries the group and scene ids.
            byte[] msgCmd = P2PCommand.SMsgAVIoctrlSetDelSceneReq.parseContent(groupId, sceneId);

            byte[] respBuf = SendCommandAndWaitResp(0, 1570, msgCmd, 2048, timeoutMsec);

            if (respBuf != null)
            {

                Tools.Log.Print(2, logTag + " remove scene : " + sceneId + " SUCCESS");

                retValue = true;
            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        if (retValue == false)
        {
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return retValue;
    }

    public boolean RemoveSensorInfo(int groupID, int sensorID, int timeoutMsec)
    {
        boolean retValue = false;

        try
        {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // The request carries the group and sensor ids.
            byte[] msgCmd = P2PCommand.SMsgAVIoctrlSetDelSensorReq.parseContent(groupID, sensorID);

            byte[] respBuf = SendCommandAndWaitResp(0, 1542, msgCmd, 2048, timeoutMsec);

            if (respBuf != null)
            {

                Tools.Log.Print(2, logTag + " remove sensor : " + sensorID + " SUCCESS");

                retValue = true;

            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        if (retValue == false)
        {
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return retValue;
    }

    //重新请求音频
    public boolean RequestAudioLiveStreamAgain(int channel, boolean forceReset)
    {
        try
        {
            // resetFirst is true here, so command 769 goes out before 768.
            return RequestAudioLiveStreamAgain(channel, true, forceReset);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean RequestAudioLiveStreamAgain(final int channel, final boolean resetFirst, boolean forceReset)
    {

        try
        {


            // The request steps are wrapped in a Runnable so forceReset can choose whether they
            // run on a new thread.
            Runnable requestRunnable = new Runnable()
            {

                @Override
                public void run()
                {

                    try
                    {

                        // With audioChannelOpen, slot 0's buffer is cleared and its device-side id
                        // goes in the request, though the command is still sent on the given
                        // channel.
                        if (audioChannelOpen)
                        {

                            ClearAudioBuffer(0);

                            if (resetFirst)
                            SendCommand(channel, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[0]));

                            // SendCommand returns true for 768 whenever the session and slot are
                            // open, so success here means the request was attempted.
                            if (SendCommand(channel, 768, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[0])))
                            {
                                Tools.Log.Print(2, logTag + "-------- start audio stream again success --------");
                                return;
                            }

                        }
                        else
                        {

                            ClearAudioBuffer(channel);

                            if (resetFirst)
                            SendCommand(channel, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel]));

                            if (SendCommand(channel, 768, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel])))
                            {
                                Tools.Log.Print(2, logTag + "-------- start audio stream again success --------");
                                return;
                            }

                        }
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    }

                    Tools.Log.Print(3, logTag + "-------- start audio stream again FAIL --------");

                }
            };


            // forceReset decides only whether the request runs on a new thread; the method returns
            // true without waiting for its outcome.
            if (forceReset)
            {
                //异步执行
                new Thread(requestRunnable).start();
            }
            else
            {
                //直接执行
                requestRunnable.run();
            }

            return true;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    //重新请求视频(是否异步操作)
    public boolean RequestVideoLiveStreamAgain(int channel, boolean forceReset)
    {

        try
        {
            // resetFirst is true here, so command 767 goes out before 511.
            return RequestVideoLiveStreamAgain(channel, true, forceReset);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean RequestVideoLiveStreamAgain(final int channel, final boolean resetFirst, boolean forceReset)
    {

        try
        {

            Runnable requestRunnable = new Runnable()
            {

                @Override
                public void run()
                {

                    try
                    {

                        // The slot's video buffers are cleared before the request.
                        ClearVideoBuffer(channel);

                        if (resetFirst)
                        SendCommand(channel, 767, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel]));

                        //请求视频
                        if (SendCommand(channel, 511, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel])))
                        {

                            P2PCommand.Packet.intToByteArray_Little(channelIds2[channel]);

                            // The log line includes the connection mode read from sessionInfo.
                            Tools.Log.Print(2, logTag + "  -------- start video stream again success ("+ GetConnectionMode() +") --------");

                            return;
                        }

                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    }

                    Tools.Log.Print(3, logTag + "  -------- start video stream again FAIL ("+ GetConnectionMode() +") --------");

                }
            };

            // As with audio, forceReset chooses a new thread and true is returned at once.
            if (forceReset)
            {
                //异步执行
                new Thread(requestRunnable).start();
            }
            else
            {
                //直接执行
                requestRunnable.run();
            }

            return true;

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public boolean Reset(String logTag, String userName, String userPwd)
    {
        try
        {

            //已连接且参数未变化时不进行重置
            if (sessionId >= 0 && channelIds2[0] >= 0 && this.logTag.equals(logTag) && this.account.equals(userName) && this.password.equals(userPwd))
            {
                // Unchanged settings on a live session return false and start no thread.
                return false;
            }

            // The fields are updated before the thread starts, so the reconnect uses the new
            // values.
            this.logTag = logTag;
            this.account = userName;
            this.password = userPwd;

            // Stop, connect and Start run on a new thread, so Reset returns true before
            // reconnecting.
            new Tools.SafeThread(Tools.GetFunctionName(new Object(){}.getClass()))
            {

                @Override
                public void Processor()
                {
                    P2PTunnel.this.Stop();
                    // Unlike the constructor, the account is passed on, so userName reaches
                    // avClientStart2; channelCount - 1 keeps the slot count.
                    P2PTunnel.this.connect(P2PTunnel.this.logTag, channelCount - 1, account, password, commandTimeout);
                    P2PTunnel.this.Start();
                }
            }.start();

            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return false;
    }

    public void ResetAudioPKCount()
    {
        // Both counters restart from zero.
        audioPkCount = 0;
        audioFailCount = 0;
    }

    public boolean SendCommand(final int channel, int ioType, byte[] ioctrlBuf)
    {
        // Defaults to three tries.
        return SendCommand(channel, ioType, ioctrlBuf, 3);
    }

    public boolean SendCommand(final int channel, final int ioType, byte[] ioctrlBuf, int resendCount)
    {

        try
        {

            if (channel < 0 || channel >= channelIds2.length)
            {
                // An index outside channelIds2 returns false.
                return false;
            }

            int curChanelId = -1;

            if (channel < channelIds2.length && channel >= 0)
            {
                curChanelId = channelIds2[channel];
            }
            else
            {
                curChanelId = 0xff;
            }

            // Nothing is sent without a session, an open slot and a body; those cases return
            // false.
            if (sessionId >= 0 && curChanelId >= 0 && ioctrlBuf != null)
            {

                //重发次数
                resendCount = resendCount <= 0 ? 1 : resendCount;
                resendCount = resendCount > 3 ? 3 : resendCount;

                int _ret = -20000;

                for (int i = 0; i < resendCount; i++)
                {

                    //验证sessionId可用性
                    if (sessionId < 0 || channelIds2[channel] < 0)
                    {
                        // The slot is re-read each pass, so a release during the retries stops
                        // them.
                        break;
                    }

                    // curChanelId was read before the loop, so every try uses the id from the
                    // start.
                    _ret = AVAPIs.avSendIOCtrl(curChanelId, ioType, ioctrlBuf, ioctrlBuf.length);
                    Tools.Log.Print(0, "SendCommand avSendIOCtrl -> cmd : " + ioType + "; _ret : " + _ret);

                    //(-20021)错误时稍后重发一次
                    if (_ret == -20021)
                    {
                        // One extra try after 100 ms, not counted against resendCount.
                        Thread.sleep(100);
                        _ret = AVAPIs.avSendIOCtrl(curChanelId, ioType, ioctrlBuf, ioctrlBuf.length);
                        Tools.Log.Print(0, "Resend avSendIOCtrl -> cmd : " + ioType + "; _ret : " + _ret);
                    }

                    //命令发送成功
                    if (_ret >= 0)
                    {
                        break;
                    }

                    // A 5 ms pause separates tries.
                    Thread.sleep(5);
                }

                //这几个命令发送后只确定是否发送成功,不等待返回确认
                if (ioType == 511) //启动视频
                {
                    // These command types return true whatever the send result, so a failed send
                    // is not reported to the caller and no listener thread starts.
                    return true;
                }
                else if (ioType == 767) //停止视频
                {
                    return true;
                }
                else if (ioType == 768) //启动音频
                {
                    return true;
                }
                else if (ioType == 769) //停止音频
                {
                    return true;
                }
                else if (ioType == 848)
                {
                    return true;
                }
                else if (ioType == 849)
                {
                    return true;
                }
                else if (ioType == 1096)
                {
                    return true;
                }
                else if (ioType == 4099)
                {
                    return true;
                }
                else if (ioType == 4098)
                {
                    return true;
                }

                if (_ret < 0 && _ret != -20021)
                {

                    Tools.Log.Print(4, "SendCommand FAIL : " + ioType + "/" + Tools.GetAVAPIErrorDescription(_ret));

                    // These two codes release the whole session before false is returned.
                    if (_ret == -20015)
                    {
                        //关闭session
                        releaseSession(true);
                    }

                    if (_ret == -20016)
                    {
                        releaseSession(true);
                    }

                    return false;

                }
                else
                {
                    //命令发送成功后回调
                    if (commandCallback != null)
                    {
                        //和命令操作异步执行
                        new Thread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                try
                                {
                                    byte[] recvBuf = new byte[1024 * 2];
                                    GetCommand(channel, ioType + 1, recvBuf, 3000);

                                }
                                catch (Exception ex)
                                {
                                    Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                                }
                            }
                        }).start();
                    }


                    return true;
                }

            }

        }
        catch (Exception ex)
        {
            try
            {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
            }
        }

        return false;
    }

    public byte[] SendCommandAndWaitResp(int channelId, int ioType, byte[] ioctrlBuf, int timeout)
    {

        try
        {
            // Defaults to a 1024-byte reply buffer.
            return SendCommandAndWaitResp(channelId, ioType, ioctrlBuf, 1024, timeout);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }

        return null;
    }

    public byte[] SendCommandAndWaitResp(int subsystemId, int msgType, byte[] data, int expectRespLen, int timeoutMs) {

        try {

            // Serialises round trips made through this method only; GetCommand calls elsewhere,
            // such as the SendCommand listener thread, are not covered by the lock.
            synchronized (channelIds2) {

                // The slot must be in range and open, or null is returned without sending.
                if (subsystemId >= 0 && subsystemId < channelIds2.length && channelIds2[subsystemId] >= 0) {

                    if (SendCommand(subsystemId, msgType, data, 3)) {

                        // The reply buffer has the caller's length and is returned whole, whatever
                        // the received length.
                        byte[] rtn = new byte[expectRespLen];

                        // The response type is the request type plus one
                        if (GetCommand(subsystemId, msgType + 1, rtn, timeoutMs)) {

                            Tools.Log.Print(0, "SendCommandAndWaitResp : " + (msgType + 1) + "; data length : " + rtn.length);

                            return rtn;

                        }

                    }

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log.Print(4, Tools.GetFunctionName(new Object() {
        }.getClass()) + " FAIL : " + msgType);

        // Null is the only failure signal, whether from a closed slot, a failed send or a timeout.
        return null;

    }

    public boolean SendKeepAliveCMD() {

        try {

            if (sessionId >= 0) {

                // The send result is ignored, so true only says a session id was present.
                SendCommand(0, 1096, keepAlivePayload, 2);
                Tools.Log.Print(0, logTag + " SendKeepAliveCMD");
                return true;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return false;

    }

    public byte[] SensorToByte(JSONObject obj) {

        try {

            // A 48-byte record: id at 0-3, name at 4-19, seven flag bytes at 20-26, and zero bytes
            // after.
            byte[] data = new byte[48];

            // A null object returns the zero record, which callers use to learn the record size.
            if (obj != null) {

                // A missing id is written as -1.
                byte[] idBytes = P2PCommand.Packet.intToByteArray_Little(obj.optInt("id", -1));
                String name = obj.optString("name", null);

                System.arraycopy(idBytes, 0, data, 0, idBytes.length);// ID (4 bytes)
                // A missing "name" makes name null, and the resulting exception makes this method
                // return null. At most 16 name bytes are copied, starting at offset 4.
                System.arraycopy(name.getBytes(), 0, data, 4, Math.min(name.getBytes().length, 16)); // Name (16 bytes)
                // A missing type or status becomes -1, which is stored as the byte 0xFF.
                data[20] = (byte) obj.optInt("type", -1);
                data[21] = (byte) obj.optInt("status", -1);
                data[22] = (byte) (obj.optInt("is_push_alarm_on", 0));

                data[23] = (byte) (obj.optInt("battery", 0));
                data[24] = (byte) (obj.optInt("is_siren_alarm_on", 0));
                data[25] = (byte) (obj.optInt("is_health_type", 0));
                data[26] = (byte) (obj.optInt("is_scene_affect", 0));

            }

            return data;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            return null;
        }

    }

    public void SetAVInOneStream(boolean singleStream) {

        try {

            // StartStream and StartStreamThread read this on their next call.
            avInOneStream = singleStream;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    public void SetAVSingleMode(boolean isAVSingle) {

        try {

            // Sets audioChannelOpen, the flag that routes audio and video receive through slot 0.
            audioChannelOpen = isAVSingle;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    @Override
    public boolean SetAVSync(boolean sync) {

        try {

            // The new value takes effect on VideoThread's next pass.
            avSync = sync;

            // The timestamp bases are cleared so the running threads restart their timing from the
            // next frame.
            lastAudioTimeMs = -1;
            lastAudioDelta = -1;
            audioRefTimeMs = -1;
            videoRefTimeMs = -1;

            Tools.Log.Print(0, logTag + " SetAVSync : " + avSync);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        // Returns true on every path.
        return true;

    }

    public boolean SetAVSync(boolean sync, long AVSyncInterval, boolean extra) {

        try {

            SetAVSync(sync);

            // extra and the interval are set after SetAVSync has reset the bases.
            avSyncExtra = extra;
            _AVSyncInterval = AVSyncInterval;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return true;

    }

    public boolean SetArmSchedule(int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // One byte built by the response class's parseContent; command 4128 is also what
            // SetPirSchedule sends.
            byte[] request = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte) enable);

            byte[] resp = SendCommandAndWaitResp(0, 4128, request, timeoutMs);

            // Any reply counts as success.
            if (resp != null) {

                Tools.Log.Print(2, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
                return true;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public boolean SetArm_DisArmSchedule(byte[] request) {

        try {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // True means the request was sent; no reply is awaited.
            return SendCommand(0, 4152, request, commandTimeout);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        }

        return false;
    }

    public boolean SetAudio(int channel, boolean open) {

        try {

            // open selects 768, otherwise 769.
            int command = open ? 768 : 769;

            // Same routing as RequestAudioLiveStreamAgain: with audioChannelOpen, slot 0 is
            // cleared and its id is sent.
            if (audioChannelOpen) {

                ClearAudioBuffer(0);

                // SendCommand returns true for 768 and 769 whenever the slot is open, so true
                // means the request was attempted.
                if (SendCommand(channel, command, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[0]))) {

                    Tools.Log.Print(2, logTag + "-------- SetAudio : " + open + "; is Success.");
                    return true;

                } else {

                    Tools.Log.Print(2, logTag + "-------- SetAudio : " + open + "; is Fail.");

                }

            } else {

                ClearAudioBuffer(channel);

                if (SendCommand(channel, command, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[channel]))) {
                    Tools.Log.Print(2, logTag + "-------- SetAudio : " + open + "; is Success.");
                    return true;
                } else {
                    Tools.Log.Print(2, logTag + "-------- SetAudio : " + open + "; is Fail.");
                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return false;

    }

    public void SetBufferSize(int supportMaxFPS) {

        try {

            // lock
            {

                synchronized (this) {

                    // The value goes straight to avClientSetMaxBufSize, replacing the 512 * 1024
                    // set at initialisation; the call takes no channel, so it is not tied to this
                    // tunnel.
                    AVAPIs.avClientSetMaxBufSize(supportMaxFPS);
                    Tools.Log.Print(2, logTag + " SetBufferSize : " + supportMaxFPS);

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    public boolean SetDaylight(int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // The request carries enable, and any reply counts as success.
            byte[] resp = SendCommandAndWaitResp(0, 4184, P2PCommand.SMsgAVIoctrlSetDaylightReq.parseContent(enable), timeoutMs);

            if (resp != null) {

                Tools.Log.Print(2, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS : ");
                return true;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public int SetDeviceAlarm(int channel, int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the device-side id and enable.
                byte[] resp = SendCommandAndWaitResp(channel, 1072,
                        P2PCommand.SMsgAVIoctrlSetDeviceAlarmReq.parseContent(channelIds2[channel], enable), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp set = new P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp();

                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    // result is the little-endian int at offset 4.
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);

                    return set.result;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;

    }

    public int SetDeviceBuzzer(int channel, int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the device-side id and enable.
                byte[] resp = SendCommandAndWaitResp(channel, 1088,
                        P2PCommand.SMsgAVIoctrlSetDeviceBuzzerReq.parseContent(channelIds2[channel], enable), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp set = new P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp();

                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    // result is the little-endian int at offset 4.
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);

                    return set.result;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;

    }

    public void SetDropFrameEnable(boolean enable) {

        try {

            // Stored and logged; the value is kept for later reads.
            dropFrameEnabled = enable;
            Tools.Log.Print(0, logTag + " SetDropFrameEnable : " + dropFrameEnabled);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

    }

    public boolean SetEventRecordingTime(byte[] data, int length) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // The body is built from data by the response class's parseContent.
            byte[] request = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent(data);

            // The length argument is the wait in ms, and the reply buffer is the request's length.
            byte[] resp = SendCommandAndWaitResp(0, 4132, request, request.length, length);

            if (resp != null) {
                return true;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public void SetFPSCalcInterval(int fpsCalcInterval) {
        // VideoThread reads the new window on its next pass.
        this.fpsCalcInterval = fpsCalcInterval;
    }

    public void SetForceRLYMode(boolean useRLY) {
        // connectSession reads it on each dial attempt.
        forceRelay = useRLY;
    }

    public boolean SetFormatStorage(int storageId, int command, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // storageId is used as the slot index.
            if (storageId >= 0 && storageId < channelIds2.length && channelIds2[storageId] >= 0) {

                // Command 896 carries the slot's device-side id.
                byte[] resp = SendCommandAndWaitResp(
                        storageId,
                        896,
                        P2PCommand.SMsgAVIoctrlFormatExtStorageReq.parseContent(channelIds2[storageId]),
                        timeoutMs
                );

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlFormatExtStorageResp set = new P2PCommand.SMsgAVIoctrlFormatExtStorageResp();

                    // A positive byte 5 returns true; a reply with 0 or a negative byte there
                    // returns false without the failure log.
                    set.result = resp[5];

                    if (set.result > 0) {

                        return true;

                    }

                    return false;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public JSONObject SetFwUpgradeCtrl(int channel, byte command, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                JSONObject result = new JSONObject();

                byte[] resp = SendCommandAndWaitResp(
                        channel,
                        1030,
                        P2PCommand.SMsgAVIoctrlFwUpgradeCtrlReq.parseContent(channelIds2[channel], command),
                        timeoutMs
                );

                if (resp != null) {

                    // All buffers of the slot are cleared once any reply arrives.
                    ClearAllBuffer(channel);

                    P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp set = new P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp();

                    // Status bytes are 0 and 1; versions are little-endian ints at 4 and 8.
                    set.rxStatus = resp[0];
                    set.txStatus = resp[1];
                    set.rxVersion = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);
                    set.txVersion = P2PCommand.Packet.byteArrayToInt_Little(resp, 8);

                    result.put("rx_status", set.rxStatus);
                    result.put("tx_status", set.txStatus);
                    result.put("rx_version", set.rxVersion);
                    result.put("tx_version", set.txVersion);

                    // The four puts above always fill the object, so any reply is returned.
                    if (result.length() > 0) {

                        return result;

                    }

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");

        return null;

    }

    public void SetGetCommandCallback(ICommandCallback commandCallback) {
        // Takes effect for later GetCommand calls; StartAllCommandCallback needs it set first.
        this.commandCallback = commandCallback;
    }

    public boolean SetLiveViewTimeOut(byte[] request, int length) {

        try {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // A copy of request is sent. The length argument is not used. A null request or a
            // send that throws returns false.
            SendCommand(0, 4140, request.clone(), 2);

            // True once the send has been attempted, whatever its result.
            return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return false;

    }

    public boolean SetMDStatus(int channel, int enable, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the slot index and enable.
                byte[] resp = SendCommandAndWaitResp(channel, 4197,
                        P2PCommand.SMsgAVIoctrlSetIsMD_EnableReq.parseContent(channel, enable), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp set = new P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp();

                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 1);

                    // Any reply returns true.
                    return true;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public int SetMoitionDetectMode(int channel, int mode, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the device-side id and mode.
                byte[] resp = SendCommandAndWaitResp(channel, 804,
                        P2PCommand.SMsgAVIoctrlSetMotionDetectReq.parseContent(channelIds2[channel], mode), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetMotionDetectResp set = new P2PCommand.SMsgAVIoctrlSetMotionDetectResp();

                    // The result is byte 0 alone.
                    set.result = resp[0];

                    Tools.Log.Print(2, logTag + " SetMoitionDetectMode  : " + set.result);

                    return set.result;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;

    }

    public int SetOverWritingMode(int channel, int mode, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the device-side id and mode.
                byte[] resp = SendCommandAndWaitResp(channel, 1046,
                        P2PCommand.SMsgAVIoctrlSetOverWritingReq.parseContent(channelIds2[channel], mode), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetOverWritingResp set = new P2PCommand.SMsgAVIoctrlSetOverWritingResp();

                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    // result is the little-endian int at offset 4.
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 4);

                    return set.result;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return -1;

    }

    public boolean SetPIRStatus(int channel, int sensitivity, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {

                // The request carries the slot index and sensitivity.
                byte[] resp = SendCommandAndWaitResp(channel, 4201,
                        P2PCommand.SMsgAVIoctrlSetIsPirSensitivityReq.parseContent(channel, sensitivity), timeoutMs);

                if (resp != null) {

                    P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp set = new P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp();

                    set.channel = P2PCommand.Packet.byteArrayToInt_Little(resp, 0);
                    set.result = P2PCommand.Packet.byteArrayToInt_Little(resp, 1);

                    // Any reply returns true.
                    return true;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public boolean SetPTZ(int channel, int type, int sp, int times) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // Sent without waiting for a reply; type and sp fill the first two fields, then three
            // zero bytes and the channel.
            if (SendCommand(
                    channel,
                    4097,
                    P2PCommand.SMsgAVIoctrlPtzCmd.parseContent((byte) type, (byte) sp, (byte) 0, (byte) 0, (byte) 0, (byte) channel)
            )) {

                return true;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

        return false;

    }

    public byte[] SetPairCamera(int model, int timeoutMs) {

        try {

            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // The model value is sent as one byte; the raw 64-byte reply is returned.
            byte[] rtn = SendCommandAndWaitResp(0, 4146, new byte[]{(byte) model}, 64, timeoutMs);

            if (rtn != null) {

                Tools.Log.Print(2, logTag + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");

                return rtn;

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");

        return null;

    }

    public boolean SetPassword(int sn, String oldPsw, String newPsw, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            if (sn >= 0 && sn < channelIds2.length && channelIds2[sn] >= 0) {

                // Old and new passwords go in one request; any reply counts as success.
                byte[] resp = SendCommandAndWaitResp(sn, 818,
                        P2PCommand.SMsgAVIoctrlSetPasswdReq.parseContent(
                                oldPsw, newPsw
                        ), timeoutMs);

                if (resp != null) {

                    return true;

                }

            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");

        return false;

    }

    public boolean SetPirSchedule(int index, int length, JSONArray data, int timeoutMs) {

        try {

            Tools.Log.Print(2, "" + logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // Byte 0: camera, then five blocks of 7 days: week, start hour, start minute, end hour, end minute
            byte[] request = new byte[36];
            // i starts at 0 and is incremented after reading the camera from element 0, then the
            // loop resets it.
            int i = 0;
            request[i] = (byte) Integer.parseInt(data.getJSONObject(i++).get("Camera").toString());
            for (i = 0; i < 7; i++) {
                // Day 0 fills bytes 1, 8, 15, 22 and 29, matching the layout GetPirSchedule reads.
                request[i + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("week").toString());
                request[i + 7 + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("StartDateHour").toString());
                request[i + 14 + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("StartDateMinute").toString());
                request[i + 21 + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("EndDateHour").toString());
                request[i + 28 + 1] = (byte) Integer.parseInt(data.getJSONObject(i).get("EndDateMinute").toString());
            }
            // Any response counts as success. A failed send, no response or a JSON that does not
            // parse returns false.
            if (SendCommandAndWaitResp(0, 4128, request, request.length, timeoutMs) != null)
                return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return false;

    }

    public boolean SetPlaybackCBR(long bitRate, int timeOut) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // bitRate is packed as a little-endian long and a 4-byte reply is expected.
            if (SendCommandAndWaitResp(0,
                    4164, P2PCommand.Packet.longToByteArray_Little(bitRate), 4, timeOut) != null)
                return true;


        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return false;
    }

    public int SetRECaudiogMode(int channel, byte mode, int timeOut) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // The request carries the device-side id and mode.
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        4190, P2PCommand.SMsgAVIoctrlSetRECaudioReq.parseContent(channelIds2[channel], mode), timeOut);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlGetRECaudioResp psRes = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
                    psRes.RecDisableAudio = recvBuff[0];
                    // Any positive byte 0 gives 1, anything else 0.
                    return psRes.RecDisableAudio > 0 ? 1 : 0;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetRecordingDuration(int channel, int duration, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        1050, P2PCommand.SMsgAVIoctrlSetRecordingDurationReq.parseContent(channelIds2[channel], duration), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetRecordingDurationResp resp = new P2PCommand.SMsgAVIoctrlSetRecordingDurationResp();
                    // The response is two little-endian ints at offsets 0 and 4, and the second is
                    // returned. Example: 01 00 00 00 02 00 00 00 gives channel = 1, result = 2, return 2.
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    // The channel is read first but only result is returned.
                    resp.result = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 4);
                    return resp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetRecordingEnable(int channel, int enable, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // The request carries the device-side id and enable.
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        1060, P2PCommand.SMsgAVIoctrlSetRecordingSetupReq.parseContent(channelIds2[channel], enable), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetRecordingSetupResp psResp = new P2PCommand.SMsgAVIoctrlSetRecordingSetupResp();
                    psResp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    // result is the little-endian int at offset 4.
                    psResp.result = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 4);
                    return psResp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetRecordingMode(int channel, int mode, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        784, P2PCommand.SMsgAVIoctrlSetRecordReq.parseContent(channelIds2[channel], mode), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetRecordResp _resp = new P2PCommand.SMsgAVIoctrlSetRecordResp();
                    // The result is byte 0 alone.
                    _resp.result = recvBuff[0];
                    Tools.Log.Print(2, logTag + " SetRecordingMode  : " + _resp.result);
                    return _resp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetResolution(int channel, byte resolution, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        1066, P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent(channelIds2[channel], resolution), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetResolutionResp sResponse = new P2PCommand.SMsgAVIoctrlSetResolutionResp();
                    // result is the little-endian int at offset 4.
                    sResponse.result = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 4);
                    Tools.Log.Print(2, logTag + " Set Resolution : " + resolution);
                    return sResponse.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public boolean SetRoomInfo(int action, JSONObject room, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            int roomID = room.optInt("id", -1);
            JSONArray roomSensor = room.optJSONArray("sensors");
            // A room without a positive id returns false without sending.
            if (roomID <= 0)
                return false;

            String roomNmae = room.optString("name", null);

            // The edit buffer is 1024 bytes: id at 0-3, name from 4, the sensor count at 68 and
            // sensor ids from 72.
            byte[] editBuff = new byte[1024];
            P2PCommand.Packet.intToByteArray_Little(roomID);
            byte[] name = roomNmae.getBytes("UTF-8");
            System.arraycopy(P2PCommand.Packet.intToByteArray_Little(roomID), 0, editBuff, 0, 4);
            System.arraycopy(name, 0, editBuff, 4, name.length);
            // sensor ids follow the 68-byte header and the 4-byte count
            int sensorIndex = 72;
            for (int i = 0; i < roomSensor.length(); i++) {
                int sID = roomSensor.optInt(i, 0);
                // Ids of 0 or less are skipped; ids 5, 0 and 7 pack two ids, ending sensorIndex at
                // 80, so the count is (80 - 72) / 4 = 2.
                if (sID > 0) {
                    System.arraycopy(P2PCommand.Packet.intToByteArray_Little(sID), 0, editBuff, sensorIndex, 4);
                    sensorIndex += 4;
                }
            }
            // The count written is the number of ids packed above.
            System.arraycopy(P2PCommand.Packet.intToByteArray_Little((sensorIndex - 72) / 4), 0, editBuff, 68, 4);

            // Any reply counts as success.
            if (SendCommandAndWaitResp(0,
                    1552, P2PCommand.SMsgAVIoctrlSetEditRoomReq.parseContent(action, editBuff), timeout) != null)
                return true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean SetSceneDetail(int action, JSONObject scene, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            JSONArray sensors = scene.optJSONArray("sensors");

            // A scene without a sensors array returns false.
            if (sensors == null)
                return false;
            byte[] sceneDta = null;

            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensor = sensors.getJSONObject(i);
                // Each sensor becomes a 48-byte record, and the records are packed back to back.
                byte[] sensorBytes = SensorToByte(sensor);
                if (sceneDta == null) {
                    // The data array is sized on the first sensor; with no sensors it stays null
                    // and the send below throws, returning false.
                    sceneDta = new byte[sensors.length() * sensorBytes.length];
                }
                System.arraycopy(sensorBytes, 0, sceneDta, i * sensorBytes.length, sensorBytes.length);
            }

            // The fields passed are action, scene id, sensor count, 0, 10, data length and data,
            // with a 2048-byte reply.
            if (SendCommandAndWaitResp(0,
                    1568, P2PCommand.SMsgAVIoctrlSetEditSceneReq.parseContent(action, scene.optInt("id", -1), sensors.length(), 0, 10, sceneDta.length, sceneDta), 2048, timeout) != null) {
                Tools.Log.Print(2, logTag + " SetSceneDetail :  " + scene.optInt("id", -1) + "/" + scene.optString("name", "") + " SUCCESS");
                return true;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean SetSceneInfo(int action, JSONObject scene, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            int id = scene.optInt("id", -1);
            // A scene without a name uses "none".
            String sName = scene.optString("name", "none");

            byte[] sName2 = new byte[256];

            // The copy length is the byte count of sName, so a name longer than 256 bytes
            // throws and the method returns false.
            System.arraycopy(sName.getBytes(), 0, sName2, 0, sName.getBytes().length);

            // Once the head request gets a response, the scene's details follow, and their
            // result is returned.
            if (SendCommandAndWaitResp(0,
                    1566, P2PCommand.SMsgAVIoctrlSetEditSceneHeadReq.parseContent(id, sName2), 2048, timeout) != null) {
                Tools.Log.Print(2, logTag + " edit scene :  " + sName + " SUCCESS");
                // SetSceneDetail's result decides the return value.
                return SetSceneDetail(action, scene, timeout);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean SetSensorInfo(int action, JSONObject sensor, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));


            int id = sensor.optInt("id", -1);

            // A sensor without a positive id returns false without sending.
            if (id <= 0)
                return false;

            byte[] sensorDta = SensorToByte(sensor);

            // Any response counts as success; its content is not checked.
            if (SendCommandAndWaitResp(0,
                    1540, P2PCommand.SMsgAVIoctrlSetEditSensorReq.parseContent(action, sensorDta), timeout) != null)
                return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public int SetStreamCtrl(int channel, byte quality, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        800, P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent(channelIds2[channel], quality), timeout);
                if (recvBuff != null) {
                    // All buffers of the slot are cleared once the reply arrives.
                    ClearAllBuffer(channel);
                    P2PCommand.SMsgAVIoctrlSetStreamCtrlResp resp = new P2PCommand.SMsgAVIoctrlSetStreamCtrlResp();
                    // result is the little-endian int at offset 0.
                    resp.result = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    Tools.Log.Print(2, logTag + " Set StreamCtrl : " + quality);
                    return resp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public boolean SetTalking(int index, boolean enable, int timeout) {
        try {
            // Uses ioChannel 1.
            return SetTalkingEx(index, 1, enable, timeout);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    public boolean SetTalkingEx(int index, int ioChannel, boolean enable, int timeout) {
        try {
            boolean bResult = true;
            // The AV-stream body carries ioChannel.
            byte[] channel = P2PCommand.SMsgAVIoctrlAVStream.parseContent(ioChannel);


            // Locks the tunnel, so two talk setters cannot interleave.
            synchronized (this) {
                if (enable) {
                    Tools.Log.Print(1, "Try to start talking service around " + timeout + " seconds");
                    // A talk service still running is let go before its handle is replaced.
                    if (audioChannelId >= 0) {
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                    }

                    // 849 and then 848 are sent on slot index before the service starts; their
                    // results are not checked.
                    SendCommand(index, 849, channel);
                    SendCommand(index, 848, channel);

                    // activeSession records the session the service runs on so avServExit later
                    // uses the same one.
                    activeSession = sessionId;
                    // A handle of 0 or more means the service started.
                    audioChannelId = AVAPIs.avServStart(activeSession, null, null, timeout, 0x3c, ioChannel);

                    if (audioChannelId >= 0) {
                        // The resend size is set to 1024 * 1024, then the buffer is reset with 2
                        // and 500.
                        AVAPIs.avServSetResendSize(audioChannelId, 1024 * 1024);
                        AVAPIs.avServResetBuffer(audioChannelId, 2, 500);

                        // startTalkingLoop starts recording only if no talk thread runs; the loop
                        // sends on audioChannelId until it goes negative.
                        startTalkingLoop();
                        Tools.Log.Print(1, "Set talking : On ");
                        return true;
                    } else {
                        Tools.Log.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(audioChannelId));
                        bResult = false;
                    }
                }

                // Reached when disabling or after a failed start; a failed start leaves
                // audioChannelId negative, so nothing is torn down.
                if (!enable || !bResult) {
                    if (audioChannelId >= 0) {
                        SendCommand(index, 849, channel);
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                        activeSession = -1;
                        // audioChannelId at -1 ends any recording loop on its next pass.
                        audioChannelId = -1;
                    }

                    if (enable)
                        Tools.Log.Print(1, "Force talking : Off");
                    if (!enable) {
                        Tools.Log.Print(1, "Set talking : Off ");
                    }
                }

                // True when disabling, false after a failed start.
                return bResult;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    public boolean SetTalkingEx_Test(int index, int ioChannel, boolean enable, int option, int timeout) {
        try {
            boolean bResult = true;
            byte[] channel = P2PCommand.SMsgAVIoctrlAVStream.parseContent(ioChannel);
            synchronized (this) {
                if (enable) {
                    Tools.Log.Print(1, "Try to start talking service around " + timeout + " seconds");
                    // A talk service still running is let go before its handle is replaced.
                    if (audioChannelId >= 0) {
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                    }

                    SendCommand(index, 849, channel);
                    SendCommand(index, 848, channel);

                    activeSession = sessionId;
                    audioChannelId = AVAPIs.avServStart(activeSession, null, null, timeout, 0x3c, ioChannel);

                    if (audioChannelId >= 0) {
                        AVAPIs.avServSetResendSize(audioChannelId, 1024 * 1024);
                        AVAPIs.avServResetBuffer(audioChannelId, 2, 500);

                        // Starts the 256-byte logging loop instead of startTalkingLoop.
                        startTalkingLogged(option);

                        Tools.Log.Print(1, "Set talking : On ");
                        return true;
                    } else {
                        Tools.Log.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(audioChannelId));
                        bResult = false;
                    }
                }

                if (!enable || !bResult) {
                    if (audioChannelId >= 0) {
                        SendCommand(index, 849, channel);
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                        activeSession = -1;
                        // Clearing the handle ends the recording loop.
                        audioChannelId = -1;
                    }

                    if (enable)
                        Tools.Log.Print(1, "Force talking : Off");
                    if (!enable) {
                        Tools.Log.Print(1, "Set talking : Off ");
                    }
                }

                return bResult;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    public boolean SetTalking_NEW(int index, boolean enable, int ioChannel, int timeout) {
        try {
            boolean bResult = true;

            byte[] channel = P2PCommand.SMsgAVIoctrlAVStream.parseContent(ioChannel);

            synchronized (this) {
                if (enable) {
                    Tools.Log.Print(1, "Try to start talking service around " + timeout + " seconds");
                    // A talk service still running is let go before its handle is replaced.
                    if (audioChannelId >= 0) {
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                    }
                    // Only 848 is sent before starting, without 849.
                    SendCommand(index, 848, channel);

                    activeSession = sessionId;
                    // avServStart gets 0 here where the other two setters pass 0x3c.
                    audioChannelId = AVAPIs.avServStart(activeSession, null, null, timeout, 0, ioChannel);

                    if (audioChannelId >= 0) {
                        AVAPIs.avServSetResendSize(audioChannelId, 1024 * 1024);
                        AVAPIs.avServResetBuffer(audioChannelId, 2, 500);

                        // Starts the loop that also measures audioLevelDb.
                        startTalkingLevelMeter();

                        Tools.Log.Print(1, "Set talking : On ");
                        return true;
                    } else {
                        Tools.Log.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(audioChannelId));
                        bResult = false;
                    }
                }

                if (!enable || !bResult) {
                    if (audioChannelId >= 0) {
                        SendCommand(index, 849, channel);
                        AVAPIs.avServStop(audioChannelId);
                        AVAPIs.avServExit(activeSession, ioChannel);
                        activeSession = -1;
                        // Clearing the handle ends the recording loop.
                        audioChannelId = -1;
                    }

                    if (!enable) {
                        Tools.Log.Print(1, "Set talking : Off ");
                    }
                }
                return bResult;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public boolean SetTalking_Test(int index, boolean enable, int option, int timeout) {
        try {
            // Uses ioChannel 1.
            return SetTalkingEx_Test(index, 1, enable, option, timeout);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    public boolean SetTimeZone(int supportFlag, int gmtOffset, byte[] zoneName, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // 268 goes in as the first field, followed by the flag, offset and zone name.
            byte[] sendBuff = P2PCommand.SMsgAVIoctrlTimeZone.parseContent(268, supportFlag, gmtOffset, zoneName);
            // The reply buffer is the request's length, and any reply counts as success.
            byte[] recvBuff = SendCommandAndWaitResp(0,
                    944, sendBuff, sendBuff.length, timeout);
            if (recvBuff != null) {
                Tools.Log.Print(2, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS : " + new String(zoneName) + "/" + gmtOffset);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public int SetVideoBrighness(int channel, int brightness, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // The request carries the device-side id and brightness.
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        1062, P2PCommand.SMsgAVIoctrlSetBrightnessReq.parseContent(channelIds2[channel], brightness), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlSetBrightnessResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    // result is the little-endian int at offset 4.
                    resp.result = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 4);
                    return resp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public void SetVideoBufferTime(int milliSec) {
        try {
            // VideoThread reads it on each pass, so a change applies at once.
            videoBufferTimeMs = milliSec;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    public int SetVideoEnviromentMode(int channel, byte mode, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // The request carries the device-side id and mode.
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        864, P2PCommand.SMsgAVIoctrlSetEnvironmentReq.parseContent(channelIds2[channel], mode), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlSetEnvironmentResp resp = new P2PCommand.SMsgAVIoctrlSetEnvironmentResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    // The result is byte 4 alone.
                    resp.result = recvBuff[4];
                    Tools.Log.Print(2, logTag + " Set video enviroment mode  : " + resp.result);
                    return resp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetVideoFlipMode(int channel, byte mode, int timeout) {
        try {
            Tools.Log.Print(2, logTag + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds2.length && channelIds2[channel] >= 0) {
                // The request carries the device-side id and mode.
                byte[] recvBuff = SendCommandAndWaitResp(channel,
                        880, P2PCommand.SMsgAVIoctrlSetVideoModeReq.parseContent(channelIds2[channel], mode), timeout);
                if (recvBuff != null) {
                    P2PCommand.SMsgAVIoctrlGetVideoModeResp resp = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvBuff, 0);
                    // The returned mode is byte 5, the same offset GetVideoFlipMode reads.
                    resp.mode = recvBuff[5];
                    Tools.Log.Print(2, logTag + " Get video flip mode  : " + resp.mode);
                    return resp.mode;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log.Print(4, logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public boolean SetVideoForceDecode(boolean bValue) {
        try {
            // VideoThread reads it on its next lost-frame error.
            forceDecode = bValue;
            Tools.Log.Print(0, logTag + " SetVideoForceDecode : " + forceDecode);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    //-- ---- -- member function -- ---- --//
    public int SetVideoOut(int dwChn, int dwOutIndex, int dwReserve)
    {
        try {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object().getClass()));
            // dwReserve is used as the wait in ms.
            if ((dwChn>=0)&&(dwChn<channelIds2.length)&&(channelIds2[dwChn]>=0)) {
                // 1076: set video out request
                byte[]byteArray = SendCommandAndWaitResp(
                        dwChn,
                        1076,
                        P2PCommand.SMsgAVIoctrlSetVideoOutReq.parseContent(
                                channelIds2[dwChn],
                                dwOutIndex),
                        dwReserve
                );
                if (byteArray!=null) {
                    P2PCommand.SMsgAVIoctrlSetVideoOutResp resp = new P2PCommand.SMsgAVIoctrlSetVideoOutResp();

                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(byteArray, 0);
                    // result is the little-endian int at offset 4.
                    resp.result = P2PCommand.Packet.byteArrayToInt_Little(byteArray, 4);

                    return resp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object().getClass());
        }
        Tools.Log.Print(4,logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public JSONObject SetWeekSchedule(int dwChn, byte[]byteArray, int dwReserve)
    {
        try {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object().getClass()));
            // 4168: week schedule request
            byte[]ret = SendCommandAndWaitResp(
                    0,
                    4168,
                    P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte) dwChn,byteArray),
                    512,
                    dwReserve
            );
            // dwChn goes in as one byte; reply bytes 1 to 7 map to Sunday to Saturday, as in
            // GetWeekSchedule.
            if (ret!=null) {
                P2PCommand.SMsgAVIoctrlWeekSchedule schedule = new P2PCommand.SMsgAVIoctrlWeekSchedule();

                schedule.buffer = ret;

                JSONObject json = new JSONObject();
                json.put("Sun", schedule.buffer[1]);
                json.put("Mon", schedule.buffer[2]);
                json.put("Tue", schedule.buffer[3]);
                json.put("Wed", schedule.buffer[4]);
                json.put("Thu", schedule.buffer[5]);
                json.put("Fri", schedule.buffer[6]);
                json.put("Sat", schedule.buffer[7]);

                return json;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object().getClass());
        }
        Tools.Log.Print(4,logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public boolean SetWifi(String szSSID, String szPassword, int dwWifiMode, int dwReserved1, int dwReserved2)
    {
        try {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object().getClass()));
            // 834: set wifi request
            byte[]ret = SendCommandAndWaitResp(
                    0,
                    834,
                    P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(szSSID.getBytes(), szPassword.getBytes(), (byte)dwWifiMode, (byte)dwReserved1),
                    dwReserved2
            );
            // SSID and password go in as default-charset bytes, and dwReserved2 is the wait in ms.
            if (ret!=null) {
                Tools.Log.Print(2,logTag+" set wifi to : "+szSSID);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object().getClass());
        }
        Tools.Log.Print(4,logTag + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    @Override
    public boolean Start()
    {
        try {
            // Up to three connectSession attempts, each of which may dial many times; a call
            // during another connect returns false from all three at once.
            for (int i=0; i<3;i++) {
                if (connectSession()) return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
        }
        return false;
    }

    public boolean Start(boolean autoReconnect)
    {
        try {
            // Stored before Start, so connectSession uses it to decide on the keep-alive thread.
            this.autoReconnect = autoReconnect;

            return Start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
        }
        return false;
    }

    public void StartAllCommandCallback()
    {
        // Needs a command callback and no polling thread already running.
        if (commandCallback==null) return;
        if (callbackThread!=null) return;

        try {
            callbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Polls every open slot with a 30 ms receive after a 1 ms pause, until
                        // callbackThread is cleared.
                        while (callbackThread!=null) {
                            try
                            {
                                Thread.sleep(1);

                                for (int i=0,ii=channelIds2.length;i<ii;i++) {
                                    if (channelIds2[i]>=0) {
                                        int[]ioType = new int[]{-1};
                                        byte[]byteArray = new byte[2048];
                                        int n = AVAPIs.avRecvIOCtrl(channelIds2[i], ioType, byteArray, byteArray.length, 30);
                                        if (n>=0) {
                                            // The callback receives the command type first and the
                                            // slot index second.
                                            if (commandCallback != null) commandCallback.OnData(ioType[0],i,byteArray);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
                            }
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
                    }
                }
            });
            callbackThread.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
        }
    }

    public JSONObject StartPlayback(int dwChn, long dwTmSecond, int dwReserved1, int dwReserved2)
    {
        try {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object().getClass()));
            // Quality 16 and format 0 go into the request with the time in seconds.
            int quality = 16;
            int format = 0;

            // 794: record play start
            byte[]ret = SendCommandAndWaitResp(
                    dwChn,
                    794,
                    P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(dwChn+dwReserved1,quality,format,dwTmSecond),
                    dwReserved2);
            // The reply holds state at 0, the playback channel index at 4 and duration at 8, each
            // a little-endian int.
            if (ret!=null) {
                JSONObject json     = new JSONObject();
                int state           = P2PCommand.Packet.byteArrayToInt_Little(ret,0);
                int createIndex     = P2PCommand.Packet.byteArrayToInt_Little(ret,4);
                int duration        = P2PCommand.Packet.byteArrayToInt_Little(ret,8);
                Tools.Log.Print(2,logTag + " "+Tools.GetFunctionName(new Object().getClass()) + " : "+dwTmSecond);
                Tools.Log.Print(2,
                        logTag + " "+Tools.GetFunctionName(new Object().getClass())
                        + " parse playback --> index = " + createIndex
                        + ", state = " + state
                        + ", duration = " + duration
                );

                if (createIndex>=0) {
                    String account      = this.account;
                    String password     = this.password;
                    // Seconds for avClientStart2: dwReserved2 / 1000 + 1, so 5000 ms gives 6.
                    int timeoutSec      = ((dwReserved2 / 1000) + 1);

                    // StopPlayback clears this, which ends the retries below.
                    isStopping = true;

                    // Up to three tries, each after a 300 ms pause; the playback channel opens
                    // into slot currentChannel with createIndex as the device channel.
                    for (int i=0;i<3;i++) {
                        if (!isStopping) break;
                        Thread.sleep(300);

                        channelIds2[currentChannel]  = AVAPIs.avClientStart2(
                                sessionId,
                                account,
                                password,
                                timeoutSec,
                                new int[]{-1},
                                createIndex,
                                resend
                        );
                        if (channelIds2[currentChannel]>=0) break;
                    }

                    // The threads run with dwChn as the callback channel and currentChannel as the
                    // slot.
                    if ((channelIds2[currentChannel]>=0) && StartStreamThread(dwChn,currentChannel)) {
                        // A duration of 0 or less is reported as 1000.
                        duration = (duration > 0) ? duration : 1000;

                        json.put("channel",currentChannel);
                        json.put("duration",duration);

                        // Turns AV sync off and resets the timestamp bases for playback.
                        SetAVSync(false);

                        Tools.Log.Print(2,
                                logTag + " "+Tools.GetFunctionName(new Object().getClass())
                                + " SUCCESS --> ch " + currentChannel
                                + "["+channelIds2[currentChannel]+"]"
                                + " / " + duration);

                        return json;
                    }
                }

                Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object().getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                // The slot is set back to createIndex, so ClosePlaybackChannel calls avClientExit
                // and avClientStop on it when createIndex is 0 or more; a negative one makes it
                // return at once.
                channelIds2[currentChannel] = createIndex;
                ClosePlaybackChannel(dwChn,currentChannel);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object().getClass());
        }
        return null;
    }

    public JSONObject StartPlayback(int dwChn, P2PCommand.STimeDay timeDay, int dwReserved1, int dwReserved2)
    {
        try
        {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
            // timeDay must not be null; format 1 is used here.
            byte[]sendByteArray = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(dwChn+dwReserved1,16,1,timeDay.toByteArray());
            // The first two request fields are read back only for the log line.
            int state = P2PCommand.Packet.byteArrayToInt_Little(sendByteArray, 0);
            int createIndex = P2PCommand.Packet.byteArrayToInt_Little(sendByteArray, 4);
            Tools.Log.Print(2,logTag + " AVIOCTRL_RECORD_PLAY_START : "+state+" / "+createIndex);

            // 794: record play start
            byte[]recvByteArray = SendCommandAndWaitResp(
                    dwChn,
                    794,
                    sendByteArray,
                    dwReserved2);

            if (recvByteArray!=null) {
                JSONObject json     = new JSONObject();
                state               = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,0);
                createIndex         = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,4);
                int duration        = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,8);
                Tools.Log.Print(2,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass()) + " : "+timeDay.getTimeInMillis(true));
                Tools.Log.Print(2,
                        logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())
                        + " parse playback --> index = " + createIndex
                        + ", state = " + state
                        + ", duration = " + duration
                );

                // A negative index from the device returns an object carrying it as channel,
                // instead of null.
                if (createIndex<0) {
                    json.put("channel",createIndex);
                    json.put("duration",duration);
                    return json;
                }

                String account      = this.account;
                String password     = this.password;
                // dwReserved2 / 1000 + 1 seconds, as in the other StartPlayback.
                int timeoutSec      = ((dwReserved2 / 1000) + 1);

                isStopping = true;

                // Up to three tries after 300 ms pauses, ending early if StopPlayback clears
                // isStopping.
                for (int i=0;i<3;i++) {
                    if (isStopping == false) break;
                    Thread.sleep(300);

                    channelIds2[currentChannel]  = AVAPIs.avClientStart2(
                            sessionId,
                            account,
                            password,
                            timeoutSec,
                            new int[]{-1},
                            createIndex,
                            resend
                    );
                    if (channelIds2[currentChannel] >= 0) break;
                    Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())+" Try avClientStart FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                }

                // dwChn is the callback channel and currentChannel the slot.
                if ((channelIds2[currentChannel] >= 0) && StartStreamThread(dwChn,currentChannel)) {
                    duration = (duration > 0) ? duration : 1000;

                    json.put("channel",currentChannel);
                    json.put("duration",duration);

                    SetAVSync(false);

                    Tools.Log.Print(2,
                            logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())
                            + " SUCCESS --> ch " + dwChn
                            + "["+currentChannel+"]"
                            + " = " + channelIds2[currentChannel]
                            + " / " + duration);
                    return json;
                } else {
                    Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                    // The slot is set back to createIndex before ClosePlaybackChannel.
                    channelIds2[currentChannel] = createIndex;
                    ClosePlaybackChannel(dwChn,currentChannel);
                    return null;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object(){}.getClass());
        }
        return null;
    }

    public JSONObject StartPlayback_NEW(
            int dwChn,
            P2PCommand.STimeDay timeDay,
            int dwReserved1,
            int dwReserved2
    ) {
        try
        {
            Tools.Log.Print(2,logTag+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
            // Builds the same request as StartPlayback with an STimeDay, and every step below
            // matches it.
            byte[]sendByteArray = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(dwChn+dwReserved1,16,1,timeDay.toByteArray());
            int state = P2PCommand.Packet.byteArrayToInt_Little(sendByteArray, 0);
            int createIndex = P2PCommand.Packet.byteArrayToInt_Little(sendByteArray, 4);
            Tools.Log.Print(2,logTag + " AVIOCTRL_RECORD_PLAY_START : "+state+" / "+createIndex);

            // 794: record play start
            byte[]recvByteArray = SendCommandAndWaitResp(
                    dwChn,
                    794,
                    sendByteArray,
                    dwReserved2);

            if (recvByteArray!=null) {
                JSONObject json     = new JSONObject();
                state               = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,0);
                createIndex         = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,4);
                int duration        = P2PCommand.Packet.byteArrayToInt_Little(recvByteArray,8);
                Tools.Log.Print(2,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass()) + " : "+timeDay.getTimeInMillis(true));
                Tools.Log.Print(2,
                        logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())
                        + " parse playback --> index = " + createIndex
                        + ", state = " + state
                        + ", duration = " + duration
                );

                if (createIndex<0) {
                    json.put("channel",createIndex);
                    json.put("duration",duration);
                    return json;
                }

                String account      = this.account;
                String password     = this.password;
                int timeoutSec      = ((dwReserved2 / 1000) + 1);

                isStopping = true;

                for (int i=0;i<3;i++) {
                    if (isStopping == false) break;
                    Thread.sleep(300);

                    channelIds2[currentChannel]  = AVAPIs.avClientStart2(
                            sessionId,
                            account,
                            password,
                            timeoutSec,
                            new int[]{-1},
                            createIndex,
                            resend
                    );
                    if (channelIds2[currentChannel] >= 0) break;
                    Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())+" Try avClientStart FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                }

                if ((channelIds2[currentChannel] >= 0) && StartStreamThread(dwChn,currentChannel)) {
                    duration = (duration > 0) ? duration : 1000;

                    json.put("channel",currentChannel);
                    json.put("duration",duration);

                    SetAVSync(false);

                    Tools.Log.Print(2,
                            logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())
                            + " SUCCESS --> ch " + dwChn
                            + "["+currentChannel+"]"
                            + " = " + channelIds2[currentChannel]
                            + " / " + duration);
                    return json;
                } else {
                    Tools.Log.Print(4,logTag + " "+Tools.GetFunctionName(new Object(){}.getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(channelIds2[currentChannel]));
                    channelIds2[currentChannel] = createIndex;
                    ClosePlaybackChannel(dwChn,currentChannel);
                    return null;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object(){}.getClass());
        }
        return null;
    }

    @Override
    public boolean StartStream(int channel)
    {
        try {
            // restart defaults to true and restartAudio to false.
            return StartStream(channel,true,false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
        return false;
    }

    public boolean StartStream(int channel,boolean restart)
    {
        try {
            // restartAudio defaults to false.
            return StartStream(channel,restart,false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object() {}.getClass());
        }
        return false;
    }

    @Override
    public boolean StartStream(int channel, boolean restart, boolean restartAudio)
    {
        try {
            // avInOneStream diverts to the video-only path.
            if (avInOneStream) return StartVideoStreamOnly(channel,restart);

            if (sessionId < 0) return false;
            // 本接口重复调用会在工作线程开启多余接收，要求只启动一次
            if ((channelIds2[channel]>=0) && (videoThread==null) && (audioThread==null)) {
                // restart sends the stop commands first through StopStream.
                if (restart) StopStream(channel);
                StopStreamThread(channel);

                Tools.Log.Print(2,logTag + " start stream ch : " + channel + "[" + channelIds2[channel] + "]");

                // The requests and thread start run on a SafeThread, so the method returns before
                // the stream begins.
                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {
                        ClearAllBuffer(channel);
                        ClearAudioBuffer(channel);
                        ClearVideoBuffer(channel);

                        // restart becomes resetFirst and restartAudio becomes forceReset, so
                        // restartAudio only decides whether each request runs on yet another
                        // thread.
                        if (!RequestVideoLiveStreamAgain(channel, restart, restartAudio)) {
                            Tools.Log.Print(4, logTag + " -------- request video stream FAIL --------" );
                        } else if (!RequestAudioLiveStreamAgain(channel, restart, restartAudio)) {
                            Tools.Log.Print(4, logTag + " -------- request audio stream FAIL --------" );
                        } else if (!StartStreamThread(channel,channel)) {
                            Tools.Log.Print(4, logTag + " -------- start stream thread FAIL --------" );
                        } else {
                            // Calling SetAVSync with its own value resets the timestamp bases.
                            SetAVSync(GetAVSync());
                            // The slot reads Streaming, which StopStream needs before it sends
                            // stop commands.
                            setConnectStatus(channel,ConnectStatus.Streaming);

                            Tools.Log.Print(2, logTag + "  -------- start live stream success --------");
                        }
                    }
                }.start();
            } else if (!((videoThread==null) && (audioThread==null))) {
                Tools.Log.Print(2,logTag + " stream had been started : " + sessionId + "/" + channel + " (" + channelIds2[channel] + ")");
            }

            // check if stream return or not
            if (channelIds2[channel]>=0)
                return true;

            // An index outside channelIds2 throws instead and returns false.
            Tools.Log.Print(4,logTag + " ChannelID is Illegal : " + sessionId + "/" + channel + " (" + channelIds2[channel] + ")");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object().getClass());
        }
        return false;
    }

    public boolean StartStreamThread(final int index, final int currentChannel)
    {
        int tryTimes = 0;
        boolean ret = false;
        // A negative index uses currentChannel as the callback channel.
        int channel = (index<0) ? currentChannel : index;

        try {
            // Up to five StopStreamThread calls clear threads still running, though one call
            // normally clears both fields.
            while (((audioThread!=null)||(videoThread!=null))) {
                StopStreamThread(currentChannel);
                if (tryTimes++>3) break;
            }

            // start audio thread
            if ((audioThread==null) && !(avInOneStream)) {
                // Matches the five-argument constructor: 8000 is the buffer size and
                // currentChannel the slot read.
                audioThread = new AudioThread(this,channel,currentChannel,8000,500);
                audioThread.start();

                ret = true;
            }

            // start video thread
            if (videoThread==null) {
                videoThread = new VideoThread(this,channel,currentChannel);
                videoThread.start();

                // ret is true once any thread has started.
                ret = (ret || true);
            }

            if (ret && (audioDataCallback!=null)) {
                // The callback is told pcm_8bits at 16,000 Hz, one channel, 8 bits, with 8000 as
                // the last value.
                audioDataCallback.OnProbeAudio(channel,"pcm_8bits",DEFAULT_SAMPLE_RATE,DEFAULT_CHANNELS,8,8000);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object().getClass());
            return false;
        }
        return ret;
    }

    @Override
    public boolean StartVideoStreamOnly(int channel, boolean restart) {

        try {
            // No session returns false.
            if (sessionId < 0) return false;
            // 本接口重复调用会在工作线程开启多余接收，要求只启动一次
            if ((channelIds2[channel]>=0) && (videoThread==null) && (audioThread==null)) {
                // restart sends the stop commands first.
                if (restart) StopStream(channel);
                StopStreamThread(channel);

                Tools.Log.Print(2,logTag + " start stream ch : " + channel + "[" + channelIds2[channel] + "]");

                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {
                        ClearAllBuffer(channel);
                        ClearAudioBuffer(channel);
                        ClearVideoBuffer(channel);

                        // restart is resetFirst and true is forceReset, so the video request runs
                        // on its own thread.
                        if (!RequestVideoLiveStreamAgain(channel, restart, true)) {
                            Tools.Log.Print(4, logTag + " -------- request video stream FAIL --------" );
                        } else if (!StartStreamThread(channel,channel)) {
                            Tools.Log.Print(4, logTag + " -------- start stream thread FAIL --------" );
                        } else {
                            // The slot reads Streaming on success.
                            setConnectStatus(channel,ConnectStatus.Streaming);
                            Tools.Log.Print(2, logTag + "  -------- start live stream success (video stream only) --------");
                        }
                    }
                }.start();
            } else if (!((videoThread==null) && (audioThread==null))) {
                Tools.Log.Print(2,logTag + " stream had been started : " + sessionId + "/" + channel + " (" + channelIds2[channel] + ")");
            }

            // check if stream return or not
            if (channelIds2[channel]>=0)
                return true;

            Tools.Log.Print(4,logTag + " ChannelID is Illegal : " + sessionId + "/" + channel + " (" + channelIds2[channel] + ")");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e ,new Object() {}.getClass());
        }
        return false;
    }

    /**
     * A frame copied off a receive buffer. The constructor copies framesize bytes into its own
     * array so the receive buffer can be reused; a failed copy is swallowed and leaves _Buf null
     * or zero-filled.
     */
    private class StreamFrame
    {
        public int _Codec = -1;
        public int _Index = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean keyFrame = false;
        public StreamFrame(int frameindex, int _codec_id, boolean _is_key_frame, byte[] FrameData, int framesize, long _timestamp)
        {
            try
            {
                _Index = frameindex;
                keyFrame = _is_key_frame;
                _Codec = _codec_id;
                _TimeStamp = _timestamp;
                _Buf = new byte[framesize];
                System.arraycopy(FrameData, 0, _Buf, 0, _Buf.length);
            }
            catch (Exception e)
            {

            }
        }
    }


    @Override
    public boolean Stop()
    {
        try
        {
            // Setting avIndex to -1 ends a dial loop in progress.
            if (avIndex >= 0)
            {
                avIndex = -1;
            }

            if (sessionId >= 0)
            {
                // Release runs only if a session exists.
                Release();
            }

            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
            return false;
        }
    }


    public void StopAllCommandCallback()
    {
        try
        {
            // Returns at once when no polling thread exists.
            if (null == callbackThread)
            {
                return;
            }
            Thread t = callbackThread;
            if (null != t)
            {
                // Clearing the field ends the loop, and commandCallback is cleared so GetCommand
                // stops forwarding too.
                callbackThread = null;
                commandCallback = null;
                if ((null != t) && (t.isAlive()))
                {
                    // Joins for up to 100 ms, then interrupts if the thread is still alive.
                    t.join(100);
                }
                if ((null != t) && (t.isAlive()))
                {
                    t.interrupt();
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }
    }


    public boolean StopPlayback_NEW(int newChIndex, P2PCommand.STimeDay dateTime, int fileIndex, int channelCount)
    {
        try
        {
            // Returns true at once when no stream thread runs.
            if ((null == videoThread) && (null == audioThread))
            {
                return true;
            }

            Tools.Log.Print(2, this.logTag + " enter " + Tools.GetFunctionName((new Object() { }).getClass()));

            // Clearing isStopping ends any StartPlayback retries still running.
            isStopping = false;
            // Stops threads and clears buffers for both currentChannel and newChIndex.
            StopStreamThread(currentChannel);
            StopStreamThread(newChIndex);

            int _access = 1;
            byte[] timeDay = (null != dateTime) ? dateTime.toByteArray() : new byte[16];

            // The first field is fileIndex + newChIndex and the second 1; a null dateTime sends 16
            // zero bytes.
            byte[] content = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(fileIndex + newChIndex, _access, 0, timeDay);

            // Sent on newChIndex without waiting; then the playback slot currentChannel is closed.
            if (SendCommand(newChIndex, 794, content, 3))
            {
                ClosePlaybackChannel(newChIndex, currentChannel);
                Tools.Log.Print(2, this.logTag + " " + Tools.GetFunctionName((new Object() { }).getClass()) + "  SUCCESS");
                return true;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }

        Tools.Log.Print(4, this.logTag + " " + Tools.GetFunctionName((new Object() { }).getClass()) + "  FAIL");
        return false;
    }


    public boolean StopPlayback(int newChIndex, P2PCommand.STimeDay dateTime, int fileIndex, int channelCount)
    {
        try
        {
            // Returns true at once when no stream thread runs.
            if ((null == videoThread) && (null == audioThread))
            {
                return true;
            }

            Tools.Log.Print(2, this.logTag + " enter " + Tools.GetFunctionName((new Object() { }).getClass()));

            // Same steps as StopPlayback_NEW.
            isStopping = false;
            StopStreamThread(currentChannel);
            StopStreamThread(newChIndex);

            int _access = 1;
            byte[] timeDay = (null != dateTime) ? dateTime.toByteArray() : new byte[16];

            byte[] content = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(fileIndex + newChIndex, _access, 0, timeDay);

            if (SendCommand(newChIndex, 794, content, 3))
            {
                ClosePlaybackChannel(newChIndex, currentChannel);
                Tools.Log.Print(2, this.logTag + " " + Tools.GetFunctionName((new Object()).getClass()) + "  SUCCESS");
                return true;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object()).getClass());
        }

        Tools.Log.Print(4, this.logTag + " " + Tools.GetFunctionName((new Object()).getClass()) + "  FAIL");
        return false;
    }


    public void StopStreamThread(int ch)
    {
        try
        {
            // Nothing to stop returns without clearing buffers.
            if ((null == videoThread) && (null == audioThread))
            {
                return;
            }
            if (null != videoThread)
            {
                // Setting a thread's avIndex to -1 ends its loop; each thread is joined for up to
                // 100 ms, then interrupted.
                videoThread.avIndex = -1;
                videoThread.join(100);
            }
            if (null != audioThread)
            {
                audioThread.avIndex = -1;
                audioThread.join(100);
            }
            // Copies are taken because the threads set the fields to null as they exit.
            VideoThread video = videoThread;
            AudioThread audio = audioThread;
            if (null != video)
            {
                video.interrupt();
            }
            if (null != audio)
            {
                audio.interrupt();
            }

            // Both fields are cleared here as well, so a new StartStreamThread can proceed.
            videoThread = null;
            audioThread = null;

            // Clears the buffers of ch, which need not be the slot the threads read.
            ClearAllBuffer(ch);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }
    }


    @Override
    public boolean StopStream(int ch)
    {
        int status;
        try
        {
            // No session or a negative ch returns false, but the finally block still runs.
            if ((sessionId < 0) || (ch < 0))
            {
                return false;
            }

            if ((sessionId >= 0) && (ch >= 0) && (ch < channelIds2.length) && (channelIds2[ch] >= 0))
            {
                // Stop commands go out only from Streaming (4); a lower state returns true with
                // nothing sent.
                if (channelStates[ch] >= ConnectStatus.Streaming)
                {
                    Tools.Log.Print(2, this.logTag + " try stop stream thread : " + ch);

                    Tools.Log.Print(2, this.logTag + " try stop audio stream : " + ch);
                    // The audio stop names channelIds2[0] while audioChannelOpen is set, as the
                    // start does, else the channel's own entry.
                    SendCommand(ch, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds2[this.audioChannelOpen ? 0 : ch]));

                    // The video stop body carries ch itself, not a device-side id.
                    Tools.Log.Print(2, this.logTag + " try stop video stream : " + ch);
                    SendCommand(ch, 767, P2PCommand.SMsgAVIoctrlAVStream.parseContent(ch));
                    // Resets the timestamp bases.
                    SetAVSync(GetAVSync());

                    // The threads stop after the device is told to stop.
                    StopStreamThread(ch);

                    Tools.Log.Print(2, this.logTag + " stop stream success : " + ch);
                    return true;
                }
                return true;//has stopped already
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }
        finally
        {
            // 2 while the link is alive, else 0
            status = ConnectStatus.Disconnect;
            // IsAlive may release the session here.
            if (IsAlive())
            {
                status = ConnectStatus.Connected;
            }
            // finally runs after every return above, so even the early returns overwrite the slot
            // with Connected or Disconnect unless it holds a kept state; a negative ch sets every
            // slot.
            setConnectStatus(ch, status);
        }
        Tools.Log.Print(4, this.logTag + " stop stream  FAIL ~");
        return false;
    }


    public boolean setFwUpdateStatus(byte downloadStatus, AbstractObject.IFwUpdateCallback cb, int timeOut)
    {
        try
        {
            Tools.Log.Print(2, this.logTag + " enter " + Tools.GetFunctionName((new Object() { }).getClass()));

            // downloadStatus is sent as one byte with up to two tries.
            if (SendCommand(0, 4136, new byte[] { downloadStatus }, 2))
            {
                byte[] buf = new byte[7];
                Tools.Log.Print(2, this.logTag + " send " + Tools.GetFunctionName((new Object() { }).getClass()) + " success");

                // Each 7-byte progress reply goes to cb; waiting ends when byte 6 is 2 or no reply
                // comes within timeOut.
                while (GetCommand(0, 4137, buf, timeOut))   //wait message
                {
                    try
                    {
                        JSONObject data = new JSONObject();
                        data.put("ServerDownload", buf[0]);
                        data.put("DownloadSchedule", buf[1]);
                        data.put("MD5Check", buf[2]);
                        data.put("UpdateTx", buf[3]);
                        data.put("UpdateCam_Number", buf[4]);
                        data.put("UpdateTxStatus", buf[5]);
                        data.put("RxTxUpdateFinish", buf[6]);
                        cb.OnResults(data);
                        if (buf[6] == 2)
                        {
                            return true;
                        }
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
                    }
                }
                // A sent request returns true whether or not the final reply arrived.
                return true;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
        }
        Tools.Log.Print(4, this.logTag + " " + Tools.GetFunctionName((new Object() { }).getClass()) + " FAIL");
        return false;
    }


    /**
     * Receives video for one slot, queues frames and dispatches them with key-frame gating,
     * AV-sync clears and optional buffering; it runs until avIndex is -1 or an ending error
     * arrives.
     */
    private class VideoThread extends Thread
    {
        /**
         * The receive buffer holds up to 1024 * 1024 bytes per frame.
         */
        private int bufferSize = 1024 * 1024;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        /**
         * Slot read from; StopStreamThread sets it to -1 to stop the loop.
         */
        private int avIndex = -1;
        private int maxFrameNo = -1;
        /**
         * Set by the constructor when callback channel and slot differ; run() reuses it each pass
         * as the hold-back flag.
         */
        private boolean hasSeparateIndex = false;
        private byte[] frameBuffer = new byte[bufferSize];
        private byte[] extraData = null;


        public VideoThread(P2PTunnel p2pTunnel, int ch, int chIndex)
        {
            super();
            this.tunnel = p2pTunnel;
            this.channel = ch;
            this.avIndex = chIndex;
            // Buffers are cleared at construction only when callback channel and slot are the
            // same.
            this.hasSeparateIndex = (this.channel != this.avIndex);
            if (!this.hasSeparateIndex)
            {
                this.tunnel.ClearAllBuffer(this.avIndex);
            }
        }


        /**
         * Empty or null frames are dropped.
         */
        private void dispatchFrame(int chIndex, int type, byte[] buf, int size, long timeStamp, int frameNo)
        {
            if ((size <= 0) || (null == buf))
            {
                return;
            }

            try
            {
                if (this.maxFrameNo < frameNo)
                {
                    this.maxFrameNo = frameNo;
                }

                // Codec 76 goes out with type 2 and every other codec with type 0; neither has bit
                // 0x80, so both reach the video callback.
                if (76 == type)
                {
                    this.tunnel.dispatchRawData(chIndex, 2, buf, size, timeStamp);
                }

                if (76 != type)
                {
                    this.tunnel.dispatchRawData(chIndex, 0, buf, size, timeStamp);
                }
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object()).getClass());
            }
        }

        public void ClearRemainBuffer()
        {
            try
            {
                // Returns when the tunnel, array or slot is unusable.
                if ((null == this.tunnel)
                    || (null == this.tunnel.channelIds2)
                    || (this.avIndex < 0)
                    || (this.avIndex >= this.tunnel.channelIds2.length))
                {
                    return;
                }

                // The local video buffer is cleaned, then the remote one.
                AVAPIs.avClientCleanLocalVideoBuf(this.tunnel.channelIds2[this.avIndex]);
                AVAPIs.avClientCleanVideoBuf(this.tunnel.channelIds2[this.avIndex]);
                byte[] frameBuffer = new byte[bufferSize];
                byte[] frameInfoBuffer = new byte[frameInfoSize];
                int[] outBufSize = new int[1];
                int[] outFrmSize = new int[1];
                int[] outFrmInfoSize = new int[1];
                int[] frmNo = new int[1];
                int result = 0;

                // drain the remaining frames until no more data is ready
                for (int i = 0; i < 100; i ++)
                {
                    Thread.sleep(1);

                    result = AVAPIs.avRecvFrameData2(this.tunnel.channelIds2[this.avIndex], frameBuffer, frameBuffer.length, outBufSize, outFrmSize, frameInfoBuffer, frameInfoBuffer.length, outFrmInfoSize, frmNo);

                    // -20012 ends draining early; otherwise up to 100 passes of 1 ms plus receive
                    // time.
                    if (-20012 == result)
                    {
                        break;
                    }
                }

                Tools.Log.Print(2, this.tunnel.logTag + " video thread ClearRemainBuffer : " + this.channel + "/" + this.avIndex + "[" + this.tunnel.channelIds2[this.avIndex] + "]");

            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object()).getClass());
            }
        }

        public void finish()
        {
            try
            {
                // Setting avIndex to -1 ends the run loop.
                this.channel = -1;
                this.avIndex = -1;
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object()).getClass());
            }
        }

		@Override
		public void run() {
			try {
				byte[] frameInfo = new byte[frameInfoSize];
				int[] frameLen = new int[1];
				int[] frameLenCheck = new int[1];
				int[] frameTimes = new int[1];
				int[] frameNo = new int[1];
				// One header object is reused for every frame.
				p2pFrameInfo frameInfoStruct = new p2pFrameInfo(null);
				// Queue of complete frames waiting for dispatch.
				ArrayList<StreamFrame> frames = new ArrayList<>();

				// Statistics and the time base start fresh for each thread.
				tunnel.bps = 0;
				tunnel.frameCount = 0;
				tunnel.lostFrameCount = 0;
				tunnel.lastAudioTimeMs = -1;
				Tools.Log.Print(2, tunnel.logTag + " video thread start : ch " + channel + "/" + avIndex + "[" + tunnel.channelIds2[avIndex] + "]");

				int fpsCount = 0;
				long fpsCalcMs = 0;
				int fpsFailCount = 0;
				long fpsBytes = 0;
				long avSyncStartMs = 0;
				boolean bKeyFrameV = false;
				int lastFrameIndex = 0;
				long syncTimeMs = 0;
				boolean doAddKeyFrame = true;

				while (avIndex >= 0 && tunnel != null) {
					try {
						Thread.sleep(1);

						long curMs = System.currentTimeMillis();
						// The window restarts after each computation.
						if (curMs - fpsCalcMs >= tunnel.fpsCalcInterval)
						{
							// 25 frames in a 1000 ms window give fps 25; with a 2000 ms window
							// they give 25 * 1000 / 2000 = 12.
							tunnel.fps = (fpsCount * 1000) / tunnel.fpsCalcInterval;
							tunnel.failFps = fpsFailCount * 1000 / tunnel.fpsCalcInterval;
							tunnel.bps = (fpsBytes * 8 * 1000) / tunnel.fpsCalcInterval;
							fpsCalcMs = curMs;
							fpsCount = 0;
							fpsBytes = 0;
							fpsFailCount = 0;
						}

						frameLen[0] = 0;
						frameLenCheck[0] = 0;
						frameNo[0] = 0;

						// return still runs the finally block, which clears videoThread.
						if (avIndex == -1)
							return;

						int result;
						// With audioChannelOpen, video is read from slot 0 whatever avIndex is.
						if (audioChannelOpen) {
							result = AVAPIs.avRecvFrameData2(tunnel.channelIds2[0], frameBuffer, bufferSize, frameLen, frameLenCheck, frameInfo, frameInfoSize, frameTimes, frameNo);
						}
						else {
							result = AVAPIs.avRecvFrameData2(tunnel.channelIds2[avIndex], frameBuffer, bufferSize, frameLen, frameLenCheck, frameInfo, frameInfoSize, frameTimes, frameNo);
						}
						// Every result, size or error, is published for GetReceiveDataCode.
						P2PTunnel.this.frameIndex = result;

						// -20012 alone is not logged.
						if (result < 0 && result != -20012)
							Tools.Log.Print(4, "VideoThread avRecvFrame Error : " + Tools.GetAVAPIErrorDescription(result));

						// These errors end the thread; -20000 is what a channel id cleared by a
						// session release gives.
						if (result == -20015) {
							// The error goes to dispatchError with type 0, reaching the video
							// callback, before the loop ends.
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
							break;
						}
						else if (result == -20016) {
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
							break;
						}
						else if (result == -20010 || result == -20000) {
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
							break;
						}
						else if (result == -20014) {
							// A lost-frame error restarts key-frame waiting unless forceDecode is
							// set; it counts as both a failed and a lost frame.
							doAddKeyFrame = tunnel.forceDecode == false ? true : false;
							fpsFailCount++;
							tunnel.frameCount++;
							tunnel.lostFrameCount++;
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
						}
						else if (result == -20013) {
							doAddKeyFrame = tunnel.forceDecode == false ? true : false;
							fpsFailCount++;
							tunnel.frameCount++;
							tunnel.lostFrameCount++;
							tunnel.dispatchError(channel, 0, result, Tools.GetAVAPIErrorDescription(result));
						}
						else if (result > 0) {
							// Only complete frames, where result and both size out-values agree,
							// are parsed; others are skipped.
							if (result == frameLen[0] && frameLen[0] == frameLenCheck[0]) {

								frameInfoStruct.Update(frameInfo);

								int dataLength = frameLen[0];
								// A flags byte of 1 marks a key frame.
								boolean isKeyFrame = frameInfoStruct._Flags == 1;

								if (isKeyFrame) {	//是关键帧
									Tools.Log.Print(0, "Get Video Key Frame : " + frameNo[0] + " -> " + frameInfoStruct._CodecID + "/" + dataLength + "/" + frameInfoStruct._TimeStamp);
									// The first key frame, or any key frame numbered 0, sets the
									// time base and sends command 4098 on a new thread.
									if (!bKeyFrameV || frameNo[0] == 0) {

										// Base is the frame timestamp minus _Reserve2.
										tunnel.lastAudioTimeMs = frameInfoStruct._TimeStamp - frameInfoStruct._Reserve2;

										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													// Sent with the slot index avIndex as the channel.
													tunnel.SendCommand(avIndex, 4098, new byte[1]);
												}
												catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}
											}
										}).start();

										bKeyFrameV = true;
										Tools.Log.Print(2, "Video stream get first KEY frame : time --> " + frameInfoStruct._CamID + "/" + frameNo[0] + "/" + frameInfoStruct._TimeStamp + " , size --> " + result);
									}
								}

								P2PTunnel.this.isSyncEnabled = bKeyFrameV;
								tunnel.onlineClientCount = frameInfoStruct._OnlineClientNum;
								// A base later than the frame is pulled back to the frame's
								// timestamp.
								if (tunnel.lastAudioTimeMs > frameInfoStruct._TimeStamp) {
									Tools.Log.Print(3, "Video start time is incorrect : " + tunnel.lastAudioTimeMs + " < - > " + frameInfoStruct._TimeStamp);
									tunnel.lastAudioTimeMs = frameInfoStruct._TimeStamp;
								}

								// Frames before the first key frame are not queued.
								if (bKeyFrameV) {

									byte[] arr = new byte[dataLength];
									System.arraycopy(frameBuffer, 0, arr, 0, arr.length);

									frames.add(new StreamFrame(frameNo[0], frameInfoStruct._CodecID, isKeyFrame, arr, dataLength, frameInfoStruct._TimeStamp));
								}
							}
						}

						// More than 500 queued frames are dropped at once and key-frame waiting
						// restarts.
						if (frames.size() > 500) {	//Too many pending frames, clear them.
							frames.clear();
							doAddKeyFrame = true;
						}

						if (frames.size() <= 0)
							continue;

						// The head of the queue is the candidate for dispatch.
						StreamFrame frame = frames.get(0);
						if (tunnel.avSyncExtra == false && avSyncStartMs <= 0)
							avSyncStartMs = curMs;

						// An unset base takes the head frame's timestamp, making its relative time
						// 0.
						if (tunnel.lastAudioTimeMs < 0) {
							tunnel.lastAudioTimeMs = frame._TimeStamp;
							tunnel.lastAudioDelta = 0;
						}

						// aft is the head frame's time since the base: 5400 - 5000 gives 400.
						long aft = frame._TimeStamp - tunnel.lastAudioTimeMs;
						boolean timeAV = curMs - avSyncStartMs >= tunnel._AVSyncInterval;

						// With sync on, every _AVSyncInterval ms all buffers are cleared and
						// frames wait for the next key frame.
						if (tunnel.GetAVSync() && timeAV) {

							tunnel.ClearAllBuffer(avIndex);
							if (timeAV == false)
								Tools.Log.Print(4, "AV Sync out of range (video) : " + frame._Index + "/" + frame._TimeStamp);
							avSyncStartMs = curMs;
							doAddKeyFrame = true;
						}

						long syncMs = curMs - syncTimeMs;
						long syncLimit = tunnel.videoBufferTimeMs + aft;

						// Hold the frame back until the buffering delay has passed
						hasSeparateIndex = false;
						// When videoBufferTimeMs is above 0 and the queue spans less than videoBufferTimeMs of
						// timestamps, the head frame waits until videoBufferTimeMs + aft ms have passed
						// since the first dispatch.
						if (tunnel.videoBufferTimeMs > 0) {
							// videoBufferTimeMs 300, a queue spanning 200 ms, aft 400 and syncMs
							// 500 give 500 < 700, so the frame waits.
							if (frames.get(frames.size() - 1)._TimeStamp - frame._TimeStamp < tunnel.videoBufferTimeMs)
								hasSeparateIndex = syncTimeMs <= 0 || syncMs < syncLimit;
						}
						if (hasSeparateIndex)
							continue;

						// An index below the last one is logged but still dispatched.
						if (frame._Index < lastFrameIndex)
							Tools.Log.Print(3, "Video Frame Index Error : " + lastFrameIndex + " -> " + frame._Index);

						// syncTimeMs is the time of the first dispatch and is not reset later in
						// this thread.
						if (syncTimeMs <= 0)
							syncTimeMs = curMs;

						lastFrameIndex = frame._Index;
						tunnel.lastAudioDelta = aft;
						tunnel.frameCount++;
						fpsCount++;
						// The frame leaves the queue before the drop checks below, so a dropped
						// frame is gone for good.
						frames.remove(0);

						try {
							// With avInOneStream, a frame starting 00 00 01 B8 carries a 2-byte
							// big-endian extra length at bytes 4 and 5, then the extra data, then
							// the video.
							if (tunnel.avInOneStream && frame._Buf.length > 6 && frame._Buf[0] == 0 && frame._Buf[1] == 0 && frame._Buf[2] == 1 && frame._Buf[3] == (byte)0xb8) {
								// Bytes 0x01 0x10 give 272, so the extra data ends and the video
								// starts at byte 278.
								int extraLength = ((frame._Buf[4] & 0xFF) << 8) | (frame._Buf[5] & 0xFF);
								int extraEnd = extraLength + 6;
								int realLength = frame._Buf.length - extraEnd;
								Tools.Log.Print(0, "Get AV Frame : " + frameInfoStruct._CamID + "/" + frame._Index + " -> " + frame._Buf.length + "/" + realLength + "/" + extraLength);
								if (realLength >= 0) {

									// Only extra data of 1 to 4096 bytes is sent.
									if (extraLength > 0 && extraLength < 4097) {	//Extra Data Max == 4K
										extraData = new byte[extraLength];
										System.arraycopy(frame._Buf, 6, extraData, 0, extraData.length);
										// The thread sends this frame's copy, whatever the field holds by then.
										final byte[] extra = extraData;

										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													// Type 128 has bit 0x80 set, so the extra data
													// reaches the audio callback.
													tunnel.dispatchRawData(channel, 128, extra, extra.length, 0L);
												}
												catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object().getClass());}
											}
										}).start();
									}

									if (extraLength >= 0) {
										byte[] arr2 = new byte[realLength];
										System.arraycopy(frame._Buf, extraEnd, arr2, 0, arr2.length);
										frame._Buf = arr2;
									}
								}
							}
						}
						catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}

						// A key frame ends the wait and is dispatched itself.
						if (doAddKeyFrame) {
							if (frame.keyFrame)
								doAddKeyFrame = false;
						}

						if (doAddKeyFrame)	//Not Key Frame, Drop it!
							continue;
						if (frame._Buf == null)
							continue;
						if (frame._Buf.length <= 0)
							continue;

						// Only dispatched bytes count toward bps.
						fpsBytes += frame._Buf.length;
						if (_FrameInfoDebug)
							Tools.Log.Print(3, "Get Video Frame : " + frameInfoStruct._CamID + "/" + frame._Index + " -> " + frame.keyFrame + "/" + frame._Buf.length + "/" + frame._TimeStamp + "/" + aft);
						// aft is passed as the time stamp, so callbacks get time relative to the
						// base, not the raw stamp.
						dispatchFrame(channel, frame._Codec, frame._Buf, frame._Buf.length, aft, frame._Index);
					}
					catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}
				}

				frames.clear();
			}
			catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());}
			finally {
				// The finally block clears the base and the field so a new VideoThread can start.
				if (tunnel != null) {
					tunnel.lastAudioTimeMs = -1;
					tunnel.videoThread = null;
				}
			}
			Tools.Log.Print(2, "VideoThread : Close");
		}

        // Throws any Throwable without declaring it
        private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }


    /**
     * Receives audio for one slot and dispatches codec 0x8c frames to the audio callback, one per
     * pass, with times relative to the first frame.
     */
    private class AudioThread extends Thread
    {
        /**
         * Replaced by the five-argument constructor.
         */
        private int bufferSize = 2048;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        private int avIndex = -1;


        /**
         * Reads the slot equal to ch with the default 2048-byte buffer.
         */
        public AudioThread(P2PTunnel t, int ch, int frequence, int src)
        {
            super();
            this.tunnel = t;
            this.channel = ch;
            this.avIndex = ch;
        }


        /**
         * Reads slot iotaV2_index; StartStreamThread passes 8000 as bufferSize.
         */
        public AudioThread(P2PTunnel t, int ch, int iotaV2_index, int bufferSize, int src)
        {
            super();
            this.tunnel = t;
            this.bufferSize = bufferSize;
            this.channel = ch;
            this.avIndex = iotaV2_index;
        }

        public void ClearRemainBuffer()
        {
            try
            {
                // Called from the finally block; once StopStreamThread has set avIndex to -1 it
                // does nothing.
                if (this.avIndex == -1)
                {
                    return;
                }

                byte[] frameBuffer = new byte[this.bufferSize];
                byte[] frameInfoBuffer = new byte[frameInfoSize];
                int[] frmNo = new int[1];

                // Reads and discards frames until a receive returns 0 or less, with a 1 ms pause
                // after each.
                while (AVAPIs.avRecvAudioData(this.tunnel.channelIds2[this.avIndex], frameBuffer, frameBuffer.length, frameInfoBuffer, frameInfoBuffer.length, frmNo) > 0)
                {
                    Thread.sleep(1);
                }
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
            }
        }

        public void finish()
        {
            try
            {
                this.channel = -1;
                this.avIndex = -1;
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
            }
        }

        @Override
        public void run()
        {
            try
            {
                Tools.Log.Print(2, this.tunnel.logTag + " audio thread start : ch " + this.channel + "[" + this.tunnel.channelIds2[this.channel] + "]");

                byte[] frameBuffer = new byte[this.bufferSize];
                byte[] frameInfoBuffer = new byte[frameInfoSize];
                int[] frmNo = new int[1];
                int _ret = -1, _codec = -1;
                p2pFrameInfo frameInfo = new p2pFrameInfo(null);
                ArrayList<StreamFrame> list = new ArrayList<StreamFrame>();
                StreamFrame sf = null;

                // The base is cleared so the first frame sets it.
                this.tunnel.audioRefTimeMs = -1;
                int _wait4packet;

                // The loop ends once StopStreamThread sets avIndex to -1, once audio and video
                // arrive in one stream, or once the buffer check fails. Clearing the field is how
                // callers stop this thread.
                while ((this.avIndex >= 0) && (null != this.tunnel) && (!this.tunnel.avInOneStream))
                {
                    try
                    {
                        Thread.sleep(1);

                        // The buffer check uses slot 0 while audioChannelOpen is set, like the
                        // receive below.
                        _wait4packet = AVAPIs.avCheckAudioBuf(P2PTunnel.this.audioChannelOpen ? this.tunnel.channelIds2[0] : this.tunnel.channelIds2[this.avIndex]);
                        if (_wait4packet >= 0)
                        {
                            // With 0 or 1 frame buffered the thread waits; receiving starts once 2
                            // or more are buffered.
                            if ((-20012 == _wait4packet) || (_wait4packet < 2))
                            {
                                if (_wait4packet < 2)
                                {
                                    Tools.Log.Print(0, "Get Audio Frame : _ret < _wait4packet");
                                }
                                if (-20012 == _wait4packet)
                                {
                                    Tools.Log.Print(0, "Get Audio Frame : AV_ER_DATA_NOREADY");
                                }
                                Thread.sleep(1);
                                continue;
                            }
                        }
                        else
                        {
                            // A negative buffer check is reported once and ends the loop.
                            Tools.Log.Print(0, "Get Audio Frame : _ret < 0");
                            // Type 128 routes the error to the audio callback.
                            this.tunnel.dispatchError(this.channel, 128, _wait4packet, this.tunnel.logTag + " init audio Fail");
                            break;
                        }

                        if (P2PTunnel.this.audioChannelOpen)
                        {
                            _ret = AVAPIs.avRecvAudioData(this.tunnel.channelIds2[0], frameBuffer, frameBuffer.length, frameInfoBuffer, frameInfoBuffer.length, frmNo);
                        }
                        else
                        {
                            _ret = AVAPIs.avRecvAudioData(this.tunnel.channelIds2[this.avIndex], frameBuffer, frameBuffer.length, frameInfoBuffer, frameInfoBuffer.length, frmNo);
                        }

                        // these errors end the thread, a lost frame is only reported
                        if (-20015 == _ret)
                        {
                            this.tunnel.dispatchError(this.channel, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;
                        }
                        else if (-20016 == _ret)
                        {
                            this.tunnel.dispatchError(this.channel, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;
                        }
                        else if (-20010 == _ret)
                        {
                            this.tunnel.dispatchError(this.channel, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;
                        }
                        else if (-20014 == _ret)
                        {
                            this.tunnel.dispatchError(this.channel, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            continue;
                        }
                        else if (_ret < 0)
                        {
                            continue;
                        }

                        if (_ret > 0)
                        {
                            frameInfo.Update(frameInfoBuffer);
                            _codec = frameInfo._CodecID;
                            // The frame keeps a copy of _ret bytes, since frameBuffer is reused by
                            // the next receive.
                            sf = new StreamFrame(frmNo[0], _codec, false, frameBuffer, _ret, frameInfo._TimeStamp);
                            list.add(sf);
                            if (this.tunnel.audioRefTimeMs < 0)
                            {
                                this.tunnel.audioRefTimeMs = frameInfo._TimeStamp;
                            }
                        }

                        // More than 500 queued frames are dropped at once.
                        if (list.size() > 500)
                        {
                            list.clear();
                        }
                        // One frame leaves the queue per pass.
                        if (list.size() > 0)
                        {
                            sf = list.get(0);

                            // A stamp of 12,640 with base 12,000 gives 640.
                            long delta = sf._TimeStamp - this.tunnel.audioRefTimeMs;
                            Tools.Log.Print(0, "Get Audio Frame : " + sf._Index + " -> " + sf._TimeStamp + "/" + delta);

                            this.tunnel.audioDelta = delta;
                            list.remove(0);

                            // Only codec 0x8c is dispatched; the check reads the header of the
                            // last received frame, not the queued one.
                            if (frameInfo._CodecID == 0x8c)
                            {
                                // Type 0x80 routes the frame to the audio callback.
                                this.tunnel.dispatchRawData(this.channel, 0x80, sf._Buf, sf._Buf.length, this.tunnel.audioDelta);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
                    }
                }

                list.clear();
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, (new Object() { }).getClass());
            }
            finally
            {
                // The finally block drains leftover audio, clears the base and frees the field for
                // a new AudioThread.
                this.ClearRemainBuffer();
                if (null != this.tunnel)
                {
                    this.tunnel.audioRefTimeMs = -1;
                    this.tunnel.audioThread = null;
                }
            }
            Tools.Log.Print(2, "AudioThread : Close");
        }

    }

    /**
     * Values at or above Connected (2) count as connected, with Retrieving and Streaming above it.
     * Negative values mark initial or failure states, and setConnectStatus keeps WrongPassword and
     * MaxSession once set.
     */
    public static class ConnectStatus {
        public static final int Unknown = -255;//unknown error
        public static final int Disconnect = 0;//disconnect
        public static final int Connecting = 1;
        public static final int Connected = 2;
        public static final int Initial = -1;
        public static final int Reset = -2;
        public static final int NoRespone = -3;
        public static final int WrongPassword = -4;//<0 on error
        public static final int Offline = -5;
        public static final int SessionFail = -6;
        public static final int Unlicense = -7;
        public static final int MaxSession = -8;

        public static final int Retrieving = 3;
        /**
         * StartStream sets it, and StopStream sends stop commands only from this state.
         */
        public static final int Streaming = 4;
    }

    /**
     * Parses the big-endian frame header: codec in bytes 0-1, flags 2, camera 3, online clients 4,
     * reserved bytes 5-7, a reserved int at 8 and the timestamp at 12.
     */
    public static class p2pFrameInfo {
        public short _CodecID = 0;
        public byte _Flags = 0;
        public byte _CamID = (byte) 255;
        public byte _OnlineClientNum = 0;
        public byte[] _Reserve1 = new byte[3];
        public int _Reserve2 = 0;
        public long _TimeStamp = 0;

        public p2pFrameInfo(byte[] buf) {
            try {
                // A null buffer leaves the defaults, since Update returns false for it.
                Update(buf);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
        }

        public boolean Update(byte[] buf) {
            try {
                // Buffers shorter than frameInfoSize leave every field unchanged and return false.
                if (buf == null || buf.length < frameInfoSize)
                    return false;
                _CodecID = (short) P2PCommand.Packet.byteArrayToInt_Big(buf, 0, 2);
                _Flags = buf[2];
                _CamID = buf[3];
                _OnlineClientNum = buf[4];
                _Reserve1[0] = buf[5];
                _Reserve1[1] = buf[6];
                _Reserve1[2] = buf[7];
                _Reserve2 = P2PCommand.Packet.byteArrayToInt_Big(buf, 8, 4);
                // The timestamp is a 4-byte big-endian int: 00 00 13 88 gives 5000.
                _TimeStamp = P2PCommand.Packet.byteArrayToInt_Big(buf, 12, 4);
                return true;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
            return false;
        }
    }

}
