/*
 * Stand-in for JMRTD's org.jmrtd.jj2000.JJ2000Decoder (not published): decodes a JPEG 2000 image (JP2
 * file or raw codestream) to ARGB pixels, handing the work to the served JJ2000 codec (edu.ucar:jj2000).
 */
package org.jmrtd.jj2000;

import java.io.IOException;
import java.io.InputStream;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

public final class JJ2000Decoder {

  private JJ2000Decoder() {
  }

  public static Bitmap decode(InputStream inputStream) throws IOException {
    try {
      return read(inputStream);
    } catch (Error e) {
      // The codec reports a stream that is no readable JPEG 2000 image as an Error.
      throw new IOException(e.getMessage(), e);
    }
  }

  private static Bitmap read(InputStream inputStream) throws IOException {
    ParameterList defaults = new ParameterList();
    String[][] parameters = Decoder.getAllParameters();
    for (int i = parameters.length - 1; i >= 0; i--) {
      if (parameters[i][3] != null) {
        defaults.put(parameters[i][0], parameters[i][3]);
      }
    }
    ParameterList pl = new ParameterList(defaults);

    ISRandomAccessIO in = new ISRandomAccessIO(inputStream);
    FileFormatReader fileFormat = new FileFormatReader(in);
    fileFormat.readFileFormat();
    if (fileFormat.JP2FFUsed) {
      in.seek(fileFormat.getFirstCodeStreamPos());
    }
    HeaderInfo headerInfo = new HeaderInfo();
    HeaderDecoder header = new HeaderDecoder(in, pl, headerInfo);
    int components = header.getNumComps();
    DecoderSpecs specs = header.getDecoderSpecs();
    int[] depth = new int[components];
    for (int c = 0; c < components; c++) {
      depth[c] = header.getOriginalBitDepth(c);
    }
    BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, pl, specs, false, headerInfo);
    EntropyDecoder entropy = header.createEntropyDecoder(reader, pl);
    ROIDeScaler roi = header.createROIDeScaler(entropy, pl, specs);
    Dequantizer dequantizer = header.createDequantizer(roi, depth, specs);
    InverseWT wavelet = InverseWT.createInstance(dequantizer, specs);
    wavelet.setImgResLevel(reader.getImgRes());
    BlkImgDataSrc image = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depth, pl);

    int width = image.getImgWidth();
    int height = image.getImgHeight();
    int[] pixels = new int[width * height];
    int[] rgbComponents = components >= 3 ? new int[] { 0, 1, 2 } : new int[] { 0, 0, 0 };
    Coord tiles = image.getNumTiles(null);
    DataBlkInt block = new DataBlkInt();
    for (int ty = 0; ty < tiles.y; ty++) {
      for (int tx = 0; tx < tiles.x; tx++) {
        image.setTile(tx, ty);
        for (int channel = 0; channel < 3; channel++) {
          int c = rgbComponents[channel];
          int bits = image.getNomRangeBits(c);
          int levelShift = 1 << (bits - 1);
          int max = (1 << bits) - 1;
          int x0 = image.getCompULX(c) - (int) Math.ceil(image.getImgULX() / (double) image.getCompSubsX(c));
          int y0 = image.getCompULY(c) - (int) Math.ceil(image.getImgULY() / (double) image.getCompSubsY(c));
          int tileWidth = image.getTileCompWidth(image.getTileIdx(), c);
          int tileHeight = image.getTileCompHeight(image.getTileIdx(), c);
          for (int y = 0; y < tileHeight; y++) {
            block.ulx = 0;
            block.uly = y;
            block.w = tileWidth;
            block.h = 1;
            block = (DataBlkInt) image.getInternCompData(block, c);
            int[] data = block.getDataInt();
            for (int x = 0; x < tileWidth; x++) {
              int value = Math.max(0, Math.min(max, data[block.offset + x] + levelShift));
              value = bits > 8 ? value >> (bits - 8) : value << (8 - bits);
              int index = (y0 + y) * width + x0 + x;
              pixels[index] |= 0xFF000000 | (value << (8 * (2 - channel)));
            }
          }
        }
      }
    }
    return new Bitmap(pixels, width, height, 24, -1, true, -1.0);
  }
}
