/*
 * Converts a Balance into the older item form, where the amount is stored as a string instead of a
 * double.
 */
package com.nativex.monetization.models.balance;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class BalanceItem {

	@SerializedName("DisplayName")
	private String displayName = null;
	@SerializedName("ExternalCurrencyId")
	private String externalCurrencyId = null;
	@SerializedName("Amount")
	private String amount = null;
	@SerializedName("PayoutId")
	private String payoutId = null;

	public BalanceItem(Balance balance) {
		displayName = balance.getDisplayName();
		externalCurrencyId = balance.getExternalCurrencyId();
		// Double.toString always keeps a decimal part, so an amount of 5 becomes "5.0".
		amount = Double.toString(balance.getAmount());
		payoutId = balance.getPayoutId();
	}
}
