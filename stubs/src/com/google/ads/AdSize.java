package com.google.ads;

/**
 * Stand-in for the ad service's banner sizes (the ad library cannot be had here): the size in dp
 * that a banner takes.
 */
public final class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);

	final int width;
	final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
