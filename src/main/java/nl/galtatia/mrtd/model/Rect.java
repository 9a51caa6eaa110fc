/*
 * A rectangle in image coordinates, given by a position x, y and a width and height; Lombok
 * generates equals, hashCode and toString over all four fields.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/** A rectangle in image coordinates. */
@EqualsAndHashCode
@ToString
public class Rect implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int x;
  private final int y;
  private final int width;
  private final int height;

  public Rect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * All fields are final, so the copy equals the original but is a separate instance.
   */
  public Rect copy() {
    return new Rect(x, y, width, height);
  }
}
