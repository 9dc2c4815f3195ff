package org.almelin.core.api.gui.util;

import java.nio.file.Path;

/** Where the application keeps its files. */
public final class AppProperties {

  /** The application's own folder in the system temporary folder. */
  public static final Path APP_TEMP_DIR = Path.of(System.getProperty("java.io.tmpdir"), "almelin");

  private AppProperties() {}
}
