/*
 * Gson model holding the single url read from an ad's destination object.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class AdDestination {

  @SerializedName("url")
  private String url;

  public String getUrl() {
    return url;
  }

}
