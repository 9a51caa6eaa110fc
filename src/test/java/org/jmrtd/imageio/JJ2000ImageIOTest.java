/*
 * Round-trips a fixed 40×30 RGB gradient through JJ2000ImageWriter and JJ2000ImageReader. write
 * encodes the image at a given bit rate into memory. One test decodes the result and allows each
 * channel to differ by at most 8. Another feeds 64 zero bytes and expects width 0, and a third
 * expects an IIOException when the bit rate is too low to hold the stream.
 */
package org.jmrtd.imageio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/** The JPEG 2000 image writer and reader, over the JJ2000 codec. */
public class JJ2000ImageIOTest {

  private static final BufferedImage IMAGE = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);

  static {
    for (int y = 0; y < 30; y++) {
      for (int x = 0; x < 40; x++) {
        // Red rises 6 per column to 234 and green 8 per row to 232, both under 256, with blue
        // fixed at 0x40.
        IMAGE.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | 0x40);
      }
    }
  }

  private static byte[] write(double bitRate) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    JJ2000ImageWriter writer = new JJ2000ImageWriter(null);
    ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
    writer.setOutput(imageOut);
    JJ2000ImageWriteParam param = new JJ2000ImageWriteParam(Locale.ROOT);
    param.setBitrate(bitRate);
    writer.write(null, new IIOImage(IMAGE, null, null), param);
    // Flushing pushes buffered bytes into out before it is read.
    imageOut.flush();
    return out.toByteArray();
  }

  @Test
  public void writtenImageReadsBackClose() throws Exception {
    JJ2000ImageReader reader = new JJ2000ImageReader(null);
    reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(write(8.0))));
    BufferedImage back = reader.read(0);

    assertEquals(40, back.getWidth());
    assertEquals(30, back.getHeight());
    for (int y = 0; y < 30; y++) {
      for (int x = 0; x < 40; x++) {
        // Shifts 0, 8 and 16 select blue, green and red.
        for (int shift = 0; shift < 24; shift += 8) {
          int expected = (IMAGE.getRGB(x, y) >> shift) & 0xFF;
          int actual = (back.getRGB(x, y) >> shift) & 0xFF;
          assertTrue(Math.abs(expected - actual) <= 8);
        }
      }
    }
  }

  @Test
  public void anUndecodableStreamLeavesNoImage() throws Exception {
    JJ2000ImageReader reader = new JJ2000ImageReader(null);
    reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(new byte[64])));

    assertEquals(0, reader.getWidth(0));
  }

  @Test
  public void bitRateBelowTheHeaderOverheadFailsAsIIOException() {
    assertThrows(IIOException.class, () -> write(0.1));
  }
}
