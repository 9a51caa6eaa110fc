/*
 * Image I/O reader for JPEG 2000 that decodes the whole input eagerly in setInput. It drains the
 * ImageInputStream through an adapter into a byte array and passes that to JJ2000Decoder. It then
 * copies the decoded pixel ints into an ARGB BufferedImage and caches that image together with its
 * width and height. The size queries, getImageTypes and read all serve frame 0 from that cache, so
 * setInput must come first. If decoding fails, image becomes null and later calls to getImageTypes
 * or read throw IIOException.
 */
package org.jmrtd.imageio;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.jmrtd.jj2000.Bitmap;
import org.jmrtd.jj2000.JJ2000Decoder;

/**
 * JJ2000 based image reader.
 * 
 * @see org.jmrtd.jj2000.JJ2000Decoder
 */
public class JJ2000ImageReader extends ImageReader {
    
    /** Logging. */
    private static final Logger LOGGER = Logger.getLogger("org.jmrtd.imageio");

	/** Input stream, assumed to contain JPEG 2000 encoded data. */
	private ImageInputStream input;

	// Set by decoding the input in setInput()
	private int width;
	private int height;
	/**
	 * Decoded result; null before the first decode and after a failed one.
	 */
	private BufferedImage image;

	/**
	 * Constructor.
	 * 
	 * @param originatingProvider provider
	 */
	public JJ2000ImageReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}

	@Override
	public int getHeight(int frameIndex) throws IOException {
		// Only a single image, at index 0, is supported; any other index is rejected.
		if (frameIndex != 0) { throw new IllegalArgumentException("bad input"); }
		return height;
	}

	@Override
	public IIOMetadata getImageMetadata(int frameIndex) throws IOException {
		if (frameIndex != 0) { throw new IllegalArgumentException("bad input"); }
		// No per-image metadata is produced.
		return null;
	}

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(int frameIndex) throws IOException {
		if (frameIndex != 0) { throw new IllegalArgumentException("bad input"); }
		List<ImageTypeSpecifier> result = new ArrayList<ImageTypeSpecifier>();
		if (image == null) { throw new IIOException("No decoded image available"); }
		// Derives the type from the cached image, so the destination built in read matches its
		// ARGB layout.
		result.add(ImageTypeSpecifier.createFromRenderedImage(image));
		return result.iterator();
	}

	@Override
	public int getWidth(int frameIndex) throws IOException {
		if (frameIndex != 0) { throw new IllegalArgumentException("bad input"); }
		return width;
	}

	@Override
	public BufferedImage read(int frameIndex, ImageReadParam param) throws IIOException {
		if (frameIndex != 0) { throw new IllegalArgumentException("bad input"); }
		try {
			// Without a param the decoded pixels are placed at the destination origin.
			Point destOffset = new Point(0, 0);
			if (param != null ){
				destOffset = param.getDestinationOffset();
			}
			// The superclass picks the param's destination image or creates one of width by height
			// from the offered types.
			BufferedImage destinationImage = getDestination(param, getImageTypes(frameIndex), width, height);
			// Copies the decoded raster into the destination at the offset; with offset (10, 5)
			// the top-left decoded pixel lands at x=10, y=5.
			destinationImage.getRaster().setRect((int)destOffset.getX(), (int)destOffset.getY(), image.getRaster()) ;
			return destinationImage;
		} catch (IOException e) {
			// Wraps the IIOException from getImageTypes when no decoded image is available.
			throw new IIOException("Unexpected exception", e);
		}
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		if (input == null || !(input instanceof ImageInputStream)) {
			throw new IllegalArgumentException("Bad input.");
		}
		try {
			this.input = (ImageInputStream)input;
			InputStream inputStream = new ImageInputStreamAdapter(this.input);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// Reads in 4096-byte chunks until read returns a negative count at end of stream,
			// buffering the full encoded input.
			byte[] bytes = new byte[4096];
			while (true) {
				int bytesRead = inputStream.read(bytes);
				if(bytesRead < 0){ 
					break;
				}
				byteArrayOutputStream.write(bytes, 0, bytesRead);
			}
			// TODO: can we avoid going through byte array?
			Bitmap bitmap = JJ2000Decoder.decode(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			int[] pixels = bitmap.getPixels();
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			WritableRaster raster = image.getRaster();
			// Expects one packed ARGB int per pixel in row-major order, width * height entries in
			// all.
			raster.setDataElements(0, 0, width, height, pixels);
		} catch (IOException e) {
			// setInput cannot declare IOException, so a decode failure is logged and signalled
			// only by clearing image.
			LOGGER.log(Level.WARNING, "Unexpected exception", e);
			image = null;
		}
	}

	@Override
	public int getNumImages(boolean allowSearch) throws IIOException {
		// Reports one image regardless of the input.
		return 1;
	}

	@Override
	public IIOMetadata getStreamMetadata() throws IOException {
		return null;
	}
}
