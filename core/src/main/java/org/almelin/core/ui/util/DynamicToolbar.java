package org.almelin.core.ui.util;

/** A bar whose content depends on the others and is rebuilt when they change. */
public interface DynamicToolbar {

  void updateToolbar();
}
