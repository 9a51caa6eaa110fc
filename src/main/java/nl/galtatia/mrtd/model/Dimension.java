/*
 * A width and height pair ordered by the length of its diagonal, with a null side counted as zero;
 * Lombok generates its accessors, equals and hashCode.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A width and height; ordered by the length of the diagonal. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Dimension implements Serializable, Comparable<Dimension> {

  private static final long serialVersionUID = 1L;

  private Integer width;
  private Integer height;

  private double length() {
    final int w = width == null ? 0 : width;
    final int h = height == null ? 0 : height;
    // Each side is widened to double before multiplying, so large sides cannot overflow int; 3 by
    // 4 gives 5.
    return Math.sqrt((double) w * w + (double) h * h);
  }

  @Override
  public int compareTo(Dimension other) {
    return Double.compare(length(), other.length());
  }
}
