package com.nativex.monetization.currency;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.nativex.monetization.models.balance.Balance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BalanceData {
	@SerializedName("balances")
	List<Balance> balances;

	@SerializedName("receipts")
	List<String> receipts;

	@SerializedName("messages")
	List<Object> messages;

	Map<String, Balance> balanceMap;

	/**
	 * Skips null or empty payout IDs. The order follows the balances list. A null or empty list
	 * gives an empty array, never null.
	 */
	String[] getPayoutIds() {
		List<String> payoutIds = new ArrayList<String>();
		if (balances != null && balances.size() > 0) {
			for (Balance balance : balances) {
				if (!TextUtils.isEmpty(balance.getPayoutId())) {
					payoutIds.add(balance.getPayoutId());
				}
			}
		}
		String[] ids = new String[payoutIds.size()];
		return payoutIds.toArray(ids);
	}

	/**
	 * Null when balances is absent, otherwise a new array.
	 */
	public Balance[] getBalances() {
		return balances != null ? balances.toArray(new Balance[balances.size()]) : null;
	}
}
