/*
 * Holds a serializable set of up to three VIZImage slots, front, back and custom, together with a
 * session id. The constructors chain: the three-argument one calls the two-argument one, which
 * calls the one-argument one. Each step adds one slot, and slots that are not passed stay null.
 * copy builds a separate instance by calling copy on every non-null image. equals and hashCode
 * both cover all four fields null-safely, so they stay consistent with each other.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class VIZImages implements Serializable {

  private static final long serialVersionUID = 1L;

  private String sessionId;

  private VIZImage frontVizImage;

  private VIZImage backVizImage;

  private VIZImage customVizImage;

  /**
   * @param frontVizImage Initial front image for this struct
   */
  public VIZImages(VIZImage frontVizImage) {
    this.frontVizImage = frontVizImage;
  }

  /**
   * Delegates to the one-argument constructor first, so the front slot is set before the back slot
   * and customVizImage stays null.
   */
  public VIZImages(VIZImage frontVizImage, VIZImage backVizImage) {
    this(frontVizImage);
    this.backVizImage = backVizImage;
  }

  public VIZImages(VIZImage frontVizImage, VIZImage backVizImage, VIZImage customVizImage) {
    this(frontVizImage, backVizImage);
    this.customVizImage = customVizImage;
  }



  /**
   * Package-private. It starts from a null front slot and then overwrites every field. Each image
   * is checked for null because calling copy on a missing slot would throw.
   */
  VIZImages copy() {
    VIZImages copy = new VIZImages(null);
    copy.sessionId = sessionId; // immutable
    copy.frontVizImage = frontVizImage == null ? null : frontVizImage.copy();
    copy.backVizImage = backVizImage == null ? null : backVizImage.copy();
    copy.customVizImage = customVizImage == null ? null : customVizImage.copy();
    return copy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    VIZImages that = (VIZImages) o;
    if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null) return false;
    if (frontVizImage != null ? !frontVizImage.equals(that.frontVizImage) : that.frontVizImage != null) return false;
    if (backVizImage != null ? !backVizImage.equals(that.backVizImage) : that.backVizImage != null) return false;
    return customVizImage != null ? customVizImage.equals(that.customVizImage) : that.customVizImage == null;
  }

  public VIZImage getBackVizImage() {
    return backVizImage;
  }

  public VIZImage getCustomVizImage() {
    return customVizImage;
  }

  public VIZImage getFrontVizImage() {
    return frontVizImage;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, using multiplier 31 and counting a null
    // field as 0, so equal objects hash alike.
    int result = sessionId != null ? sessionId.hashCode() : 0;
    result = 31 * result + (frontVizImage != null ? frontVizImage.hashCode() : 0);
    result = 31 * result + (backVizImage != null ? backVizImage.hashCode() : 0);
    result = 31 * result + (customVizImage != null ? customVizImage.hashCode() : 0);
    return result;
  }

  public void setBackVizImage(VIZImage backVizImage) {
    this.backVizImage = backVizImage;
  }

  public void setCustomVizImage(VIZImage customVizImage) {
    this.customVizImage = customVizImage;
  }

  public void setFrontVizImage(VIZImage frontVizImage) {
    this.frontVizImage = frontVizImage;
  }

  @Override
  public String toString() {
    // The empty piece leaves a leading comma, so an all-null instance prints as VIZImages{,
    // sessionId='null', frontVizImage=null, backVizImage=null, customVizImage=null}.
    return "VIZImages"
        + "{"
        + "" +
        ", sessionId='" + sessionId + '\'' +
        ", frontVizImage=" + frontVizImage +
        ", backVizImage=" + backVizImage +
        ", customVizImage=" + customVizImage +
        '}';
  }

}
