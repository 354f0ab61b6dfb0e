/*
 * Holds one CUSTOM_CONTENT row as plain mutable fields with a getter and setter for each; nothing
 * is checked or derived, so the getters return whatever the constructor or setters were given.
 */
package unnamed;

/**
 * A row of CUSTOM_CONTENT: content an app supplies for its own lock screen. gtc (keep after
 * display) marks rows that stay once shown.
 */
public class CustomContent {
    /**
     * Every field is boxed, so each column can be null; reading imgResId, displayType or gtc into
     * a primitive throws NullPointerException when the value is null.
     */
    private Long id;
    private String text;
    private Integer imgResId;
    private String imgResName;
    private String imgUri;
    private Integer displayType;
    private String appId;
    private String actionUri;
    private String customIdentifier;
    /**
     * Three states: true, false, or null when the row leaves the flag unset.
     */
    private Boolean gtc;

    /**
     * Takes all ten columns in field order, id first, and stores each as given without checks;
     * several adjacent parameters share a type, so a swapped pair still compiles.
     */
    public CustomContent(Long id, String text, Integer imgResId, String imgResName, String imgUri, Integer displayType,
            String appId, String actionUri, String customIdentifier, Boolean gtc) {
        this.id = id;
        this.text = text;
        this.imgResId = imgResId;
        this.imgResName = imgResName;
        this.imgUri = imgUri;
        this.displayType = displayType;
        this.appId = appId;
        this.actionUri = actionUri;
        this.customIdentifier = customIdentifier;
        this.gtc = gtc;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Integer getImgResId() { return imgResId; }
    public void setImgResId(Integer imgResId) { this.imgResId = imgResId; }
    public String getImgResName() { return imgResName; }
    public void setImgResName(String imgResName) { this.imgResName = imgResName; }
    public String getImgUri() { return imgUri; }
    public void setImgUri(String imgUri) { this.imgUri = imgUri; }
    public Integer getDisplayType() { return displayType; }
    public void setDisplayType(Integer displayType) { this.displayType = displayType; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getActionUri() { return actionUri; }
    public void setActionUri(String actionUri) { this.actionUri = actionUri; }
    public String getCustomIdentifier() { return customIdentifier; }
    public void setCustomIdentifier(String customIdentifier) { this.customIdentifier = customIdentifier; }
    public Boolean getGtc() { return gtc; }
    public void setGtc(Boolean gtc) { this.gtc = gtc; }
}
