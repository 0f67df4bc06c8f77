package com.torsavio.cloud;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Base types of the library: callbacks, demuxers, decoders and tunnels
 * */

public abstract class AbstractObject
{
	private static final AtomicInteger callbackSeq = new AtomicInteger(1);

	/**
	 * Base of every callback. _ID is unique per instance; MetaClient's Remove* match callbacks by it.
	 */
	public static class ICallback
	{
		public final int _ID = callbackSeq.getAndIncrement();
	}

	public static abstract class IJSONObjectCallback extends ICallback
	{
		public abstract boolean OnResult(JSONObject result);
	}

	public static abstract class IFwUpdateCallback extends ICallback
	{
		public abstract void OnResults(JSONObject results);
	}

	/**
	 * Video hooks; each defaults to doing nothing, so a subclass overrides only what it needs.
	 */
	public static abstract class IVideoDataCallback extends ICallback
	{
		protected boolean OnRawData(int channel, int dataFormat, Object data, int szData, long utc) {return false;}
		protected boolean OnDemuxData(int channel, int dataType, Object data, int szData, long utc, boolean isSyncFrame) {return false;}
		protected boolean OnDecodedData(int channel, int dataType, Object data, int szData, long utc) {return false;}
		protected void OnProbeVideo(int channel, String format, int width, int height) {}
		protected boolean OnError(int channel, int opcode, String errorMsg) {return false;}
	}

	public static abstract class IAudioDataCallback extends ICallback
	{
		protected boolean OnRawData(int channel, int dataFormat, Object data, int szData, long utc) {return false;}
		protected boolean OnDemuxData(int channel, int dataFormat, Object data, int szData, long utc, boolean isSyncFrame) {return false;}
		protected boolean OnDecodedData(int channel, int dataFormat, Object data, int szData, long utc) {return false;}
		protected void OnProbeAudio(int channel, String format, int sampleRate, int channels, int sampleSize, int szData) {}
		protected boolean OnError(int channel, int opcode, String errorMsg) {return false;}
	}

	/**
	 * As IVideoDataCallback, with the observer object the callback was added with as first argument.
	 */
	public static abstract class IVideoDataCallbackWithObserver extends ICallback
	{
		protected boolean OnRawData(Object observer, int channel, int dataFormat, Object data, int szData, long utc) {return false;}
		protected boolean OnDemuxData(Object observer, int channel, int dataType, Object data, int szData, long utc, boolean isSyncFrame) {return false;}
		protected boolean OnDecodedData(Object observer, int channel, int dataType, Object data, int szData, long utc) {return false;}
		protected void OnProbeVideo(Object observer, int channel, String format, int width, int height) {}
	}

	public static abstract class IAudioDataCallbackWithObserver extends ICallback
	{
		protected boolean OnRawData(Object observer, int channel, int dataFormat, Object data, int szData, long utc) {return false;}
		protected boolean OnDecodedData(Object observer, int channel, int dataFormat, Object data, int szData, long utc) {return false;}
		protected void OnProbeAudio(Object observer, int channel, String format, int sampleRate, int channels, int sampleSize, int szData) {}
	}

	/**
	 * An item kept by DataManager.
	 */
	public static abstract class IDataItem<T>
	{
		public abstract boolean IsEmpty();
		public abstract boolean Equals(T item);
		public abstract void Assign(T item);
	}

	public static abstract class IDemuxer
	{
		/**
		 * True when the demuxer finds the stream format itself; otherwise MetaClient forces the
		 * format it probed.
		 */
		public boolean _IsSupportFormatDetect = false;

		public abstract boolean BindVideoCallback(IVideoDataCallback callback);
		public abstract boolean BindAudioCallback(IAudioDataCallback callback);
		public abstract void ForceVideoFormat(String codec, int width, int height);
		public void ForceAudioFormat(String codec, int sampleRate, int channels, int bits, int frameSize) {}
		/**
		 * Bit 0x80 of streamId marks audio.
		 */
		public abstract boolean PushRawData(int streamId, byte[] buffer, int length, long timestamp);
		public abstract void Release();
		public abstract void Reset();
	}

	public static abstract class IVideoDecoder
	{
		protected boolean _IsSupportHWAcc = false;

		public abstract boolean BindCallback(IVideoDataCallback callback);
		public abstract Bitmap GetSnapshot();
		public abstract boolean PutFrameData(int dataType, byte[] buffer, int length, long timestamp, boolean isKeyFrame);
		public void Close() {}
		public boolean SetRender(Object render) {return false;}
		public void Start() {}
		/**
		 * Stops decoding by closing the decoder; Close must not call Stop back.
		 */
		public void Stop() {Close();}
		public boolean IsHWDecode() {return _IsSupportHWAcc;}
	}

	public static abstract class IAudioDecoder
	{
		public abstract boolean BindCallback(IAudioDataCallback callback);
		public abstract void Close();
		public abstract boolean IsMute();
		public abstract boolean PutFrameData(int dataType, byte[] buffer, int length, long timestamp, boolean isKeyFrame);
		public abstract boolean SetMute(boolean mute);
		public void Start() {}
	}

	/**
	 * A transport from a device. Every member has a default, so a tunnel overrides what it supports.
	 */
	public static abstract class ITunnel
	{
		public boolean BindVideoCallback(IVideoDataCallback callback) {return false;}
		public boolean BindAudioCallback(IAudioDataCallback callback) {return false;}
		public boolean BindCommandCallback(IJSONObjectCallback callback) {return false;}
		public Object GetBindingObject() {return null;}
		public boolean IsAlive() {return false;}
		public boolean Start() {return false;}
		public boolean Stop() {return false;}
		/**
		 * Stops the tunnel and frees what it holds (sockets, threads).
		 */
		public boolean Release() {return Stop();}
		public boolean StartStream(int channel) {return false;}
		public boolean StartStream(int channel, boolean restart, boolean restartAudio) {return false;}
		public boolean StartVideoStreamOnly(int channel, boolean restart) {return false;}
		public boolean StopStream(int channel) {return false;}
		public boolean SendCommand(int channel, String command) {return false;}
		public boolean SendCommand(int channel, byte[] command) {return false;}
		public boolean SetAVSync(boolean sync) {return false;}
		public boolean GetAVSync() {return false;}
	}
}
