package unnamed;

/**
 * Serializable pair of an id and the index of the opted-in app that shows the lock screen. Both are
 * boxed, so either may be null.
 */
public class AppSequence implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private Integer activeAppIndex;

  public AppSequence() {}

  public AppSequence(Long id, Integer activeAppIndex) {
    this.id = id;
    this.activeAppIndex = activeAppIndex;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Integer getActiveAppIndex() {
    return activeAppIndex;
  }

  public void setActiveAppIndex(Integer activeAppIndex) {
    this.activeAppIndex = activeAppIndex;
  }

}
