package org.almelin.core.ui.util;

/** A bar that takes over other bars, which are then hidden. */
public interface ToolbarHost {

  /** {@code true} when this bar stands in for {@code bar}. */
  boolean replaces(Toolbar bar);
}
