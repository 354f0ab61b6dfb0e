/*
 * Serializable record of a nullable Long id, a label and a timestamp; only the id has a setter.
 */
package unnamed;

public class AccessRecord implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String label;
  private java.util.Date timestamp;

  public AccessRecord() {}

  /**
   * The given Date is kept as is, so later changes to that object show up here too.
   */
  public AccessRecord(Long id, String label, java.util.Date timestamp) {
    this.id = id;
    this.label = label;
    this.timestamp = timestamp;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getLabel() {
    return label;
  }

  public java.util.Date getTimestamp() {
    return timestamp;
  }

}
