package com.telveza.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner view: no network, it shows a house banner of its own
 * when asked for an ad and tells its listener that the ad has loaded.
 */
public class AdBannerView extends TextView
{
	public interface AdListener
	{
		void onAdLoaded();
	}

	private AdListener mListener;
	private int mRequestCount = 0;

	public AdBannerView(Context context)
	{
		super(context);
		setBackgroundColor(Color.rgb(40, 40, 120));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	// Ask for a new ad: the house banner is shown at once and the listener told, after the request returns
	public void loadAd()
	{
		mRequestCount++;
		setText("House ad #" + mRequestCount + ": more games from Telveza");
		post(new Runnable() {
			public void run() {
				if (mListener != null)
					mListener.onAdLoaded();
			}
		});
	}
}
