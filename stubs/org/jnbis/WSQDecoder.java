/*
 * Stand-in for org.jnbis.WSQDecoder of JMRTD's fork of JNBIS (not published): decodes a WSQ fingerprint
 * image, handing the work to the served JNBIS decoder (com.github.mhshams:jnbis).
 */
package org.jnbis;

import java.io.IOException;
import java.io.InputStream;

import org.jnbis.internal.WsqDecoder;

public final class WSQDecoder {

  private WSQDecoder() {
  }

  public static Bitmap decode(InputStream inputStream) throws IOException {
    org.jnbis.api.model.Bitmap decoded = new WsqDecoder().decode(inputStream.readAllBytes());
    return new Bitmap(decoded.getPixels(), decoded.getWidth(), decoded.getHeight());
  }
}
