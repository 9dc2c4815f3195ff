// Small stand-in for the dcm4che3 library, which can't be had here; written from the project's callers.
package org.dcm4che3.io;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/** Reads a Part 10 file's meta and its implicit or explicit VR little endian data set; sequences are skipped. */
public class DicomInputStream extends FilterInputStream {
  public enum IncludeBulkData { NO, YES }

  private IncludeBulkData bulk = IncludeBulkData.YES;
  private boolean explicit = true;
  private String vr;
  private int len;
  private int pixelDataLength;

  public DicomInputStream(File file) throws IOException {
    this(new BufferedInputStream(new FileInputStream(file)));
  }

  public DicomInputStream(InputStream in) {
    super(in);
  }

  public void setIncludeBulkData(IncludeBulkData bulk) {
    this.bulk = bulk;
  }

  /** Length of the Pixel Data value the stream now stands at: -1 if undefined (encapsulated), 0 if absent. */
  public int getPixelDataLength() {
    return pixelDataLength;
  }

  /** Returns the meta and data set elements; the stream is left at the Pixel Data value. */
  public Attributes readDatasetUntilPixelData() throws IOException {
    byte[] pre = bytes(132);
    if (!"DICM".equals(new String(pre, 128, 4, ISO_8859_1)))
      throw new IOException("Not a DICOM Part 10 file");
    Attributes ds = new Attributes();
    int tag = readTag();
    while (tag >>> 16 == 2) {
      readElement(ds, tag);
      tag = readTag();
    }
    String ts = ds.getString(Tag.TransferSyntaxUID);
    // Big endian and deflated data sets can't be parsed here; compressed ones are explicit VR little endian.
    if (ts == null || ts.equals("1.2.840.10008.1.2.2") || ts.equals("1.2.840.10008.1.2.1.99"))
      throw new IOException("Unsupported transfer syntax: " + ts);
    explicit = !ts.equals("1.2.840.10008.1.2");
    for (;;) {
      if (tag == Tag.PixelData) {
        readHeader(tag);
        pixelDataLength = len;
        return ds;
      }
      readElement(ds, tag);
      try {
        tag = readTag();
      } catch (EOFException e) {
        return ds;
      }
    }
  }

  private void readElement(Attributes ds, int tag) throws IOException {
    readHeader(tag);
    if (len == -1) {
      // An undefined length UN holds an implicit VR sequence.
      boolean e = explicit;
      explicit &= !vr.equals("UN");
      skipUntil(Tag.SequenceDelimitationItem);
      explicit = e;
    } else if (vr.equals("SQ") || bulk == IncludeBulkData.NO && len > 64 && binary(vr)) {
      skipNBytes(len);
    } else {
      ds.setValue(tag, decode(bytes(len)));
    }
  }

  private Object decode(byte[] b) {
    if (!vr.equals("US") && !vr.equals("SS")) return binary(vr) ? b : new String(b, ISO_8859_1);
    int[] v = new int[b.length / 2];
    for (int i = 0; i < v.length; i++) v[i] = vr.equals("SS") ? (short) u16(b, 2 * i) : u16(b, 2 * i);
    return v;
  }

  // Walks an undefined length sequence (items up to its delimiter) or item (elements up to its delimiter).
  private void skipUntil(int end) throws IOException {
    for (int tag = readTag();; tag = readTag()) {
      readHeader(tag);
      if (tag == end) return;
      if (len == -1) skipUntil(end == Tag.SequenceDelimitationItem ? Tag.ItemDelimitationItem : Tag.SequenceDelimitationItem);
      else skipNBytes(len);
    }
  }

  private void readHeader(int tag) throws IOException {
    if (!explicit || tag >>> 16 == 0xFFFE) {
      vr = implicitVr(tag);
      len = int32();
    } else {
      // Long-form VRs have two reserved bytes and a 4-byte length.
      byte[] b = bytes(4);
      vr = new String(b, 0, 2, ISO_8859_1);
      len = b[0] == 'O' || "SQ SV UC UN UR UT UV".contains(vr) ? int32() : u16(b, 2);
    }
  }

  // Only the tags a reader needs get a VR; the rest stay raw bytes.
  private static String implicitVr(int tag) {
    return switch (tag) {
      case Tag.SamplesPerPixel, Tag.PlanarConfiguration, Tag.Rows, Tag.Columns, Tag.BitsAllocated, Tag.BitsStored,
          Tag.PixelRepresentation, Tag.RedPaletteColorLookupTableDescriptor,
          Tag.GreenPaletteColorLookupTableDescriptor, Tag.BluePaletteColorLookupTableDescriptor -> "US";
      default -> "UN";
    };
  }

  private static boolean binary(String vr) {
    return vr.charAt(0) == 'O' || "UN UL SL FL FD AT SV UV".contains(vr);
  }

  private int readTag() throws IOException {
    byte[] b = bytes(4);
    return u16(b, 0) << 16 | u16(b, 2);
  }

  private int int32() throws IOException {
    byte[] b = bytes(4);
    return u16(b, 0) | u16(b, 2) << 16;
  }

  private byte[] bytes(int n) throws IOException {
    byte[] b = readNBytes(n);
    if (b.length < n) throw new EOFException();
    return b;
  }

  private static int u16(byte[] b, int i) {
    return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8;
  }
}
