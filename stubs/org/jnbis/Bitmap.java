/*
 * Stand-in for org.jnbis.Bitmap of JMRTD's fork of JNBIS (not published): a greyscale image, one byte
 * per pixel, row by row.
 */
package org.jnbis;

public class Bitmap {

  private final byte[] pixels;
  private final int width;
  private final int height;

  public Bitmap(byte[] pixels, int width, int height) {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
  }

  public byte[] getPixels() {
    return pixels;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
