package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service's banner view (the ad library and its server cannot be had here):
 * a plain grey band that keeps the banner's place in the layout and shows no ad.
 */
public class AdView extends View
{
	private final AdSize adSize;
	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
		setBackgroundColor(Color.LTGRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec),
				resolveSize((int) (adSize.height * density), heightMeasureSpec));
	}

	public void loadAd(AdRequest request)
	{
		Log.i("AdView", "no ad for unit " + adUnitId);
	}

	/**
	 * The body is empty in this stub, while the real banner view frees its resources here.
	 */
	public void destroy()
	{
	}
}
