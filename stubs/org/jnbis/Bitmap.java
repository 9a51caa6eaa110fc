// Stand-in for the old JNBIS API (org.jnbis.Bitmap, not served): a decoded WSQ image as gray bytes.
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
