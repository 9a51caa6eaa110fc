/*
 * Stand-in for JMRTD's org.jmrtd.imageio.JJ2000Metadata (not published): image metadata of the JPEG 2000
 * image writer, carrying the bit rate in bits per pixel. It offers no metadata format as a tree.
 */
package org.jmrtd.imageio;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.Node;

public class JJ2000Metadata extends IIOMetadata {

  private double bitRate;

  public void setBitRate(double bitRate) {
    this.bitRate = bitRate;
  }

  public double getBitRate() {
    return bitRate;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public Node getAsTree(String formatName) {
    throw new IllegalArgumentException("Unsupported metadata format " + formatName);
  }

  @Override
  public void mergeTree(String formatName, Node root) {
    throw new IllegalArgumentException("Unsupported metadata format " + formatName);
  }

  @Override
  public void reset() {
    bitRate = 0;
  }
}
