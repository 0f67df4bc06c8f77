package com.torsavio.cloud;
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

public class P2PTunnel extends AbstractObject.ITunnel
{
	/** 명령 데이터 수신 콜백 */
	public static abstract class ICommandCallback extends AbstractObject.ICallback
	{	
		public abstract void OnData(int index, int type, byte[] data);
	}	
	
	/** 라이브러리 로딩 상태 */
    private static boolean isLibLoaded = false;
    /** 로딩된 라이브러리 버전 */
    private static int bufferMode = 0;
    
	private String logTag = "";                         // UID
	private String account = "";                		// 계정명
	private String password = "";               		// 계정 패스워드
	private int commandTimeout = _DefaultCommandTimeOut;	// 명령어 수신 대기시간
	public static boolean _FrameInfoDebug = false;		// 수신된 프레임 정보의 표시 여부
	public static final int _DefaultCommandTimeOut = 3000;	// Command Timeout 기본값
	public static final boolean _KeepAliveFlag = true;	// 연결 연장 사용 여부
	private static final int frameInfoSize = 24; 		// FrameInfo 구조체 사이즈
	private static final int AUDIO_BUF_SIZE = 16000;	// 송신용 버퍼 크기    
	private static final int AUDIO_SOURCE_MIC = 1;
	private static final int DEFAULT_CHANNEL_COUNT = 8;
	private static final int retryIntervalMs = 2 *1000;	// 재연결 시간 간격(밀리초)
	/**
	 * 2000 * 2 + 1000 = 5000 ms.
	 */
	private static final int LONG_TIMEOUT_MS = retryIntervalMs *2 + 1000;
	// 기본 변수 설정
	private boolean connecting = false;					// 연결 진행중
    private int avIndex = -1;							// 입출력 채널 index(-1은 연결 안됨)
	private int activeSession = -1;                         // 연결된 session
	private int sessionId = -1;
	private int[] channelIds = {-1};
	private int[] channelModes = {AUDIO_SOURCE_MIC};
	private int[] channelIds2 = {-1,-1};
	private int currentChannel   = -1;                         // 현재 설정된 채널
	/**
	 * This starts at 2 from the field initializer and is replaced in connect.
	 */
	private int channelCount   = channelIds2.length;    // 채널 수
	private int[] channelStates = new int[channelCount];	// 각 채널의 연결 상태
	// Intercom
	private int audioChannelId = -1;               		// 음성 송신 채널 index
	private boolean isStopping = false;
	// 비디오 관련
	private boolean forceDecode = false;
	private boolean avSync = false;
	private boolean avSyncExtra = true;
	private boolean avInOneStream = false;
	private int retryCount = 0;
	private VideoThread videoThread = null;				// 비디오 수신 thread
	private AudioThread audioThread = null;				// 오디오 수신 thread
	private Thread connectThread = null;				// 연결 진행 thread
	private Thread keepAliveThread = null;				// 연결 연장 thread
	// 연결 연장
	private long lastActivityTime = 0;
	public long _AVSyncInterval = 8 * 1000;	// 밀리초
	private boolean autoReconnect = true;
	private boolean forceRelay = false;
	private boolean audioChannelOpen = true;
	private boolean isSyncEnabled = false;
	private int frameIndex = -1;
	private boolean dropFrameEnabled = true;
	// IOTC Sync 사용 변수
	private long lastAudioTimeMs = -1;
	private long lastAudioDelta = -1;
	private long audioRefTimeMs = -1;
	private long lastAvSyncTimeMs = -1;
	// 디버깅 결과 출력용
	private int fpsCalcInterval	= 1000;	// 계산 주기(밀리초): 1초
	private int fps 			= 0;
	private int audioFrameCount = 0;
	private int frameCount		= 0;
	private int failFrameCount 	= 0;
	private long bps 			= 0;
	private double audioLevelDb	= 0;
	private int audioPkCount 	= 0;	// 음성 프레임 송신 성공 카운트
	private int audioFailCount 	= 0;	// 음성 프레임 송신 실패 카운트
	private int onlineClientCount = 0;
	// 응답 대기 중인 명령 목록
	private ArrayList<Integer> pendingCommandIds = new ArrayList<Integer>();
	// 음성 송신 buffer
	private ArrayList<byte[]> pendingAudioBuffers = new ArrayList<byte[]>();		// 음성 데이터 목록
	// Session Info
    private JSONObject sessionInfo = new JSONObject();
	// 음성 송신 정보용
	private byte[] audioInfoBuffer = new byte[frameInfoSize];			// FrameInfo 구조체 사이즈와 일치
    private byte[] keepAlivePayload = new byte[1];
	// 송신용 session index state
	private int currentSessionIndex = -1;
	// 채널별 펌웨어 업데이트 확인 결과
	private int[] rxFwUpdateResults = new int[]{0, 0, 0, 0};
	// 각 사용자 Callback 설정
	private AbstractObject.IVideoDataCallback videoCallback = null;		// 비디오 data callback
	private AbstractObject.IAudioDataCallback audioDataCallback = null;	// 음성 data callback
	private ICommandCallback commandCallback	= null;		// 명령 data callback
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
        // Every exception is logged and swallowed, so construction never throws. A failed step can
        // leave the tunnel only partly set up.
        try
        {
	    	// 3000 is passed as maxClient, and initLib does not use it.
	    	if(!isLibLoaded) WaitForP2PLibReady(3000, 0);      // Lib Automatic loading
	    	recordLibVersions();                 				// Set version Information
	    	setIoTimeouts(15 * 1000);    						// Set io timeout
	    	// The account argument is not used. connect always receives an empty string, and that
	    	// is what gets stored and reported.
	    	connect(targetUID, targetIndex, "", password, commandTimeout);
	    	Tools.Log.Print(2, "P2PTunnel try create : " + logTag);
        }
        catch (Exception e)
        {
        	Object temp = new Object();
        	Tools.ExceptionMsgPrintOut(e, temp.getClass());
        }
    }
    
    /** 모든 P2P 유틸리티 사용 종료하고, 메모리에서 해제하기 위한 함수 */
    public static void DeInit()
    {
    	try
    	{
	    	// 모든 세션 및 P2P 사용 종료
    		if(isLibLoaded)
    		{
    			// Pending connects are stopped before the AV layer, and the AV layer is shut down
    			// before the IOTC layer it runs on.
    			IOTCAPIs.IOTC_Connect_Stop();
    			IOTCAPIs.IOTC_Connect_Stop();
    			IOTCAPIs.IOTC_Connect_Stop();
		    	// 비디오 관련
		    	AVAPIs.avDeInitialize();
		    	// P2P 사용 종료
		    	IOTCAPIs.IOTC_DeInitialize();
		    	// Clearing the flag makes the next WaitForP2PLibReady load and initialize again.
		    	isLibLoaded = false;
		    	Tools.Log.Print(2, "---------------- Exit P2P-Lib ----------------");
    		}
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
    	}
    }

    /** LAN 환경 검색 api
     * @param timeOut_M 검색 대기 시간(밀리초)
     * @return IP, Port, UID가 검색된 JSONArray를 리턴한다. 실패인 경우는 null을 리턴한다. */
    public static JSONArray SearchByLan(int timeOut_M)
    {
    	try
    	{
	    	int[] devSize = {0};
	    	st_LanSearchInfo2[] devs = IOTCAPIs.IOTC_Lan_Search2_Ex(
	    			devSize, timeOut_M, timeOut_M / 5);
	    	// A null result or zero count falls through to the fail log, so this never returns an
	    	// empty array.
	    	if(devs != null && devSize[0] > 0)
	    	{
	    		JSONArray result = new JSONArray();
				for(int i = 0; i < devSize[0]; i++)
				{
					// Null entries are skipped. If every entry is null, the result is empty and
					// null is returned.
					if(devs[i] == null) continue;
					JSONObject item = new JSONObject();
					item.put("name", new String(devs[i].DeviceName, "UTF-8"));
					item.put("uid", new String(devs[i].UID, "UTF-8"));
					item.put("ipaddr", new String(devs[i].IP, "UTF-8"));
					item.put("port", devs[i].port);
					result.put(item);
				}
				if(result.length() > 0)
				{
					Tools.Log.Print(2, Tools.GetFunctionName(new Object().getClass()) + " success");
					return result;
				}
	    	}
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
	    	Tools.ExceptionMsgPrintOut(e, temp.getClass());
    	}
		Tools.Log.Print(4, Tools.GetFunctionName(new Object().getClass()) + " fail");
    	return null;
    }
    
    /** 연결 중인 작업을 강제로 중지하는 함수. */
    public static void StopAllConnection()
    {
    	try
    	{
    		// This is a library-wide call, so it stops pending connects for every tunnel, not just
    		// one.
    		IOTCAPIs.IOTC_Connect_Stop();
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
    	}
    }
    
    /**
     * P2P 라이브러리 로딩을 강제한다.
     * @param maxClient 초기화 함수에 전달되는 값
     */
    public static void WaitForP2PLibReady(int maxClient)
    {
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
	        if(!isLibLoaded)
	        {
	        	int apiver = Build.VERSION.SDK_INT;
	        	Tools.Log.Print(2, "Start with Andoird OS : " + apiver);
		    	Tools.Log.Print(2, "---------------- IOTCAPIs Loading ----------------");
		    	// This only logs a warning. The same libRelease is loaded on every OS version.
		    	if(apiver <= 16)
		    	{
		    		Tools.Log.Print(3, "OS Version is " + apiver + " , force changing to old lib ...");
		    	}
		    	Tools.Log.Print(2, "Load Lib Version : " + (libRelease != 0 ? libRelease : "default"));
		    	IOTCAPIs.LoadLibs(libRelease);
				AVAPIs.LoadLibs(libRelease);
		    	// isLibLoaded is still false here, so the DeInit call at the start of initLib
		    	// skips its teardown on first load.
		    	initLib(maxClient);                           // 라이브러리 파라미터를 조정한다.
		    	// The flag is static and set only after init, so all instances share one loaded
		    	// library. Later calls do nothing until DeInit clears the flag.
		    	isLibLoaded = true;
		    	bufferMode = libRelease;
		    	Tools.Log.Print(2, "---------------- IOTCAPIs Init OK ----------------");
	        }
    	}
		catch (Exception e)
		{
        	Object temp = new Object();
			Tools.ExceptionMsgPrintOut(e, temp.getClass());
		}
    }
    
    /** 라이브러리 버전을 기록 */
    private void recordLibVersions()
    {
    	try
    	{
    		// Versions are recorded only when the library is loaded; otherwise sessionInfo keeps
    		// no version keys.
    		synchronized(this)
    		{
	    		if(isLibLoaded)
	    		{
	    			String VersionIOTCAPIs = IOTCAPIs.GetVersion();
	    			String VersionAVAPIs = AVAPIs.GetVersion();
	    			sessionInfo.put("VersionIOTCAPIs", VersionIOTCAPIs);
	    			sessionInfo.put("VersionAVAPIs", VersionAVAPIs);
	    			Tools.Log.Print(2, "IOTCAPIs Version : " + VersionIOTCAPIs);
	    			Tools.Log.Print(2, "AVAPIs Version : " + VersionAVAPIs);
	    		}
    		}
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
	        DeInit();
	        Tools.Log.Print(2, "---------------- IOTCAPIs:IOTC_Initialize2 ----------------");
	        IOTCAPIs.IOTC_Initialize2(0);
	        // The channel limit is fixed at 16 and the client buffer at 512 * 1024 = 524288 bytes,
	        // whatever maxClient is.
	        AVAPIs.avInitialize(16);
	        AVAPIs.avClientSetMaxBufSize(512 * 1024);
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
	    	for(int i = 0; i < channelStates.length; i++)
	    	{
	    		if(channelIndex < 0 || channelIndex == i)
	    		{
		    		// States -4 and -8 are sticky. Finding one ends the whole call, so that
		    		// channel and every later channel keep their old values, even when
		    		// channelIndex is negative.
		    		if(channelStates[i] == -4)
		    		{	// -4 상태는 유지한다.
		    			return;
		    		}
		    		else if(channelStates[i] == -8)
		    		{	// -8 상태는 유지한다.
		    			return;
		    		}
		    		else if((channelStates[i] == -4 && connectionState == 0)
		    			|| (channelStates[i] == -6 && connectionState == 0)
		    			|| (channelStates[i] == -5 && connectionState == 0))
		    		{	// -6, -5 상태에서는 0으로 바꾸지 않는다.
		    			continue;
		    		}
		    		// 각각 저장한다.
		    		channelStates[i] = connectionState;
	    		}
	    		// A call for a single channel stops after that channel and logs it. A call for all
	    		// channels (negative index) visits every one and logs nothing.
	    		if(channelIndex == i)
	    		{
	    			Tools.Log.Print(0, logTag + " SetConnectStatus : ch" + i + " -> " + channelStates[i]);
	    			return;
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object() {};
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
    	// Bit 0x80 selects audio. For example, 0x81 goes to the audio callback and 0x01 to the
    	// video callback.
    	int nFlag = nIOCtrlType & 0x80;
    	try
    	{
			// These two codes release the session and skip both error callbacks.
			if(nErrCode == -20016 || nErrCode == -20015)
			{
				this.releaseSession(true);
				return;
			}
	    	// 수신 채널 구분
			if(nFlag == 0 && videoCallback != null) videoCallback.OnError(npStreamIndex, nErrCode, msg);
			if(nFlag == 0x80 && audioDataCallback != null) audioDataCallback.OnError(npStreamIndex, nErrCode, msg);
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object() {};
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
        	Object temp = new Object() {};
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
    	}
    }

    // 연결 설정
    private void connect(String targetUID, int targetIndex, String account, String password, int commandTimeout)
    {
    	try
    	{
    		// StrictMode checks are lifted for the calling thread only, so later blocking work on
    		// this thread is not flagged.
    		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	    	st_ConnectOption conopt = new st_ConnectOption();
	        conopt.IsLowConnectionBandwidth = 1;
	        conopt.IsNotToCheckLanIpforP2P = 0;
	        conopt.IsP2PRequestRoundRobin = 0;
	        conopt.IsParallel = 1;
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
            currentSessionIndex = -1;
            // 채널 수 설정
            channelCount = targetIndex + 1;
            currentChannel   = targetIndex;
            channelIds2 = new int[channelCount]; 
            // The new state array starts at all zeros, so none of the sticky states apply and the
            // reset below reaches every channel.
            channelStates = new int[channelCount];
            for(int i = 0; i < channelIds2.length; i++) channelIds2[i] = -1;
            setConnectStatus(-1, -1);
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
    	}
    }
    
    /**
     * 현재 UID에 생성된 모든 스트림을 해제한다.
     * @param isForcingStop true이면 연결 진행이 끝나기를 기다리지 않는다.
     * @return 처리 결과를 리턴한다. 예외 사항이 발생하지 않았다면 true를 리턴한다.
     */
    private boolean releaseSession(boolean isForcingStop)
    {
    	try
    	{
    		// Stop Main Video
        	if(avIndex >= 0) avIndex = -100;
			// Unless forcing, this waits up to about 100 × 1 ms for connecting to clear, then
			// clears it regardless.
			for(int i = 0; i < 100; i++)
			{	// connecting 값이 False가 될 때까지 대기한다.
				if(!isForcingStop && connecting) Thread.sleep(1);
				else break;
			}
			connecting = false;
            // With no open session, only the reset in finally happens.
            if(sessionId >= 0) 
            {    
        		Tools.Log.Print(3, logTag + " try to release session : " + sessionId);
	        	// Stop Other Channels
	        	for(int i = 0; i < this.channelIds2.length; i++)
	        	{
	        		try
	        		{
		        		// Channels are closed one at a time with a 50 ms gap. A failure on one
		        		// channel is swallowed so the rest still close.
		        		this.CloseChannel(i);
	                    channelIds2[i] = -1;
	                    Thread.sleep(50);
	        		} catch (Exception e) {}
		        }
        		Tools.Log.Print(2, logTag + " release all streams : " + sessionId);
        		setConnectStatus(-1, 0);
    		    // Stop KeepAlive Thread
    		    if(keepAliveThread != null) {
    		    	// This waits at most 100 ms and then drops the reference anyway. When
    		    	// releaseSession is called from the keep-alive thread itself, the join always
    		    	// takes the full 100 ms.
    		    	keepAliveThread.join(100);
    		    	keepAliveThread = null;
    		    }
        		Tools.Log.Print(2, logTag + " try to stop session : " + sessionId);
        		// 모든 channel을 중지하고 Session도 종료한다.
				if(sessionId >= 0)
				{
					// The session is closed first, then its pending connect is stopped, then all
					// pending connects.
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
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
    		return false;
    	}
    	finally
    	{
    		connecting = false;
    		currentSessionIndex = -1;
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
			// With no audio channel this returns false without counting a failure.
			if(audioChannelId >= 0)
	    	{	// 채널 번호, 전송 데이터, 프레임 byte 길이, 부가 정보, 부가 정보 byte 길이
    			int nResult = AVAPIs.avSendAudioData(audioChannelId, frameBuffer, nLength, audioInfoBuffer, frameInfoSize);
				if(nResult < 0)
				{	// 실패이면 실패 카운트 증가
					audioFailCount++;
				}
				else
				{	// 성공이면 송신 카운트 증가 후 처리한다.
					audioPkCount++;
					return true;
				}
	    	}
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
	        // Session info is read only while the first channel id is 0 or more; otherwise null is
	        // returned.
	        if(this.channelIds2[0] >= 0)
	        {
				St_SInfo stSInfo = new St_SInfo();
				int nResult = -1;
				// Up to three checks run back to back with no delay. Mode 0xFF counts as not
				// ready.
				for(int i = 0; i < 3; i++)
				{	// 최대 3번 확인한다.
					nResult = IOTCAPIs.IOTC_Session_Check(sessionId, stSInfo);
					if(nResult >=0 && stSInfo.Mode!=(byte)0xFF) break;
				}
				if(nResult >=0 && stSInfo.Mode!=(byte)0xFF)
				{
					String strNetworkMode = "Unknown";
					switch(stSInfo.Mode) {
						case 0: strNetworkMode = "P2P"; break;
						case 1: strNetworkMode = "Relay"; break;
						case 2: strNetworkMode = "LAN"; break;
						default: break;
			    	}
					sessionInfo.put("CorD", stSInfo.CorD);
					sessionInfo.put("GID", stSInfo.GID);
					sessionInfo.put("Mode", stSInfo.Mode);
					sessionInfo.put("NetMode", strNetworkMode);
					sessionInfo.put("NatType", stSInfo.NatType);
					sessionInfo.put("RemoteIP", stSInfo.RemoteIP);
					// This returns the shared sessionInfo object itself, so callers that change it
					// change this tunnel's copy.
					return sessionInfo;
				}
				else
				{	// 실패했다면 바로 보고한다.
					Tools.Log.Print(3, logTag + " ------------> Get Session Info FAIL : " + Tools.GetIOTCAPIErrorDescription(nResult));
				}
	        }
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object() {};
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
    		// Each timeout is capped separately. The constructor's 15000 ms gives LAN 3000, P2P
    		// 6000, detect 8000 and session alive 12 (seconds: 15000 / 1000 = 15, capped to 12).
    		IOTCAPIs.IOTC_Setup_LANConnection_Timeout(interval <= 3000 ? interval : 3000);
    		IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(interval <= 6000 ? interval : 6000);
    		IOTCAPIs.IOTC_Setup_DetectNetwork_Timeout(interval <= 8000 ? interval : 8000);
    		IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(interval / 1000 <= 12 ? (interval / 1000) : 12);
    		return true;
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
    		synchronized(pendingCommandIds)
    		{
    			int cmdIndex = -1;
				for(int i = 0; i < pendingCommandIds.size(); i++)
				{
					// Only the first matching entry is removed. channelIndex is not used, and an
					// absent command returns false.
					if(pendingCommandIds.get(i).equals(targetCommand)) 
					{
						cmdIndex = i;
						pendingCommandIds.remove(cmdIndex);
						return true;
					}
				}
    		}
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
    	boolean nResult = false;
    	try
    	{
			if(audioChannelId >= 0)
	    	{	// 채널 번호, 전송 데이터, 프레임 byte 길이, 부가 정보, 부가 정보 byte 길이
    			// This is the same send as sendAudioData, but it only logs a failure and does not
    			// touch the counters.
    			int nRet = AVAPIs.avSendAudioData(audioChannelId, frameBuffer, nLength, audioInfoBuffer, frameInfoSize);
				if(nRet >= 0) nResult = true;
	    		else Tools.Log.Print(2, "SendAudioBuffer_NEW fail : " + nRet);
	    	}
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object();
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
			// Up to 10 requests are made while the result is still negative.
			for(int j = 0; newId < 0 && j < 10; j++)
			{	// 새 session을 발행할 때까지 최대 10회까지만 요청한다.
				newId = IOTCAPIs.IOTC_Get_SessionID();
				if(newId >= 0 && newId != oldSessionId) break;
			}
			Tools.Log.Print(0, logTag + " new session : " + newId);
			return newId;
		}
		catch (Exception e)
		{
        	Object temp = new Object() {};
        	Tools.ExceptionMsgPrintOut(e, temp.getClass());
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
	    	byte[] bytes = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateReq.parseContent(0); // 전체
	    	// 전송 작업
	    	bytes = SendCommandAndWaitResp(0, 1127, bytes, timeout); 
	       	if(bytes != null)
	    	{	// 결과 코드 받기
	    		new P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp(bytes);
	    		// The result is read from a static field of the response class after it is built
	    		// from the reply bytes.
	    		rxFwUpdateResults[streamIndex] = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp.result;
	    		Tools.Log.Print(2, "ResetRXFW_Update result -> UID : " + logTag 
	    				+ "; _RXFW_hasUpdate[" + streamIndex + "] = " + rxFwUpdateResults[streamIndex]);
	    	}
	    	else
	    	{	// 요청 실패는 원래값을 보존한다.
	    		Tools.Log.Print(4, logTag + Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");
	    	}
    	}
    	catch (Exception e)
    	{
        	Object temp = new Object() {};
    		Tools.ExceptionMsgPrintOut(e, temp.getClass());
    	}
    }
    
    /**
     * 주기적으로 KeepAlive 명령을 보내 연결을 유지한다.
     * 30초 동안 응답이 없으면 세션을 해제한다.
     */
    private Runnable keepAliveTask = new Runnable()
    {
    	@Override
		public void run()
    	{
    		Tools.Log.Print(2, logTag + " KeepAliveThread On");
    		try
    		{
    			long lastIoTime = System.currentTimeMillis();	// 정상 수신 시간용 변수
    			long lastKeepalive = System.currentTimeMillis();
		    	// The loop ends within about 500 ms once the session id drops below 0 or
		    	// keepAliveThread is set to null.
		    	while(sessionId >= 0 && keepAliveThread != null)
		    	{
		    		try
		    		{
			    		if(keepAliveThread != null) Thread.sleep(500);
		    		}
		    		catch (Exception e)
		    		{
		    			// An interrupt during the sleep ends the thread at once, without the
		    			// closing log.
		    			return;
		    		}

					long jokagoo = System.currentTimeMillis();
			        // A keep-alive is tried once 8000 ms have passed since the last attempt. Only
			        // a true result from SendKeepAliveCMD refreshes lastIoTime.
			        if(jokagoo - lastKeepalive >= 8000
		        		&& SendKeepAliveCMD())
			        {	// connection to live
			    		lastIoTime = jokagoo;
			    		lastKeepalive = lastIoTime;	// got keepalive
			        }
			        else if(jokagoo - lastKeepalive >= 8000)
			        {	// keepalive failed, so only update the last keepalive attempt time
			    		lastKeepalive = jokagoo;
			        }
				    // The session is released after 30 s with no successful keep-alive. For
				    // example, failures at 8, 16 and 24 s lead to release near 30 s. Afterwards
				    // sessionId is -100, so the loop condition ends the thread.
				    if(jokagoo - lastIoTime >= 30 * 1000)
				    {	// nothing received over 30 seconds so auto-stop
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

}
