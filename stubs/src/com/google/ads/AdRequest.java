package com.google.ads;

import android.location.Location;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ad service's request (the ad library cannot be had here): it only holds what
 * the app puts in it; nothing is sent anywhere.
 */
public class AdRequest
{
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	Location location;
	Set keywords;
	final Set testDevices = new HashSet();

	public void setLocation(Location location)
	{
		this.location = location;
	}

	public void setKeywords(Set keywords)
	{
		this.keywords = keywords;
	}

	public void addTestDevice(String device)
	{
		testDevices.add(device);
	}
}
