package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Maps a Gson-parsed receipt response, exposing its receipts and messages; either list is null
 * when its key is absent.
 */
public class ReceiptResponse {
  @SerializedName("Receipts")
  private List<Receipt> receipts;

  @SerializedName("Messages")
  private List<Object> messages;

  public List<Object> getMessages() {
    return messages;
  }

  public List<Receipt> getReceipts() {
    return receipts;
  }
}
