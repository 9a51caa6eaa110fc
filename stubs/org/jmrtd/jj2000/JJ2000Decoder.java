// Stand-in for JMRTD's jj2000 adapter (org.jmrtd.jj2000, not served): decodes JPEG 2000 (JP2 or a
// bare code stream) by handing on to the served JJ2000 library (edu.ucar:jj2000) and returns ARGB pixels.
package org.jmrtd.jj2000;

import colorspace.ColorSpace;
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
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

public class JJ2000Decoder {

    public static Bitmap decode(InputStream inputStream) throws IOException {
        try {
            RandomAccessIO in = new ISRandomAccessIO(inputStream);
            ParameterList defaults = new ParameterList();
            String[][] parameters = Decoder.getAllParameters();
            for (int i = parameters.length - 1; i >= 0; i--) {
                if (parameters[i][3] != null) {
                    defaults.put(parameters[i][0], parameters[i][3]);
                }
            }
            ParameterList pl = new ParameterList(defaults);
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
            if (fileFormat.JP2FFUsed) {
                ColorSpace colorSpace = new ColorSpace(in, header, pl);
                image = header.createColorSpaceMapper(header.createPalettizedColorSpaceMapper(
                        header.createResampler(header.createChannelDefinitionMapper(image, colorSpace), colorSpace),
                        colorSpace), colorSpace);
            }
            return toBitmap(image);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to decode JPEG 2000 image", e);
        }
    }

    /** Reads every tile of every component and packs gray or RGB samples into ARGB pixels. */
    private static Bitmap toBitmap(BlkImgDataSrc image) {
        int width = image.getImgWidth();
        int height = image.getImgHeight();
        int components = Math.min(image.getNumComps(), 3);
        int[][] samples = new int[components][width * height];
        Coord tiles = image.getNumTiles(null);
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                image.setTile(tx, ty);
                for (int c = 0; c < components; c++) {
                    int tileWidth = image.getTileCompWidth(image.getTileIdx(), c);
                    int tileHeight = image.getTileCompHeight(image.getTileIdx(), c);
                    int ulx = image.getCompULX(c) - (int) Math.ceil(image.getImgULX() / (double) image.getCompSubsX(c));
                    int uly = image.getCompULY(c) - (int) Math.ceil(image.getImgULY() / (double) image.getCompSubsY(c));
                    DataBlkInt block = new DataBlkInt(0, 0, tileWidth, tileHeight);
                    block = (DataBlkInt) image.getInternCompData(block, c);
                    int shift = image.getFixedPoint(c);
                    int levelShift = 1 << (image.getNomRangeBits(c) - 1);
                    int max = (1 << image.getNomRangeBits(c)) - 1;
                    int downShift = image.getNomRangeBits(c) - 8;
                    for (int y = 0; y < tileHeight; y++) {
                        for (int x = 0; x < tileWidth; x++) {
                            int value = (block.data[block.offset + y * block.scanw + x] >> shift) + levelShift;
                            value = Math.max(0, Math.min(max, value));
                            value = downShift > 0 ? value >> downShift : value << -downShift;
                            int px = ulx + x;
                            int py = uly + y;
                            if (px < width && py < height) {
                                samples[c][py * width + px] = value;
                            }
                        }
                    }
                }
            }
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = samples[0][i];
            int g = components == 3 ? samples[1][i] : r;
            int b = components == 3 ? samples[2][i] : r;
            pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return new Bitmap(pixels, width, height);
    }
}
