package unnamed;

/**
 * A row of TRACKING_ENTRY: a tracking URL waiting to be sent. Type 0 is a reward URL whose answer
 * is read, type 1 a URL that only has to be reached.
 */
public class TrackingEntry {
    private Long id;
    private String url;
    private Integer type;

    public TrackingEntry(Long id, String url, Integer type) {
        this.id = id;
        this.url = url;
        this.type = type;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Integer getType() { return type; }
    public void setType(Integer type) { this.type = type; }
}
