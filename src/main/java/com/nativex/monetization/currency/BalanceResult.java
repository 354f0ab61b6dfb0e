/*
 * Holds a balance result built from a BalanceData, keeping its receipts and messages and turning
 * each Balance into a BalanceItem that carries its amount as text.
 */
package com.nativex.monetization.currency;

import com.google.gson.annotations.SerializedName;
import com.nativex.monetization.models.balance.Balance;
import com.nativex.monetization.models.balance.BalanceItem;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class BalanceResult {
	@SerializedName("balances")
	private List<BalanceItem> balances;

	@SerializedName("receipts")
	private List<String> receipts;

	@SerializedName("messages")
	private List<Object> messages;

	/**
	 * balanceData must have non-null receipts, messages and balances lists, since the ArrayList
	 * copy constructor and the loop over getBalances() throw NullPointerException on null.
	 */
	public BalanceResult(BalanceData balanceData) {
		receipts = new ArrayList<String>(balanceData.receipts);
		messages = new ArrayList<Object>(balanceData.messages);
		balances = new ArrayList<BalanceItem>();
		// Convert balances into balance items
		for (Balance balance : balanceData.getBalances()) {
			balances.add(new BalanceItem(balance));
		}
	}

	/**
	 * A new list is returned each call, so callers that add or remove items leave this result
	 * unchanged.
	 */
	public List<BalanceItem> getBalances() {
		return new ArrayList<BalanceItem>(balances);
	}
}
