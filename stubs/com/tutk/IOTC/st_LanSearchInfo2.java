/* Stand-in for the TUTK IOTC platform's LAN search result (st_LanSearchInfo2), returned by IOTCAPIs.IOTC_Lan_Search2_Ex. */
package com.tutk.IOTC;

public class st_LanSearchInfo2
{
	public byte[] UID = null;
	public byte[] IP = null;
	public int port = 0;
	public byte[] DeviceName = null;
}
