/*
 * Gson model for an ad's creative parts: density-specific images, a title, beacon URLs, SDK
 * details and raw HTML, each mapped from the JSON key in its annotation.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdContent {

  @SerializedName("images")
  private DensityImages images;

  @SerializedName("title")
  private String title;

  /**
   * Read from the JSON key "beacons"; null when that key is absent.
   */
  @SerializedName("beacons")
  private List<String> beaconUrls;

  @SerializedName("sdk")
  private SdkInfo sdk;

  @SerializedName("html")
  private String html;

  public List<String> getBeaconUrls() {
    return beaconUrls;
  }

  public DensityImages getImages() {
    return images;
  }

  public String getHtml() {
    return html;
  }

  public String getTitle() {
    return title;
  }

  public SdkInfo getSdk() {
    return sdk;
  }
}
