// Small stand-in for the dcm4che3 library, which can't be had here; written from the project's callers.
package org.dcm4che3.data;

/** Data element tags as (group << 16 | element). */
public final class Tag {
  private Tag() {
  }

  /**
   * Only the tags this stub's reader and stream use are defined, unlike dcm4che3's Tag, which
   * holds a constant for each element of the standard data dictionary.
   */
  public static final int TransferSyntaxUID = 0x00020010;
  public static final int SamplesPerPixel = 0x00280002;
  public static final int PhotometricInterpretation = 0x00280004;
  public static final int PlanarConfiguration = 0x00280006;
  public static final int NumberOfFrames = 0x00280008;
  public static final int Rows = 0x00280010;
  public static final int Columns = 0x00280011;
  public static final int BitsAllocated = 0x00280100;
  public static final int BitsStored = 0x00280101;
  public static final int PixelRepresentation = 0x00280103;
  public static final int WindowCenter = 0x00281050;
  public static final int WindowWidth = 0x00281051;
  public static final int RescaleIntercept = 0x00281052;
  public static final int RescaleSlope = 0x00281053;
  public static final int RedPaletteColorLookupTableDescriptor = 0x00281101;
  public static final int GreenPaletteColorLookupTableDescriptor = 0x00281102;
  public static final int BluePaletteColorLookupTableDescriptor = 0x00281103;
  public static final int RedPaletteColorLookupTableData = 0x00281201;
  public static final int GreenPaletteColorLookupTableData = 0x00281202;
  public static final int BluePaletteColorLookupTableData = 0x00281203;
  public static final int PixelData = 0x7FE00010;
  public static final int ItemDelimitationItem = 0xFFFEE00D;
  public static final int SequenceDelimitationItem = 0xFFFEE0DD;
}
