/*
 * Parcelable snapshot of one ad: image and fallback image URLs, click URL, campaign type,
 * impression URLs, HTML, SDK details, format, connection type and metadata. Instances pass through
 * a Parcel via writeToParcel and the Parcel constructor, which must read fields in exactly the
 * order they are written. Static helpers stamp impression URLs with the current time and test
 * whether a campaign type names TPA.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AdRequest implements Parcelable {
  private AdMetadata metadata;
  private String footer;
  private String fallbackImageUrl;
  private String imageUrl;
  private String clickUrl;
  private String campaignType;
  private ArrayList<String> impressionUrls;
  private String adHtml;
  private String title;
  private SdkInfo sdkInfo;
  private int connectionType; // Note: Used for returning the requested connection type.
  private int format;

  /**
   * Reads fields in the same order writeToParcel writes them, with imageUrl last; moving or
   * inserting a field on only one side misreads every later value.
   */
  AdRequest(Parcel in) {
    fallbackImageUrl = in.readString();
    clickUrl = in.readString();
    campaignType = in.readString();
    impressionUrls = new ArrayList<String>();
    in.readStringList(impressionUrls);
    adHtml = in.readString();
    format = in.readInt();
    title = in.readString();
    sdkInfo = in.readParcelable(SdkInfo.class.getClassLoader());
    connectionType = in.readInt();
    metadata = in.readParcelable(AdMetadata.class.getClassLoader());
    footer = in.readString();
    imageUrl = in.readString();
  }

  /**
   * Parameter order differs from field order: imageUrl comes before fallbackImageUrl, and format
   * precedes connectionType.
   */
  public AdRequest(String imageUrl, String fallbackImageUrl, String clickUrl, String type,
      ArrayList<String> impressionUrls, String adHtml, String title,
      SdkInfo sdkInfo, int format, int connectionType,
      AdMetadata metadata, String footer) {
    this.fallbackImageUrl = fallbackImageUrl;
    this.imageUrl = imageUrl;
    this.clickUrl = clickUrl;
    this.campaignType = type;
    this.impressionUrls = impressionUrls;
    this.adHtml = adHtml;
    this.format = format;
    this.title = title;
    this.sdkInfo = sdkInfo;
    this.connectionType = connectionType;
    this.metadata = metadata;
    this.footer = footer;
  }

  /**
   * Returns a new list in which each non-null, non-empty URL gets one extra query parameter
   * holding the current time. The time is formatted once per call, so every URL in a batch gets
   * the same minute-precision value with zone offset. Null and empty entries are dropped, so the
   * result can be shorter than the input.
   */
  private static ArrayList<String> addDatedParams(ArrayList<String> urls) {
    ArrayList<String> decoratedUrls = new ArrayList<String>();

    String date = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.US).format(new Date());

    for (String url : urls) {
      if (url != null && !url.isEmpty()) {
        Uri uri = Uri.parse(url);
        uri =  uri.buildUpon().appendQueryParameter("adendaDP", date).build();

        decoratedUrls.add(uri.toString());
      }
    }

    return decoratedUrls;
  }

  /**
   * A null ad gives null; otherwise the ad's impression list must be non-null, since
   * addDatedParams iterates it directly.
   */
  public static ArrayList<String> decorateImpressionUrls(AdRequest ad) {
    return ad == null ? null : AdRequest.addDatedParams(ad.getImpressionUrls());
  }

  /**
   * Case-insensitive match against "TPA" using the US locale, so "tpa" and "Tpa" both return true;
   * str must be non-null.
   */
  public static boolean isTpaType(String str) {
    return str.toLowerCase(Locale.US).contentEquals("TPA".toLowerCase(Locale.US));
  }

  public String getFallbackImageUrl() {
    return fallbackImageUrl;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getClickUrl() {
    return clickUrl;
  }

  public String getCampaignType() {
    return campaignType;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public ArrayList<String> getImpressionUrls() {
    return impressionUrls;
  }

  public String getAdHtml() {
    return adHtml;
  }

  public int getFormat() {
    return format;
  }

  public String getTitle() {
    return title;
  }

  public SdkInfo getSdkInfo() {
    return sdkInfo;
  }

  public int getConnectionType() {
    return connectionType;
  }

  public AdMetadata getMetadata() {
    return metadata;
  }

  public String getFooter() {
    return footer;
  }

  /**
   * Needs a non-null campaignType, because isTpaType lowercases it.
   */
  public boolean isTpa() {
    return AdRequest.isTpaType(campaignType);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(fallbackImageUrl);
    dest.writeString(clickUrl);
    dest.writeString(campaignType);
    dest.writeStringList(impressionUrls);
    dest.writeString(adHtml);
    dest.writeInt(format);
    dest.writeString(title);
    dest.writeParcelable(sdkInfo, 0);
    dest.writeInt(connectionType);
    dest.writeParcelable(metadata, 0);
    dest.writeString(footer);
    dest.writeString(imageUrl);
  }

  /**
   * Parcelable factory the platform uses to rebuild instances through the package-private Parcel
   * constructor.
   */
  public static final Parcelable.Creator<AdRequest> CREATOR =
      new Parcelable.Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
          return new AdRequest(in);
        }

        @Override
        public AdRequest[] newArray(int size) {
          return new AdRequest[size];
        }
      };
}
