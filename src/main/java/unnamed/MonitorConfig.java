/*
 * Gson model of monitoring settings: an on/off flag, a period and two thresholds, one keyed for
 * Wi-Fi.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class MonitorConfig {

  @SerializedName("enable_e")
  private int enabled;

  @SerializedName("period")
  private int period;

  @SerializedName("threshold")
  private long threshold;

  @SerializedName("threshold_wifi")
  private long thresholdWifi;

  public int getPeriod() {
    return period;
  }

  public long getThreshold() {
    return threshold;
  }

  public long getThresholdWifi() {
    return thresholdWifi;
  }

  /**
   * Only the value 1 means enabled; 0, a missing key or 2 all give false.
   */
  public boolean isEnabled() {
    return (enabled == 1);
  }
}
