package com.nativex.monetization.listeners;

import com.nativex.monetization.currency.BalanceResult;

/** This is a callback for getting the ad info. */
@Deprecated
public interface AdInfoCallback extends BaseCallback
{
	/**
	 * Called with the balance result holding the ad info.
	 */
	public void onAdInfoReceived(BalanceResult aBalanceResult);
}
