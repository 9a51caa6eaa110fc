/*
 * Image I/O writer that encodes an image to JPEG 2000 through JJ2000Encoder. write chooses a bit
 * rate: 0.8 when the image has no metadata, otherwise the metadata's rate, and a
 * JJ2000ImageWriteParam overrides both. It then turns the image into a BufferedImage and flattens
 * its raster to packed ARGB ints in a way that depends on the raster kind. encode wraps those ints
 * in a Bitmap and streams the encoded bytes to the ImageOutputStream set as output. Every failure
 * inside write reaches the caller as IIOException.
 */
package org.jmrtd.imageio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import org.jmrtd.jj2000.Bitmap;
import org.jmrtd.jj2000.JJ2000Encoder;

/**
 * JPEG 2000 image writer based on JJ2000. 
 * 
 * @see org.jmrtd.jj2000.JJ2000Encoder
 * 
 */
public class JJ2000ImageWriter extends ImageWriter {
	
	/**
	 * Constructor.
	 * 
	 * @param originatingProvider originating provider
	 */
	public JJ2000ImageWriter(ImageWriterSpi originatingProvider) {
		super(originatingProvider);
    }
	
	private void writeRaster(WritableRaster raster, int width, int height, double bitRate, ImageOutputStream output) throws IOException {
		// Expects the raster to hand back one packed int per pixel; a raster of another transfer
		// type fails the cast, and write wraps that failure.
		int[] pixels = (int[])raster.getDataElements(0, 0, raster.getWidth(), raster.getHeight(), null);
		encode(pixels, width, height, bitRate, output);
	}
	
	private void writeGrayRaster(WritableRaster raster, int width, int height, double bitRate, ImageOutputStream output) throws IOException {
		byte[] grayPixels = (byte[])raster.getDataElements(0, 0, raster.getWidth(), raster.getHeight(), null);
		int[] colorPixels = new int[grayPixels.length];
		for (int i = 0; i < grayPixels.length; i++) {
			// Masking turns the signed byte into 0..255, so byte -1 becomes 255.
			int g = grayPixels[i] & 0xFF;
			// Replicates the gray level into red, green and blue with full alpha; g = 0x80 gives
			// 0xFF808080.
			colorPixels[i] = (0xFF << 24) | (g << 16) | (g << 8) | (g);
		}
		encode(colorPixels, width, height, bitRate, output);
	}
	
	@Override
	public ImageWriteParam getDefaultWriteParam() {
	    JJ2000ImageWriteParam writeParam = new JJ2000ImageWriteParam(Locale.getDefault());
	    // Same default rate that write falls back to when the image carries no metadata.
	    writeParam.setBitrate(0.8);
		return writeParam;
	}
	
	@Override
	public void write(IIOMetadata metadata, IIOImage img,
			ImageWriteParam param) throws IIOException {
		try {
			// Metadata of any other class fails this cast, and the catch below turns that into
			// IIOException.
			JJ2000Metadata imageMetadata = (JJ2000Metadata)img.getMetadata();
			if (imageMetadata == null) {
				imageMetadata = new JJ2000Metadata();
				imageMetadata.setBitRate(0.8);
			}
			double bitRate = imageMetadata.getBitRate();
			// A JJ2000 write param takes precedence over the image metadata's rate.
			if (param != null && param instanceof JJ2000ImageWriteParam) {
				JJ2000ImageWriteParam writeParam = (JJ2000ImageWriteParam)param;
				bitRate = writeParam.getBitRate();
			}
			
			final BufferedImage bufferedImage = toBufferedImage(img.getRenderedImage());
			Object output = getOutput();
			// setOutput must have been given an ImageOutputStream before write is called.
			if (output == null || !(output instanceof ImageOutputStream)) { throw new IllegalStateException("Bad output."); }
			ImageOutputStream imageOutputStream = (ImageOutputStream)output;
			WritableRaster raster = bufferedImage.getRaster();
			// A single-band byte raster is taken as gray and expanded to ARGB. Other byte rasters
			// are converted to ARGB. Everything else must be int-packed.
			if (raster.getTransferType() == DataBuffer.TYPE_BYTE && raster.getNumBands() == 1) {
				writeGrayRaster(raster, bufferedImage.getWidth(), bufferedImage.getHeight(), bitRate, imageOutputStream);
			} else if (raster.getTransferType() == DataBuffer.TYPE_BYTE) {
				// getRGB converts any other byte layout, such as three-byte colour, to default
				// ARGB ints in row-major order with a scan width equal to the image width.
				int[] argbPixels = bufferedImage.getRGB(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null, 0, bufferedImage.getWidth());
				encode(argbPixels, bufferedImage.getWidth(), bufferedImage.getHeight(), bitRate, imageOutputStream);
			} else {
				// Remaining rasters are read as int-packed pixels directly.
				writeRaster(raster, bufferedImage.getWidth(), bufferedImage.getHeight(), bitRate, imageOutputStream);
			}
		} catch (Throwable t) {
			// Catching Throwable means casts, bad output and encoder errors all surface as
			// IIOException.
			throw new IIOException("Unexpected exception", t);
		}
	}

	@Override
	public IIOMetadata convertStreamMetadata(IIOMetadata inData,
			ImageWriteParam param) {
		// Only this writer's own metadata type passes through; anything else yields null.
		if (inData instanceof JJ2000Metadata) {
			return inData;
		}
		return null;
	}

	@Override
	public IIOMetadata convertImageMetadata(IIOMetadata inData,
			ImageTypeSpecifier imageType, ImageWriteParam param) {
		// Image metadata conversion is not supported.
		return null;
	}

	@Override
	public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType,
			ImageWriteParam param) {
		// Returns fresh metadata without setting a bit rate here.
		return new JJ2000Metadata();
	}

	@Override
	public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
		return null;
	}
	
	/**
	 * Encodes the image.
	 * 
	 * @param pixels pixels 
	 * @param width width
	 * @param height height 
	 * @param rate target bit rate in bpp
	 * @param imageOutputStream image output stream
	 * @throws IOException on I/O error
	 */
	private void encode(int[] pixels, int width, int height, double rate, ImageOutputStream imageOutputStream) throws IOException {
		// Wraps the packed pixels and the image size in a Bitmap; the remaining constructor
		// arguments are the same fixed values for every image.
		Bitmap bitmap = new Bitmap(pixels, width, height, 8, -1, true, 3.0);
		// The adapter lets the encoder write to a plain OutputStream while the bytes land in the
		// ImageOutputStream.
		OutputStream outputStream = new ImageOutputStreamAdapter(imageOutputStream);
		
		// The rate is the target in bits per pixel, as documented above.
		JJ2000Encoder.encode(outputStream, bitmap, rate);
	}
	
	private BufferedImage toBufferedImage(RenderedImage img) {
        if (img instanceof BufferedImage) {
        	// A BufferedImage is used as given, without copying.
        	return (BufferedImage)img;
        }
    	// Any other rendered image has its data copied into a single-band gray byte image of the
    	// same size, which write then sends down the gray path.
    	BufferedImage bufferedImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
    	img.copyData(bufferedImage.getRaster());
        return bufferedImage;
	}
}
