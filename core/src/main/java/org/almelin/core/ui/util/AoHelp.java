package org.almelin.core.ui.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;

import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.util.ResourceUtil;

/**
 * The bundled manual: its entry page is copied into the application temporary directory, next to
 * the interface fonts.
 */
public final class AoHelp {

  /** The entry page of the bundled manual in the application resources. */
  public static final String MANUAL_RESOURCE = "manual/index.html";

  /** The name of the manual page in the help directory. */
  public static final String MANUAL_PAGE = "manual.html";

  private static final List<String> FONTS = List.of("AoUi-Regular.ttf", "AoUi-SemiBold.ttf");

  private AoHelp() {}

  /**
   * Creates the help directory and copies the bundled fonts into it.
   *
   * @return the directory holding the manual
   * @throws IOException when the directory cannot be prepared
   */
  public static Path directory() throws IOException {
    // createDirectories does nothing when the directory already exists.
    Path dir = AppProperties.APP_TEMP_DIR.resolve("help");
    Files.createDirectories(dir);
    copyFonts(dir);
    return dir;
  }

  /**
   * A font already in the directory is never overwritten, and a missing resource is skipped
   * silently.
   */
  public static void copyFonts(Path dir) throws IOException {
    for (var font : FONTS) {
      Path target = dir.resolve(font);
      if (Files.notExists(target)) {
        try (var in = AoHelp.class.getClassLoader().getResourceAsStream("ao/fonts/" + font)) {
          if (in != null) {
            Files.copy(in, target);
          }
        }
      }
    }
  }

  /**
   * Prepares the manual and a page at the section anchor.
   *
   * @param anchor the id of the section
   * @return the page to open, or empty when no manual is bundled
   * @throws IOException when the directory cannot be prepared
   */
  public static Optional<Path> manualSection(String anchor) throws IOException {
    Optional<Path> manual = manual();
    if (manual.isEmpty()) {
      return manual;
    }
    // The redirection is written next to the manual page, because its url is relative to it.
    return Optional.of(redirect(manual.get().getParent(), anchor));
  }

  /**
   * Writes a redirection page to a manual section.
   *
   * @param dir the directory holding the manual
   * @param anchor the id of the section
   * @return the page to open: a redirection towards {@link #MANUAL_PAGE} at the anchor
   * @throws IOException when the page cannot be written
   */
  static Path redirect(Path dir, String anchor) throws IOException {
    // Only plain ids may reach the file name and the url.
    if (!anchor.matches("[A-Za-z0-9-]+")) {
      // This throws an unchecked exception, not an IOException. The pattern also rejects an empty
      // anchor.
      throw new IllegalArgumentException("Not a section id: " + anchor);
    }
    // For example, "viewer-tools" gives manual-viewer-tools.html, which points to
    // manual.html#viewer-tools.
    Path page = dir.resolve("manual-" + anchor + ".html");
    var target = MANUAL_PAGE + "#" + anchor;
    // Any earlier page for the same anchor is overwritten.
    Files.writeString(
        page,
        """
            <!doctype html>
            <meta charset="utf-8">
            <meta http-equiv="refresh" content="0; url=%s">
            <title>Manual</title>
            <a href="%s">Open the manual</a>
            """
            .formatted(target, target));
    return page;
  }

  /** @return {@code true} when the application carries the manual */
  public static boolean hasManual() {
    return Files.isRegularFile(ResourceUtil.getResource(Path.of(MANUAL_RESOURCE)));
  }

  /**
   * Copies the entry page of the manual and the fonts into the help directory.
   *
   * @return the page to open, empty when no manual is bundled
   * @throws IOException when the directory cannot be prepared
   */
  public static Optional<Path> manual() throws IOException {
    if (!hasManual()) {
      return Optional.empty();
    }
    Path page = directory().resolve(MANUAL_PAGE);
    // The entry page is replaced on every call, while the fonts are copied only once.
    Files.copy(
        ResourceUtil.getResource(Path.of(MANUAL_RESOURCE)),
        page,
        StandardCopyOption.REPLACE_EXISTING);
    return Optional.of(page);
  }
}
