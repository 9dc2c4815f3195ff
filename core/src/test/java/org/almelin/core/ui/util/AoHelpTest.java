/*
 * Tests of AoHelp's help pages. redirect writes a page that forwards to an anchor in manual.html
 * and refuses anchors that are not plain ids. copyFonts copies the bundled fonts without
 * overwriting files already there. manual and manualSection write into a help folder under the
 * app's temp dir.
 */
package org.almelin.core.ui.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.util.ResourceUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AoHelpTest {

  /**
   * The shared help folder under APP_TEMP_DIR. The manual tests write here rather than into a
   * JUnit temp dir, so this folder keeps its files between runs.
   */
  private static final Path HELP = AppProperties.APP_TEMP_DIR.resolve("help");

  @Test
  void redirectPointsAtTheAnchorOfTheManual(@TempDir Path dir) throws Exception {
    Path page = AoHelp.redirect(dir, "viewer-tools");
    // The file name is "manual-", then the anchor, then ".html". The page names the target twice:
    // in a refresh url and in a link.
    assertEquals(dir.resolve("manual-viewer-tools.html"), page);
    String html = Files.readString(page);
    assertTrue(html.contains("url=manual.html#viewer-tools\""), html);
    assertTrue(html.contains("href=\"manual.html#viewer-tools\""), html);
  }

  @Test
  void redirectRejectsAnchorsThatAreNotPlainIds(@TempDir Path dir) {
    // An anchor with a path step, an empty anchor and one with a space must each throw
    // IllegalArgumentException.
    assertAll(
        () -> assertThrows(IllegalArgumentException.class, () -> AoHelp.redirect(dir, "../x")),
        () -> assertThrows(IllegalArgumentException.class, () -> AoHelp.redirect(dir, "")),
        () -> assertThrows(IllegalArgumentException.class, () -> AoHelp.redirect(dir, "a b")));
  }

  @Test
  void copyFontsKeepsAFontAlreadyThere(@TempDir Path dir) throws Exception {
    // A file with the regular font's name already exists. copyFonts must keep its content and
    // still copy the missing semi-bold font.
    Files.writeString(dir.resolve("AoUi-Regular.ttf"), "mine");
    AoHelp.copyFonts(dir);
    assertEquals("mine", Files.readString(dir.resolve("AoUi-Regular.ttf")));
    assertTrue(Files.size(dir.resolve("AoUi-SemiBold.ttf")) > 0);
  }

  @Test
  void manualReplacesThePageAndCopiesTheFonts() throws Exception {
    Files.createDirectories(HELP);
    // A stale manual.html is written first. manual() must overwrite it with a byte-identical copy
    // of the bundled manual/index.html; a mismatch of -1 means no differing byte.
    Files.writeString(HELP.resolve("manual.html"), "old");
    Path page = AoHelp.manual().orElseThrow();
    assertEquals(HELP.resolve("manual.html"), page);
    assertEquals(-1, Files.mismatch(ResourceUtil.getResource(Path.of("manual/index.html")), page));
    assertTrue(Files.isRegularFile(HELP.resolve("AoUi-Regular.ttf")));
    assertTrue(Files.isRegularFile(HELP.resolve("AoUi-SemiBold.ttf")));
  }

  @Test
  void manualSectionOpensTheManualAtTheSection() throws Exception {
    Path page = AoHelp.manualSection("tool-row").orElseThrow();
    // The section page sits beside manual.html in HELP, so its relative url "manual.html#tool-row"
    // resolves to the manual.
    assertEquals(HELP, page.getParent());
    assertTrue(Files.readString(page).contains("url=manual.html#tool-row\""));
  }
}
