/*
 * Maps a Gson-parsed app configuration response and turns its nullable wrapper fields into
 * defaults. A missing offerwall flag reads as false, a missing currency flag as true, and a
 * missing caching frequency as 0. The session id is reached through the nested Session. The
 * backup-ads and user-agent flags start true, and Gson keeps that value when their keys are
 * absent, because the class has an implicit no-argument constructor that runs the field
 * initializers.
 */
package com.nativex.monetization.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppConfig {
  @SerializedName("IsAfppOfferwallEnabled")
  private Boolean isAfppOfferwallEnabled;

  @SerializedName("ApiDeviceId")
  private String apiDeviceId;

  @SerializedName("Violations")
  private List<Object> violations = null;

  @SerializedName("IsCurrencyEnabled")
  private Boolean isCurrencyEnabled;

  @SerializedName("Messages")
  private List<Object> messages = null;

  @SerializedName("CachingFrequency")
  private Integer cachingFrequency;

  @SerializedName("FreeSpaceMin")
  private Integer freeSpaceMin;

  @SerializedName("Log")
  private List<Object> log = null;

  @SerializedName("Session")
  private Session session;

  @SerializedName("IsBackupAdsEnabled")
  private Boolean isBackupAdsEnabled = true;

  @SerializedName("ReplaceWebViewUserAgent")
  private Boolean replaceWebViewUserAgent = true;

  /**
   * Null counts as disabled, so only an explicit true enables the offerwall.
   */
  public boolean isAfppOfferwallEnabled() {
    return isAfppOfferwallEnabled != null && isAfppOfferwallEnabled;
  }

  public String getApiDeviceId() {
    return apiDeviceId;
  }

  /**
   * Null when the response has no Session object, so callers need no separate null check on
   * getSession().
   */
  public String getSessionId() {
    return session == null ? null : session.getSessionId();
  }

  public Session getSession() {
    return session;
  }

  public Boolean getCurrencyEnabled() {
  	if(isCurrencyEnabled == null) {
  		return true;
		} else {
  		return isCurrencyEnabled;
		}
  }

  /**
   * An absent value gives 0 rather than null.
   */
  public int getCachingFrequency() {
  	return cachingFrequency == null ? 0 : cachingFrequency;
  }

  /**
   * Unlike the other getters this one passes null through, so callers must handle a missing value.
   */
  public Integer getFreeSpaceMin() {
		return freeSpaceMin;
	}

	public boolean isBackupAdsEnabled() {
    return isBackupAdsEnabled;
  }

  /*
	 Indicates whether the WebView user agent may be replaced.
   */
  public boolean isReplaceWebViewUserAgent() {
    return replaceWebViewUserAgent;
  }
}
