package com.torsavio.cloud;

/*
 * Tunnel to a camera reached on its own access point apName: with the phone on that access point,
 * the camera is served as the stream server serves it (TCP 31001, status on UDP 31002)
 * */

public class WifiAPTunnel extends StreamServerTunnel
{
	public WifiAPTunnel(String apName)
	{
		super(31001, 31002, 1);
	}
}
