/*
 * Gson model of a user's earnings in one app: user id, app id, the total amount earned as a long
 * and the virtual currency's name, each read from the lowercase JSON key in its annotation.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class CurrencyEarning {
  @SerializedName("userid")
  private String userId;

  @SerializedName("appid")
  private String appId;

  @SerializedName("totalamountearned")
  private long totalAmountEarned;

  @SerializedName("virtualcurrencyname")
  private String virtualCurrencyName;

  public String getAppId() {
    return appId;
  }

  public long getTotalAmountEarned() {
    return totalAmountEarned;
  }

  public String getUserId() {
    return userId;
  }

  public String getVirtualCurrencyName() {
    return virtualCurrencyName;
  }

}
