package com.nativex.monetization.listeners;

import com.nativex.monetization.currency.BalanceData;

/** 
 * This is a listener for request results 
 */
public interface ViewResultListener 
{
	/**
	 * Called with the balance data of a request result.
	 */
	public void onRequestResult(BalanceData data);
}
