/*
 * Maps one receipt from a Gson-parsed response, pairing a receipt id with the payout id it belongs
 * to.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

public class Receipt {
  @SerializedName("ReceiptId")
  private String receiptId;

  @SerializedName("PayoutId")
  private String payoutId;

  public String getPayoutId() {
    return payoutId;
  }

  public String getReceiptId() {
    return receiptId;
  }
}
