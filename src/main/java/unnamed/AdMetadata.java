package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The data-use limits an ad asks for: a window in ms, the bytes it may receive per window on
 * mobile and on Wi-Fi, and whether going over is reported by e-mail. Without a monitor block the
 * window and limits are -1 (no limit).
 */
public class AdMetadata implements Parcelable {
  private int windowMs;
  private long mobileLimitBytes;
  private long wifiLimitBytes;
  private boolean emailAlertEnabled;

  public AdMetadata() {
    this(-1, -1, -1, false);
  }

  public AdMetadata(int windowMs, long mobileLimitBytes, long wifiLimitBytes, boolean emailAlertEnabled) {
    this.windowMs = windowMs;
    this.mobileLimitBytes = mobileLimitBytes;
    this.wifiLimitBytes = wifiLimitBytes;
    this.emailAlertEnabled = emailAlertEnabled;
  }

  protected AdMetadata(Parcel in) {
    windowMs = in.readInt();
    mobileLimitBytes = in.readLong();
    wifiLimitBytes = in.readLong();
    emailAlertEnabled = in.readInt() != 0;
  }

  public int getWindowMs() {
    return windowMs;
  }

  public long getMobileLimitBytes() {
    return mobileLimitBytes;
  }

  public long getWifiLimitBytes() {
    return wifiLimitBytes;
  }

  public boolean isEmailAlertEnabled() {
    return emailAlertEnabled;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(windowMs);
    dest.writeLong(mobileLimitBytes);
    dest.writeLong(wifiLimitBytes);
    dest.writeInt(emailAlertEnabled ? 1 : 0);
  }

  public static final Creator<AdMetadata> CREATOR = new Creator<AdMetadata>() {
    @Override
    public AdMetadata createFromParcel(Parcel in) {
      return new AdMetadata(in);
    }

    @Override
    public AdMetadata[] newArray(int size) {
      return new AdMetadata[size];
    }
  };
}
