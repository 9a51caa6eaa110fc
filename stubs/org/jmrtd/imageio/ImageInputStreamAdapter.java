/*
 * Stand-in for JMRTD's org.jmrtd.imageio.ImageInputStreamAdapter (not published): an ImageIO image input
 * stream seen as a plain input stream.
 */
package org.jmrtd.imageio;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

class ImageInputStreamAdapter extends InputStream {

  private final ImageInputStream imageInputStream;

  ImageInputStreamAdapter(ImageInputStream imageInputStream) {
    this.imageInputStream = imageInputStream;
  }

  @Override
  public int read() throws IOException {
    return imageInputStream.read();
  }

  @Override
  public int read(byte[] bytes, int offset, int length) throws IOException {
    return imageInputStream.read(bytes, offset, length);
  }
}
