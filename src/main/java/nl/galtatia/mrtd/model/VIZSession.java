/*
 * Holds a front and a back Image in a serializable bean. copy is shallow: the new instance gets
 * the same Image references through the setters. Later setter calls on either object replace only
 * that object's own field.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class VIZSession implements Serializable {

  private static final long serialVersionUID = 1L;

  Image frontImage;
  Image backImage;

  public VIZSession copy() {
    VIZSession clone = new VIZSession();
    clone.setFrontImage(frontImage);
    clone.setBackImage(backImage);
    return clone;
  }

  public Image getBackImage() {
    return backImage;
  }

  public Image getFrontImage() {
    return frontImage;
  }

  public void setBackImage(Image backImage) {
    this.backImage = backImage;
  }

  public void setFrontImage(Image frontImage) {
    this.frontImage = frontImage;
  }

}
