package com.torsavio.cloud;

/*
 * Tunnel to a camera reached on its own access point apName: with the phone on that access point,
 * the camera is served as the stream server serves it (TCP 31001, status on UDP 31002)
 * */

public class WifiAPTunnel extends StreamServerTunnel
{
	private String apName = "";

	public WifiAPTunnel(String apName)
	{
		super(31001, 31002, 1);
		this.apName = apName;
	}

	/**
	 * The name of the camera's access point.
	 */
	@Override
	public Object GetBindingObject()
	{
		return apName;
	}
}
