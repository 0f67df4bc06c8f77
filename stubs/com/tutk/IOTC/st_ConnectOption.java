/* Stand-in for the TUTK IOTC platform's connection options (st_ConnectOption), given to IOTCAPIs.IOTC_Set_Connection_Option. */
package com.tutk.IOTC;

public class st_ConnectOption
{
	public byte IsParallel = 0;
	public byte IsLowConnectionBandwidth = 0;
	public byte IsNotToCheckLanIpforP2P = 0;
	public byte IsP2PRequestRoundRobin = 0;
}
