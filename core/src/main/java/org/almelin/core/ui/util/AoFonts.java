package org.almelin.core.ui.util;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bundled interface typeface, in a regular and a semibold cut, with a SansSerif fallback when
 * it cannot be loaded.
 */
public final class AoFonts {

  private static final Logger LOGGER = LoggerFactory.getLogger(AoFonts.class);

  /**
   * Loaded at class initialisation. A failure leaves the field null instead of throwing, so every
   * user must handle null.
   */
  private static final Font REGULAR = load("ao/fonts/AoUi-Regular.ttf");
  private static final Font SEMIBOLD = load("ao/fonts/AoUi-SemiBold.ttf");

  private AoFonts() {}

  private static Font load(String resource) {
    try (var in = AoFonts.class.getClassLoader().getResourceAsStream(resource)) {
      if (in != null) {
        var font = Font.createFont(Font.TRUETYPE_FONT, in);
        // Registering the font makes it available by its family name to fonts created by name.
        GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
        return font;
      }
      LOGGER.error("The interface font is missing from the application");
    } catch (IOException | FontFormatException | RuntimeException e) {
      // RuntimeException is caught as well, so a failed load never breaks class initialisation.
      // Only the exception type is logged.
      LOGGER.error("Cannot load the interface font: {}", e.getClass().getSimpleName());
    }
    return null;
  }

  /** The UI default keys of the controls that get the bundled regular font. */
  private static final List<String> CONTROL_FONT_KEYS =
      List.of(
          "Button.font",
          "ToggleButton.font",
          "CheckBox.font",
          "RadioButton.font",
          "MenuBar.font",
          "Menu.font",
          "MenuItem.font",
          "CheckBoxMenuItem.font",
          "RadioButtonMenuItem.font",
          "ToolBar.font",
          "TitledBorder.font");

  /**
   * Installs the bundled regular font, at the size of the default font, in the UI defaults of the
   * controls. Does nothing when the bundled fonts or the default font are missing.
   */
  public static void installOnControls() {
    var base = UIManager.getFont("defaultFont");
    if (!isBundled() || base == null) {
      return;
    }
    // FontUIResource marks the font as a UI default, so a look-and-feel update may replace it. The
    // size of defaultFont is taken as is, with no further scaling.
    var font = new FontUIResource(REGULAR.deriveFont(base.getSize2D()));
    CONTROL_FONT_KEYS.forEach(k -> UIManager.put(k, font));
  }

  /**
   * @return {@code true} when the bundled faces, and not the fallback of the system, were loaded
   */
  public static boolean isBundled() {
    // Both cuts are required, even where only the regular cut is used.
    return REGULAR != null && SEMIBOLD != null;
  }

  /**
   * @param size the unscaled size
   * @return the regular cut at the HiDPI-scaled size
   */
  public static Font regular(float size) {
    return derive(REGULAR, Font.PLAIN, size);
  }

  /**
   * @param size the unscaled size
   * @return the semibold cut at the HiDPI-scaled size
   */
  public static Font semibold(float size) {
    return derive(SEMIBOLD, Font.BOLD, size);
  }

  private static Font derive(Font font, int fallbackStyle, float size) {
    // Scaled for HiDPI; a SansSerif font of the fallback style stands in for a missing cut.
    float scaled = UIScale.scale(size);
    // Math.round is used because the fallback constructor takes an int size. For example, 14 at a
    // 1.25 scale gives 17.5, which rounds to 18.
    return font == null
        ? new Font(Font.SANS_SERIF, fallbackStyle, Math.round(scaled))
        : font.deriveFont(scaled);
  }
}
