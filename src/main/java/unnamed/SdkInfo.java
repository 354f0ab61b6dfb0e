package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The "sdk" block of an ad: the network whose SDK serves the ad, the call-to-action text it shows,
 * and the network's own configuration string.
 */
public class SdkInfo implements Parcelable {
  @SerializedName("network")
  private String network;
  @SerializedName("cta_text")
  private String ctaText;
  @SerializedName("config")
  private String config;

  protected SdkInfo(Parcel in) {
    network = in.readString();
    ctaText = in.readString();
    config = in.readString();
  }

  public String getNetwork() {
    return network;
  }

  public String getCtaText() {
    return ctaText;
  }

  public String getConfig() {
    return config;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(network);
    dest.writeString(ctaText);
    dest.writeString(config);
  }

  public static final Creator<SdkInfo> CREATOR = new Creator<SdkInfo>() {
    @Override
    public SdkInfo createFromParcel(Parcel in) {
      return new SdkInfo(in);
    }

    @Override
    public SdkInfo[] newArray(int size) {
      return new SdkInfo[size];
    }
  };
}
