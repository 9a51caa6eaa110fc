/*
 * Stand-in for JMRTD's org.jmrtd.imageio.ImageOutputStreamAdapter (not published): an ImageIO image
 * output stream seen as a plain output stream.
 */
package org.jmrtd.imageio;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.ImageOutputStream;

class ImageOutputStreamAdapter extends OutputStream {

  private final ImageOutputStream imageOutputStream;

  ImageOutputStreamAdapter(ImageOutputStream imageOutputStream) {
    this.imageOutputStream = imageOutputStream;
  }

  @Override
  public void write(int b) throws IOException {
    imageOutputStream.write(b);
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {
    imageOutputStream.write(bytes, offset, length);
  }

  @Override
  public void flush() throws IOException {
    imageOutputStream.flush();
  }
}
