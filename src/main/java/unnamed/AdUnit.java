/*
 * Gson model of one ad unit: its type, creative components, destination, status, monitor settings
 * and content id. Each field is filled from the JSON key in its annotation, not from the Java
 * name, so "cId" lands in contentId.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class AdUnit {

  @SerializedName("type")
  private String adType;

  @SerializedName("components")
  private AdContent components;

  @SerializedName("destination")
  private AdDestination destination;

  @SerializedName("status")
  private String status;

  @SerializedName("monitor")
  private MonitorConfig monitor;

  @SerializedName("cId")
  private String contentId;

  public String getAdType() {
    return adType;
  }

  public AdContent getComponents() {
    return components;
  }

  public AdDestination getDestination() {
    return destination;
  }

  public String getStatus() {
    return status;
  }

  public MonitorConfig getMonitor() {
    return monitor;
  }

  public String getContentId() {
    return contentId;
  }

}
