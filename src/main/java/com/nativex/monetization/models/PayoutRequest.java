/*
 * Builds a Gson-serialized payout request from a session and the payout ids to claim.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class PayoutRequest {
  @SerializedName("Session")
  private Session session;

  @SerializedName("PayoutIds")
  private List<String> payoutIds;

  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * A null or empty argument leaves any earlier list in place. Arrays.asList gives a fixed-size
   * list backed by the passed array.
   */
  public void setPayoutIds(String... payoutIds) {
    if (payoutIds != null && payoutIds.length > 0) {
      this.payoutIds = Arrays.asList(payoutIds);
    }
  }
}
