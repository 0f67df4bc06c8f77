package com.torsavio.partial;

import com.melvinex.wvos2tx.MainActivity;

/**
 * The push service the manifest declares: IOTCPushMessageService2 named and led back to MainActivity.
 */
public class IOTCPushMessageService extends IOTCPushMessageService2 {

	public IOTCPushMessageService() {
		super(_ServiceName, MainActivity.class);
	}
}
