// Small stand-in for the dcm4che3 library, which can't be had here; written from the project's callers.
package org.dcm4che3.imageio.plugins.dcm;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.io.DicomInputStream;

/** Reads native frames: MONOCHROME1/2 as 8-bit gray, RGB as 3-byte BGR, PALETTE COLOR with its colour model. */
public class DicomImageReader extends ImageReader implements Closeable {
  private Attributes ds;
  private PaletteColorModel palette;
  private String pmi;
  private long start;
  private int frames, rows, cols, bits, stored, frameLen;
  private boolean signed, rgb, planar;

  public DicomImageReader(ImageReaderSpi spi) {
    super(spi);
  }

  @Override public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
    super.setInput(input, seekForwardOnly, ignoreMetadata);
    ds = null;
  }

  @Override public ImageReadParam getDefaultReadParam() {
    return new DicomImageReadParam();
  }

  @Override public int getNumImages(boolean allowSearch) throws IOException {
    init();
    return frames;
  }

  @Override public int getWidth(int imageIndex) throws IOException {
    check(imageIndex);
    return cols;
  }

  @Override public int getHeight(int imageIndex) throws IOException {
    check(imageIndex);
    return rows;
  }

  @Override public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
    check(imageIndex);
    return List.of(ImageTypeSpecifier.createFromRenderedImage(blank(1, 1))).iterator();
  }

  @Override public IIOMetadata getStreamMetadata() {
    // Always null in this stub, unlike dcm4che3's reader, which returns its DicomMetaData holding
    // the parsed attributes.
    return null;
  }

  @Override public IIOMetadata getImageMetadata(int imageIndex) {
    return null;
  }

  /** Reads a whole frame; of the param only the source region is honoured. */
  @Override public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
    check(imageIndex);
    ImageInputStream iis = (ImageInputStream) input;
    byte[] b = new byte[frameLen];
    iis.seek(start + (long) imageIndex * frameLen);
    iis.readFully(b);
    BufferedImage img = blank(cols, rows);
    int n = rows * cols;
    if (rgb) {
      byte[] d = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
      for (int p = 0; p < n; p++)
        for (int c = 0; c < 3; c++) d[3 * p + 2 - c] = b[planar ? c * n + p : 3 * p + c];
    } else if (palette != null) {
      DataBuffer d = img.getRaster().getDataBuffer();
      for (int p = 0; p < n; p++) d.setElem(p, sample(b, p, false));
    } else {
      gray(b, ((DataBufferByte) img.getRaster().getDataBuffer()).getData());
    }
    Rectangle r = getSourceRegion(param, cols, rows);
    return r.width == cols && r.height == rows ? img : img.getSubimage(r.x, r.y, r.width, r.height);
  }

  /** Drops the input; the caller closes its stream. */
  public void close() {
    setInput(null);
  }

  // Windows by Window Center/Width if given, else 16 bits by the frame's min..max and 8 bits by their full range.
  private void gray(byte[] b, byte[] out) {
    double c = ds.getDouble(Tag.WindowCenter, Double.NaN), w = ds.getDouble(Tag.WindowWidth, 0);
    double slope = ds.getDouble(Tag.RescaleSlope, 1), icpt = ds.getDouble(Tag.RescaleIntercept, 0);
    boolean win = !Double.isNaN(c) && w >= 1;
    double lo = win ? c - 0.5 - (w - 1) / 2 : signed && bits == 8 ? -(1 << stored - 1) : 0;
    double hi = win ? lo + w - 1 : lo + (1 << stored) - 1;
    if (!win && bits == 16) {
      lo = Double.MAX_VALUE;
      hi = -lo;
      for (int p = 0; p < out.length; p++) {
        lo = Math.min(lo, sample(b, p, signed));
        hi = Math.max(hi, sample(b, p, signed));
      }
    }
    for (int p = 0; p < out.length; p++) {
      double x = win ? sample(b, p, signed) * slope + icpt : sample(b, p, signed);
      long o = hi <= lo ? (x > lo ? 255 : 0) : Math.max(0, Math.min(255, Math.round((x - lo) * 255 / (hi - lo))));
      out[p] = (byte) (pmi.equals("MONOCHROME1") ? 255 - o : o);
    }
  }

  // Keeps Bits Stored bits of a sample, sign-extended if asked.
  private int sample(byte[] b, int p, boolean signed) {
    int v = bits == 8 ? b[p] & 0xFF : b[2 * p] & 0xFF | (b[2 * p + 1] & 0xFF) << 8;
    int s = 32 - stored;
    return signed ? v << s >> s : v << s >>> s;
  }

  private BufferedImage blank(int w, int h) {
    if (palette != null) return new BufferedImage(palette, palette.createCompatibleWritableRaster(w, h), false, null);
    return new BufferedImage(w, h, rgb ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
  }

  private void check(int imageIndex) throws IOException {
    init();
    if (imageIndex < 0 || imageIndex >= frames) throw new IndexOutOfBoundsException("No image " + imageIndex);
  }

  private void init() throws IOException {
    if (ds != null) return;
    if (!(input instanceof ImageInputStream iis)) throw new IllegalStateException("No input set");
    DicomInputStream dis = new DicomInputStream(new InputStream() {
      @Override public int read() throws IOException {
        return iis.read();
      }

      @Override public int read(byte[] b, int off, int len) throws IOException {
        return iis.read(b, off, len);
      }
    });
    Attributes a = dis.readDatasetUntilPixelData();
    String ts = a.getString(Tag.TransferSyntaxUID);
    // Only implicit and explicit VR little endian native pixel data are read here, unlike
    // dcm4che3's reader, which also decodes compressed transfer syntaxes through its image codecs.
    if (!ts.equals("1.2.840.10008.1.2") && !ts.equals("1.2.840.10008.1.2.1"))
      throw new IOException("Compressed transfer syntax not supported: " + ts);
    pmi = String.valueOf(a.getString(Tag.PhotometricInterpretation));
    int spp = a.getInt(Tag.SamplesPerPixel, 1);
    rows = a.getInt(Tag.Rows, 0);
    cols = a.getInt(Tag.Columns, 0);
    bits = a.getInt(Tag.BitsAllocated, 8);
    stored = a.getInt(Tag.BitsStored, bits);
    stored = stored < 1 || stored > bits ? bits : stored;
    signed = a.getInt(Tag.PixelRepresentation, 0) == 1;
    planar = a.getInt(Tag.PlanarConfiguration, 0) == 1;
    frames = Math.max(1, a.getInt(Tag.NumberOfFrames, 1));
    rgb = pmi.equals("RGB") && spp == 3 && bits == 8;
    boolean pal = pmi.equals("PALETTE COLOR");
    if (rows < 1 || cols < 1 || (bits != 8 && bits != 16 || spp != 1 || !pal && !pmi.startsWith("MONOCHROME")) && !rgb)
      throw new IOException("Unsupported image: " + pmi + ", " + spp + " samples of " + bits + " bits");
    frameLen = rows * cols * spp * bits / 8;
    if (dis.getPixelDataLength() < (long) frameLen * frames) throw new IOException("Pixel data missing or short");
    palette = pal ? new PaletteColorModel(bits, a) : null;
    start = iis.getStreamPosition();
    ds = a;
  }
}
