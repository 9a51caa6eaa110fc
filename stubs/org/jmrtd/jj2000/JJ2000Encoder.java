/*
 * Stand-in for JMRTD's org.jmrtd.jj2000.JJ2000Encoder (not published): encodes ARGB pixels as an RGB
 * JPEG 2000 codestream at a bit rate (bits per pixel), handing the work to the served JJ2000 codec
 * (edu.ucar:jj2000).
 */
package org.jmrtd.jj2000;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jj2000.j2k.codestream.writer.FileCodestreamWriter;
import jj2000.j2k.codestream.writer.HeaderEncoder;
import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.encoder.EncoderSpecs;
import jj2000.j2k.entropy.encoder.EntropyCoder;
import jj2000.j2k.entropy.encoder.PostCompRateAllocator;
import jj2000.j2k.image.DataBlk;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.Tiler;
import jj2000.j2k.image.forwcomptransf.ForwCompTransf;
import jj2000.j2k.image.input.ImgReader;
import jj2000.j2k.quantization.quantizer.Quantizer;
import jj2000.j2k.roi.encoder.ROIScaler;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.analysis.ForwardWT;

public final class JJ2000Encoder {

  private JJ2000Encoder() {
  }

  public static void encode(OutputStream outputStream, Bitmap bitmap, double rate) throws IOException {
    ParameterList defaults = new ParameterList();
    String[][] parameters = Encoder.getAllParameters();
    for (int i = parameters.length - 1; i >= 0; i--) {
      if (parameters[i][3] != null) {
        defaults.put(parameters[i][0], parameters[i][3]);
      }
    }
    ParameterList pl = new ParameterList(defaults);
    pl.put("rate", Double.toString(rate));

    ImgReader source = new PixelSource(bitmap);
    Tiler tiler = new Tiler(source, 0, 0, 0, 0, 0, 0);
    EncoderSpecs specs = new EncoderSpecs(tiler.getNumTiles(), source.getNumComps(), source, pl);
    ForwardWT wavelet = ForwardWT.createInstance(new ImgDataConverter(new ForwCompTransf(tiler, specs)), pl, specs);
    Quantizer quantizer = Quantizer.createInstance(wavelet, specs);
    ROIScaler roi = ROIScaler.createInstance(quantizer, pl, specs);
    EntropyCoder coder = EntropyCoder.createInstance(roi, pl, specs.cblks, specs.pss, specs.bms, specs.mqrs,
        specs.rts, specs.css, specs.sss, specs.lcs, specs.tts);
    ByteArrayOutputStream codestream = new ByteArrayOutputStream();
    FileCodestreamWriter writer = new FileCodestreamWriter(codestream, Integer.MAX_VALUE);
    PostCompRateAllocator allocator = PostCompRateAllocator.createInstance(coder, pl, (float) rate, writer, specs);
    HeaderEncoder header = new HeaderEncoder(source, new boolean[source.getNumComps()], wavelet, tiler, specs, roi,
        allocator, pl);
    allocator.setHeaderEncoder(header);
    header.encodeMainHeader();
    allocator.initialize();
    header.reset();
    header.encodeMainHeader();
    writer.commitBitstreamHeader(header);
    allocator.runAndWrite();
    writer.close();
    outputStream.write(codestream.toByteArray());
    outputStream.flush();
  }

  /** The bitmap's red, green and blue as three 8-bit components, level shifted as JJ2000 expects. */
  private static final class PixelSource extends ImgReader {

    private final int[] pixels;

    PixelSource(Bitmap bitmap) {
      pixels = bitmap.getPixels();
      w = bitmap.getWidth();
      h = bitmap.getHeight();
      nc = 3;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOrigSigned(int c) {
      return false;
    }

    @Override
    public int getNomRangeBits(int c) {
      return 8;
    }

    @Override
    public int getFixedPoint(int c) {
      return 0;
    }

    @Override
    public DataBlk getInternCompData(DataBlk block, int c) {
      if (block.getDataType() != DataBlk.TYPE_INT) {
        block = new DataBlkInt(block.ulx, block.uly, block.w, block.h);
      }
      int[] data = (int[]) block.getData();
      if (data == null || data.length < block.w * block.h) {
        data = new int[block.w * block.h];
        block.setData(data);
      }
      int shift = 8 * (2 - c);
      for (int y = 0; y < block.h; y++) {
        for (int x = 0; x < block.w; x++) {
          int pixel = pixels[(block.uly + y) * w + block.ulx + x];
          data[y * block.w + x] = ((pixel >> shift) & 0xFF) - 128;
        }
      }
      block.offset = 0;
      block.scanw = block.w;
      block.progressive = false;
      return block;
    }

    @Override
    public DataBlk getCompData(DataBlk block, int c) {
      return getInternCompData(block, c);
    }
  }
}
