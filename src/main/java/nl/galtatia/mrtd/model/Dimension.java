package nl.galtatia.mrtd.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/** A width and height; ordered by the length of the diagonal. */
@EqualsAndHashCode
@ToString
public class Dimension implements Serializable, Comparable<Dimension> {

  private static final long serialVersionUID = 1L;

  private final Integer width;
  private final Integer height;

  public Dimension(Integer width, Integer height) {
    this.width = width;
    this.height = height;
  }

  public Integer getWidth() {
    return width;
  }

  public Integer getHeight() {
    return height;
  }

  private double length() {
    final int w = width == null ? 0 : width;
    final int h = height == null ? 0 : height;
    return Math.sqrt((double) w * w + (double) h * h);
  }

  @Override
  public int compareTo(Dimension other) {
    return Double.compare(length(), other.length());
  }
}
