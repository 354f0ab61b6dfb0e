/*
 * Maps a Gson-parsed balance response; only the Balances list is exposed, and it is null when the
 * response has no such key.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;
import com.nativex.monetization.models.balance.Balance;

import java.util.List;

public class BalanceResponse {
  @SerializedName("Balances")
  private List<Balance> balances = null;

  @SerializedName("Violations")
  private List<Object> violations = null;

  @SerializedName("Messages")
  private List<Object> messages = null;

  @SerializedName("Log")
  private List<Object> log = null;

  public List<Balance> getBalances() {
    return balances;
  }
}
