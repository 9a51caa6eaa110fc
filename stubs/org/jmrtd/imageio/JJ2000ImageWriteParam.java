/*
 * Stand-in for JMRTD's org.jmrtd.imageio.JJ2000ImageWriteParam (not published): write parameters of the
 * JPEG 2000 image writer, carrying the bit rate in bits per pixel.
 */
package org.jmrtd.imageio;

import java.util.Locale;

import javax.imageio.ImageWriteParam;

public class JJ2000ImageWriteParam extends ImageWriteParam {

  private double bitRate;

  public JJ2000ImageWriteParam(Locale locale) {
    super(locale);
  }

  public void setBitrate(double bitRate) {
    this.bitRate = bitRate;
  }

  public double getBitRate() {
    return bitRate;
  }
}
