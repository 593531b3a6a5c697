package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: the ad service is not rebuilt, and no ad ever closes.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
