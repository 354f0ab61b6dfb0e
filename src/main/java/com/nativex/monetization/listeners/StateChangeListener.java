package com.nativex.monetization.listeners;

/** This is a listener for changing states */
public interface StateChangeListener 
{
	/**
	 * Reports whether next and previous are possible, plus a message.
	 */
	public void onStateChanged(boolean canNext, boolean canPrevious, String message);
}
