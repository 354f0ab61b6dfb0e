/*
 * Maps an offer view parsed by Gson: the offer ids it covers, a view timeout, and its content
 * string, exposed through getters only.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OfferView {
  @SerializedName("OfferIds")
  private List<String> offerIds;

  @SerializedName("ViewTimeout")
  private long viewTimeout;

  @SerializedName("Content")
  private String content;

  public List<String> getOfferIds() {
    return offerIds;
  }

  public long getViewTimeout() {
    return viewTimeout;
  }

  public String getContent() {
    return content;
  }
}
