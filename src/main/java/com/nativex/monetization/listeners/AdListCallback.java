package com.nativex.monetization.listeners;

import java.util.List;

import com.nativex.monetization.models.balance.BalanceItem;

/** This is a callback for getting the ad list. */
@Deprecated
public interface AdListCallback extends BaseCallback
{
	/**
	 * Called with the received ad list as balance items.
	 */
	public void onAdListReceived(List<BalanceItem> aList);
}
