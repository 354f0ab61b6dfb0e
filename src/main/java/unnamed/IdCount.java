package unnamed;

/**
 * Serializable pair of an id and a count. Both are boxed, so either may be null.
 */
public class IdCount implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private Integer count;

  public IdCount() {}

  public IdCount(Long id, Integer count) {
    this.id = id;
    this.count = count;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Integer getCount() {
    return count;
  }

  public void setCount(Integer count) {
    this.count = count;
  }

}
