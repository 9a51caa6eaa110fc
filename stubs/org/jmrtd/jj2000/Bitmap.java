/*
 * Stand-in for JMRTD's jj2000 wrapper class org.jmrtd.jj2000.Bitmap (not published): an image as packed
 * ARGB pixels, row by row, with its width and height.
 */
package org.jmrtd.jj2000;

public class Bitmap {

  private final int[] pixels;
  private final int width;
  private final int height;
  private final int bitsPerPixel;
  private final int ppi;
  private final boolean isLossy;
  private final double compressionRatio;

  public Bitmap(int[] pixels, int width, int height, int bitsPerPixel, int ppi, boolean isLossy,
      double compressionRatio) {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    this.bitsPerPixel = bitsPerPixel;
    this.ppi = ppi;
    this.isLossy = isLossy;
    this.compressionRatio = compressionRatio;
  }

  public int[] getPixels() {
    return pixels;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
