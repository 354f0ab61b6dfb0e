package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.mraid.MraidView;

/** This is a listener for Mraid events */
public interface MraidEventListener extends Listener
{
	/**
	 * view is the MraidView the event came from.
	 */
	public void onMraidEvent(AdEvent event, MraidView view, String adName);
}
