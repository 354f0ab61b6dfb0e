/*
 * Plain mutable holder for one reward total: the constructor sets all five fields in order, each
 * field has a matching getter and setter, and nothing is validated.
 */
package unnamed;

/**
 * A row of USER_REWARDS: the total a user has earned in one virtual currency of one app.
 */
public class UserReward {
    /**
     * A boxed Long, so it can hold null; only the constructor and the setter assign it, and
     * neither checks it.
     */
    private Long id;
    private String appId;
    private String userId;
    private String virtualCurrencyName;
    /**
     * Also a boxed Long that may be null, so callers must check it before unboxing it for
     * arithmetic.
     */
    private Long totalAmountEarned;

    public UserReward(Long id, String appId, String userId, String virtualCurrencyName, Long totalAmountEarned) {
        this.id = id;
        this.appId = appId;
        this.userId = userId;
        this.virtualCurrencyName = virtualCurrencyName;
        this.totalAmountEarned = totalAmountEarned;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getVirtualCurrencyName() { return virtualCurrencyName; }
    public void setVirtualCurrencyName(String virtualCurrencyName) { this.virtualCurrencyName = virtualCurrencyName; }
    public Long getTotalAmountEarned() { return totalAmountEarned; }
    public void setTotalAmountEarned(Long totalAmountEarned) { this.totalAmountEarned = totalAmountEarned; }
}
