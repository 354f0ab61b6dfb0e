package com.nativex.monetization.listeners;

/** This is a listener for key-string pairs */
public interface PairListener 
{
	/**
	 * Called with a key and its new string value.
	 */
	public void onPairReceived(String key, String newString);
}
