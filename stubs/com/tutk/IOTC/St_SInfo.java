/* Stand-in for the TUTK IOTC platform's session information (St_SInfo), filled by IOTCAPIs.IOTC_Session_Check. */
package com.tutk.IOTC;

public class St_SInfo
{
	/** 0 P2P, 1 relay, 2 LAN; 0xFF while unknown. */
	public byte Mode = (byte)0xFF;
	/** 0 client, 1 device. */
	public byte CorD = 0;
	public int GID = 0;
	public byte NatType = 0;
	public String RemoteIP = "";
}
