package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.AdEvent;

/** This is a listener for ad event callbacks */
public interface AdEventListener extends Listener
{
	/**
	 * Called with the event and the name of the ad it concerns.
	 */
	public void onAdEvent(AdEvent event, String adName);
}
