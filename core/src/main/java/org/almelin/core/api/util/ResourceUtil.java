package org.almelin.core.api.util;

import java.nio.file.Path;

/** The application's resources folder on disk. */
public final class ResourceUtil {

  /** The system property naming the folder; the start sets it. */
  public static final String RESOURCES = "almelin.resources";

  private ResourceUtil() {}

  /** {@code path} in the resources folder: {@code resources} under the working folder when unset. */
  public static Path getResource(Path path) {
    return Path.of(System.getProperty(RESOURCES, "resources")).resolve(path);
  }
}
