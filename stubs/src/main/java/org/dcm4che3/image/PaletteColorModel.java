// Small stand-in for the dcm4che3 library, which can't be had here; written from the project's callers.
package org.dcm4che3.image;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/** Opaque colours of 8- or 16-bit palette indices, from a data set's red, green and blue palette LUTs. */
public class PaletteColorModel extends ColorModel {
  private final int[][] luts = new int[3][];
  private final int[] firsts = new int[3];

  public PaletteColorModel(int bits, Attributes ds) throws IOException {
    super(bits, new int[] {8, 8, 8}, ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE,
        bits <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT);
    // The red, green and blue tags follow one another.
    for (int c = 0; c < 3; c++) {
      int[] d = ds.getInts(Tag.RedPaletteColorLookupTableDescriptor + c);
      byte[] b = ds.getBytes(Tag.RedPaletteColorLookupTableData + c);
      if (d == null || d.length < 3 || b == null) throw new IOException("Missing palette LUT");
      int n = d[0] == 0 ? 65536 : d[0] & 0xFFFF;
      if (b.length < 2 * n) throw new IOException("Short palette LUT");
      // Entries are words; 16-bit ones keep their high byte, 8-bit ones their low byte.
      int[] lut = new int[n];
      for (int i = 0; i < n; i++) lut[i] = d[2] == 16 ? b[2 * i + 1] & 0xFF : b[2 * i] & 0xFF;
      luts[c] = lut;
      firsts[c] = d[1];
    }
  }

  // Indices below the first mapped one take the first entry, those past the end the last.
  private int entry(int c, int pixel) {
    int[] lut = luts[c];
    return lut[Math.max(0, Math.min(lut.length - 1, pixel - firsts[c]))];
  }

  @Override public int getRed(int pixel) {
    return entry(0, pixel);
  }

  @Override public int getGreen(int pixel) {
    return entry(1, pixel);
  }

  @Override public int getBlue(int pixel) {
    return entry(2, pixel);
  }

  @Override public int getAlpha(int pixel) {
    return 255;
  }

  @Override public boolean isCompatibleRaster(Raster raster) {
    return isCompatibleSampleModel(raster.getSampleModel());
  }

  @Override public boolean isCompatibleSampleModel(SampleModel sm) {
    return sm.getNumBands() == 1 && sm.getTransferType() == transferType;
  }

  @Override public WritableRaster createCompatibleWritableRaster(int w, int h) {
    return Raster.createInterleavedRaster(transferType, w, h, 1, null);
  }

  // Models differ by their LUTs, which the inherited equals does not compare.
  @Override public boolean equals(Object o) {
    return this == o;
  }

  @Override public int hashCode() {
    return System.identityHashCode(this);
  }
}
