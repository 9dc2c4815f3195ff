/*
 * Tests of AoDesign's contrast ratio, of lightSurface restyling the children of a panel, and of
 * AoFonts loading its bundled fonts.
 */
package org.almelin.core.ui.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class AoDesignTest {

  @Test
  void contrastIsTheWcagRatio() {
    // White against black gives the maximum ratio of 21 in either argument order, and a colour
    // against itself gives 1.
    assertAll(
        () -> assertEquals(21, AoDesign.contrast(Color.WHITE, Color.BLACK), 1e-9),
        () -> assertEquals(21, AoDesign.contrast(Color.BLACK, Color.WHITE), 1e-9),
        () -> assertEquals(1, AoDesign.contrast(AoDesign.GREEN, AoDesign.GREEN), 1e-9));
  }

  @Test
  void lightSurfaceStylesPlainComponentsAndLeavesOwnStylesAlone() {
    var styled = new JButton();
    styled.putClientProperty("FlatLaf.style", "arc:0");
    var keepFont = new JLabel();
    var font = new Font(Font.SERIF, Font.ITALIC, 9);
    keepFont.setFont(font);
    keepFont.putClientProperty(AoDesign.KEEP_FONT, true);
    var plain = new JButton();
    var label = new JLabel();
    var secondary = new JLabel();
    // An explicitly set secondary foreground must be kept, as the same Color object.
    secondary.setForeground(AoDesign.WORK_TEXT_SECONDARY);
    var panel = new JPanel();
    panel.add(styled);
    panel.add(keepFont);
    panel.add(plain);
    panel.add(label);
    panel.add(secondary);
    AoDesign.lightSurface(panel);
    // Components with their own FlatLaf.style or KEEP_FONT stay untouched. A plain button gets a
    // style that sets the foreground and a 14 pt regular font. A plain label gets WORK_TEXT.
    assertAll(
        () -> assertEquals("arc:0", styled.getClientProperty("FlatLaf.style")),
        () -> assertSame(font, keepFont.getFont()),
        () -> assertTrue(String.valueOf(plain.getClientProperty("FlatLaf.style")).contains("foreground:#14201C")),
        () -> assertEquals(AoFonts.regular(14f), plain.getFont()),
        () -> assertEquals(AoDesign.WORK_TEXT, label.getForeground()),
        () -> assertSame(AoDesign.WORK_TEXT_SECONDARY, secondary.getForeground()));
  }

  @Test
  void bundledFontsAreLoaded() {
    assertTrue(AoFonts.isBundled());
  }
}
