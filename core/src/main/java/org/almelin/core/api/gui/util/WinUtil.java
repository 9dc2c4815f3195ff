package org.almelin.core.api.gui.util;

import java.awt.Component;

/** Helpers over the component tree. */
public final class WinUtil {

  private WinUtil() {}

  /** The nearest container above {@code c} of the class, {@code null} when there is none. */
  public static <T> T getParentOfClass(Component c, Class<T> type) {
    for (Component p = c == null ? null : c.getParent(); p != null; p = p.getParent()) {
      if (type.isInstance(p)) {
        return type.cast(p);
      }
    }
    return null;
  }
}
