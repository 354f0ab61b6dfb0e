/*
 * Holds one currency balance parsed by Gson: amount, display name, external currency id and payout
 * id. The copy constructor is the only constructor declared, and setAmount is the only setter.
 */
package com.nativex.monetization.models.balance;

import com.google.gson.annotations.SerializedName;

public class Balance {

	@SerializedName("Amount")
	private double amount = 0;
	@SerializedName("DisplayName")
	private String displayName = null;
	@SerializedName("ExternalCurrencyId")
	private String externalCurrencyId = null;
	@SerializedName("PayoutId")
	private String payoutId = null;

	/**
	 * Copies all four fields from balance, which must not be null.
	 */
	public Balance(Balance balance) {
		amount = balance.amount;
		displayName = balance.displayName;
		externalCurrencyId = balance.externalCurrencyId;
		payoutId = balance.payoutId;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getExternalCurrencyId() {
		return externalCurrencyId;
	}

	public String getPayoutId() {
		return payoutId;
	}
}
