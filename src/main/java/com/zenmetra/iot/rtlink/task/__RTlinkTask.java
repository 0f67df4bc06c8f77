package com.zenmetra.iot.rtlink.task;

import android.os.Looper;

import com.airkiss.network.UDPClientSingleton;
import com.zenmetra.iot.rtlink.protocol.IRTlinkFormatGen;
import com.zenmetra.iot.rtlink.protocol.RTlinkFormatGen;
import com.zenmetra.iot.rtlink.util.AES;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 实现 RTlink 的传送逻辑的发送核心
 *
 */
public class __RTlinkTask implements __IRTlinkTask {
	private volatile boolean stopRequested = false;
	private volatile boolean executed = false;
	private AtomicBoolean interrupted;

	private final byte[] ssid;
	private final byte[] password;
	private final boolean hidden;
	private AES aes;
	private IRTlinkTaskParameter parameter;

	/**
	 * the smart config task
	 *
	 * @param ssidbBytes
	 *            the ap ssid which ssid name will be broadcast
	 * @param passwordBytes
	 *            the ssid password
	 * @param aes
	 *            the encoder, or null for plain encoding
	 * @param taskParameter
	 *            inner parameter
	 * @param hidden
	 *            whether the ssid is hidden
	 * @param timeoutTotalCodeBytes
	 *            the total timeout as text
	 */
	public __RTlinkTask(final byte[] ssidbBytes, final byte[] passwordBytes, AES aes, final IRTlinkTaskParameter taskParameter, boolean hidden, byte[] timeoutTotalCodeBytes) {
		this.ssid = ssidbBytes;
		this.password = passwordBytes;
		this.aes = aes;
		this.interrupted = new AtomicBoolean(false);
		this.parameter = taskParameter;
		this.parameter.setTimeoutTotalCodeSeconds(Integer.parseInt(new String(timeoutTotalCodeBytes)));
		this.hidden = hidden;
	}

	private synchronized void requestStop() {
		if (!this.stopRequested) {
			this.stopRequested = true;
		}
	}

	private void sendFrames(final IRTlinkFormatGen formDatagen) {
		// calculate the data stream send end time
		final long timeout = System.currentTimeMillis() + this.parameter.getTimeoutTotalCodeSeconds() * 1000; // set the total timeout.

		int count = 0;
		final byte[][] dcBytes2 = formDatagen.getDCBytes2();

		while (!this.stopRequested) {
			final int b = dcBytes2[count].length;

			// the last code pairs with itself
			final int nextIndex = count + 1;
			final int c = nextIndex >= dcBytes2.length ? dcBytes2[count].length : dcBytes2[nextIndex].length;

			this.parameter.SetTargetHostname(count / 2, b, c);

			UDPClientSingleton.instance().sendData(new byte[]{1}, 1, this.parameter.getTargetHostname(), this.parameter.getTargetPort(), this.parameter.getIntervalDataCodeMillisecond());
			// don't care packet

			count += 2;
			if (count >= dcBytes2.length) {
				count = 0;
			} else {
				count %= dcBytes2.length;
			}

			final long currentTime = System.currentTimeMillis();
			if (currentTime > timeout) {
				break;
			}
		}

	}

	private void markExecuted() {
		if (this.executed) {
			throw new IllegalStateException("the rtlink task could be executed only once");
		}
		executed = true;
	}

	/*
	 * 此处是发送的开始的接口
	 *
	 * (non-Javadoc)
	 *
	 * @see com.zenmetra.iot.rtlink.task.__IRTlinkTask#executeForResults()
	 */
	@Override
	public void executeForResults() throws RuntimeException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("Don't call the rtlink Task at Main(UI) thread directly.");
		}
		markExecuted();
		// 向当前的 socket 发送数据
		sendFrames(new RTlinkFormatGen(this.ssid, this.password, this.aes, this.hidden));

		if (!this.stopRequested) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
			}
			requestStop();
		}
	}

	@Override
	public void interrupt() {
		this.interrupted.set(true);
		requestStop();
	}

}
