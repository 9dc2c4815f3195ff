package elbelor.ext;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.junit.jupiter.api.Test;

class DcmloadTest {
  private static File res(String name) throws Exception {
    return new File(DcmloadTest.class.getResource("/" + name).toURI());
  }

  // Loads a file that must hold exactly one frame.
  private static BufferedImage one(String name) throws Exception {
    List<BufferedImage> imgs = dcmload.loadImgs(res(name));
    assertEquals(1, imgs.size());
    return imgs.get(0);
  }

  private static int gray(BufferedImage img, int p) {
    assertEquals(BufferedImage.TYPE_BYTE_GRAY, img.getType());
    return img.getRaster().getSample(p % 4, p / 4, 0);
  }

  @Test
  void initializeRuns() {
    assertDoesNotThrow(dcmload::initialize);
  }

  @Test
  void monochromeFrames() throws Exception {
    List<BufferedImage> frames = dcmload.loadImgs(res("mono8_3frames.dcm"));
    assertEquals(3, frames.size());
    for (int f = 0; f < 3; f++)
      for (int p = 0; p < 16; p++) assertEquals(80 * f + 5 * p, gray(frames.get(f), p));
    // Junk above Bits Stored 12 is masked off; window 2048/4096 maps 0..4095 onto 0..255.
    BufferedImage stored12 = one("mono16_stored12.dcm");
    for (int p = 0; p < 16; p++) assertEquals(Math.round(256 * p * 255 / 4095.0), gray(stored12, p));
    // Signed, no Bits Stored, no window: the frame's own -8000..7000 is stretched.
    BufferedImage noStored = one("mono16_nostored.dcm");
    assertEquals(0, gray(noStored, 0));
    assertEquals(85, gray(noStored, 5));
    assertEquals(255, gray(noStored, 15));
  }

  @Test
  void colourImages() throws Exception {
    BufferedImage rgb = one("rgb8.dcm");
    assertEquals(BufferedImage.TYPE_3BYTE_BGR, rgb.getType());
    assertEquals(0xFF0000, rgb.getRGB(0, 0) & 0xFFFFFF);
    assertEquals(0x00FF00, rgb.getRGB(1, 0) & 0xFFFFFF);
    assertEquals(0x0A141E, rgb.getRGB(1, 1) & 0xFFFFFF);
    // Palette entry i is (i, 255 - i, 3i mod 256); pixels 0, 3 and 4 hold indices 0, 150 and 200.
    BufferedImage pal = one("palette8.dcm");
    assertEquals(0x00FF00, pal.getRGB(0, 0) & 0xFFFFFF);
    assertEquals(0x9669C2, pal.getRGB(3, 0) & 0xFFFFFF);
    assertEquals(0xC83758, pal.getRGB(0, 1) & 0xFFFFFF);
    // loadImgs redraws custom-typed images, palette ones too, before convertPaletteToRGB sees them;
    // so reach the conversion directly with the reader's own palette image.
    DicomImageReader reader = new DicomImageReader(null);
    try (ImageInputStream iis = ImageIO.createImageInputStream(res("palette8.dcm"))) {
      reader.setInput(iis);
      Method m = dcmload.class.getDeclaredMethod("convertPaletteToRGB", BufferedImage.class);
      m.setAccessible(true);
      BufferedImage conv = (BufferedImage) m.invoke(null, reader.read(0, null));
      assertEquals(0x9669C2, conv.getRGB(3, 0) & 0xFFFFFF);
      assertEquals(0xC83758, conv.getRGB(0, 1) & 0xFFFFFF);
    }
  }

  @Test
  void refusedFilesGiveNoImages() throws Exception {
    assertNull(dcmload.loadImgs(res("not_dicom.dcm")));
    assertTrue(dcmload.loadImgs(res("not_dicom.dcm"), 8, 8, 4, 4).isEmpty());
  }
}
