/*
 * Gson model wrapping a single image url read from JSON.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class ImageResource {

  @SerializedName("url")
  private String url;

  public String getUrl() {
    return url;
  }

}
