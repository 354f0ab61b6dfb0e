/*
 * Gson model with one ImageResource per screen density bucket, from xhdpi down to ldpi; any bucket
 * absent from the JSON stays null, so callers must check before use.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class DensityImages {

  @SerializedName("xhdpi")
  private ImageResource xhdpiImage;

  @SerializedName("hdpi")
  private ImageResource hdpiImage;

  @SerializedName("mdpi")
  private ImageResource mdpiImage;

  @SerializedName("ldpi")
  private ImageResource ldpiImage;

  public ImageResource getLdpi() {
    return ldpiImage;
  }

  public ImageResource getMdpi() {
    return mdpiImage;
  }

  public ImageResource getHdpi() {
    return hdpiImage;
  }

  public ImageResource getXhdpi() {
    return xhdpiImage;
  }
}
