package com.torsavio.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/*
 * Static helpers: logging, addresses, the waiting dialog and the library's threads
 * */

public final class Tools
{
	private static ProgressDialog waitingDialog = null;
	private static final ArrayList<SafeThread> threads = new ArrayList<SafeThread>();
	private static String localIPv4 = null;
	private static long localIPv4Time = 0;

	private Tools() {}

	public static class Log
	{
		/**
		 * Messages below this level are dropped; 0 is per-packet detail.
		 */
		private static final int Level = 1;

		/**
		 * Levels: 0 verbose, 1 debug, 2 info, 3 warning, 4 error.
		 */
		public static void Print(int level, String msg)
		{
			if(level < Level) return;
			try
			{
				android.util.Log.println(Math.max(2, Math.min(6, level + 2)), "torsavio", String.valueOf(msg));
			}
			catch (Throwable e)
			{
				System.out.println("torsavio[" + level + "] " + msg);
			}
		}
	}

	/**
	 * Logs an exception with the class and method it was caught in; where is usually
	 * new Object(){}.getClass() inside the catching method. Never throws.
	 */
	public static void ExceptionMsgPrintOut(Throwable e, Class<?> where)
	{
		try
		{
			StackTraceElement[] trace = e == null ? null : e.getStackTrace();
			Log.Print(4, GetFunctionName(where) + " : " + e
					+ (trace != null && trace.length > 0 ? " at " + trace[0] : ""));
		}
		catch (Throwable t) {}
	}

	/**
	 * "Class.method" of the method that created the given anonymous class, or, for a plain
	 * Object class, of the method that calls this.
	 */
	public static String GetFunctionName(Class<?> where)
	{
		try
		{
			Method m = where == null ? null : where.getEnclosingMethod();
			if(m != null) return m.getDeclaringClass().getSimpleName() + "." + m.getName();
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			for(int i = 1; i < trace.length; i++)
			{
				if(!trace[i].getClassName().equals(Tools.class.getName()) && !trace[i].getClassName().startsWith("java.lang.Thread"))
				{
					String cls = trace[i].getClassName();
					return cls.substring(cls.lastIndexOf('.') + 1) + "." + trace[i].getMethodName();
				}
			}
		}
		catch (Throwable t) {}
		return where == null ? "" : where.getName();
	}

	/**
	 * First non-loopback IPv4 address of an interface that is up, as a dotted quad; "127.0.0.1"
	 * when there is none. Looked up at most once a second.
	 */
	public static synchronized String GetLocalIPv4Address()
	{
		long now = System.currentTimeMillis();
		if(localIPv4 != null && now - localIPv4Time < 1000 && now >= localIPv4Time) return localIPv4;
		String ip = "127.0.0.1";
		try
		{
			search:
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if(!ni.isUp() || ni.isLoopback()) continue;
				for(InetAddress addr : Collections.list(ni.getInetAddresses()))
				{
					if(addr instanceof Inet4Address && !addr.isLoopbackAddress())
					{
						ip = addr.getHostAddress();
						break search;
					}
				}
			}
		}
		catch (Exception e) {
			ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		localIPv4 = ip;
		localIPv4Time = now;
		return ip;
	}

	public static String GetDeviceUDID(Context context)
	{
		try
		{
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
			ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return "";
	}

	public static String GetAVAPIErrorDescription(int code)
	{
		return code >= 0 ? "AV OK (" + code + ")" : "AV API error " + code;
	}

	public static String GetIOTCAPIErrorDescription(int code)
	{
		return code >= 0 ? "IOTC OK (" + code + ")" : "IOTC API error " + code;
	}

	/**
	 * The text before the first NUL byte, trimmed.
	 */
	public static String ExtTrim(byte[] data)
	{
		if(data == null) return "";
		int len = 0;
		while(len < data.length && data[len] != 0) len++;
		return new String(data, 0, len, StandardCharsets.UTF_8).trim();
	}

	public static String BytesToBase64(byte[] data)
	{
		return data == null ? "" : android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
	}

	/**
	 * Shows a modal progress dialog until CloseWaitingDialog. Never throws.
	 */
	public static void ShowWaitingDialog(Context context, String title, String msg)
	{
		try
		{
			CloseWaitingDialog();
			waitingDialog = ProgressDialog.show(context, title, msg, true, false);
		}
		catch (Throwable e) {
			ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	public static void CloseWaitingDialog()
	{
		try
		{
			ProgressDialog dialog = waitingDialog;
			waitingDialog = null;
			if(dialog != null && dialog.isShowing()) dialog.dismiss();
		}
		catch (Throwable e) {
			ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Stops every started SafeThread: interrupts them when interrupt is set, then waits up to
	 * waitMillis for each (0: does not wait).
	 */
	public static void StopAllThreads(boolean interrupt, int waitMillis)
	{
		try
		{
			ArrayList<SafeThread> list;
			synchronized (threads) { list = new ArrayList<SafeThread>(threads); }
			for(SafeThread t : list)
			{
				if(interrupt) t.interrupt();
			}
			for(SafeThread t : list)
			{
				if(waitMillis > 0 && t != Thread.currentThread()) t.join(waitMillis);
			}
		}
		catch (Throwable e) {
			ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * A thread whose Processor's exceptions are logged, not thrown; StopAllThreads stops it.
	 */
	public static abstract class SafeThread extends Thread
	{
		public SafeThread(String name)
		{
			super(name);
		}

		public SafeThread(ThreadGroup group, String name)
		{
			super(group, name);
		}

		public abstract void Processor();

		@Override
		public synchronized void start()
		{
			synchronized (threads) { threads.add(this); }
			super.start();
		}

		@Override
		public void run()
		{
			try
			{
				Processor();
			}
			catch (Throwable e) {
				ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			finally
			{
				synchronized (threads) { threads.remove(this); }
			}
		}
	}
}
