package org.almelin.core.ui.util;

import javax.swing.JComponent;

import org.almelin.core.api.gui.Insertable;

/** A tool bar of the viewer. */
public interface Toolbar extends Insertable {

  /** The component holding the bar's buttons. */
  JComponent getComponent();
}
