// Small stand-in for a vendored third-party date picker's cell renderer.
package org.almelin.core.ui.tp.raven.datetime.component.date;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import org.almelin.core.ui.tp.raven.datetime.DatePicker;

/** Paints a day's background as a rounded rect; subclasses choose the colour. */
public class DefaultDateCellRenderer {

  public void paint(Graphics2D g, DatePicker picker, ButtonDate button, boolean selected) {
    Color c = getSelectionColor(picker, button, selected);
    if (c == null) {
      return;
    }
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(c);
    int w = button.getWidth();
    int h = button.getHeight();
    int arc = Math.min(w, h) / 2;
    g.fillRoundRect(1, 1, w - 2, h - 2, arc, arc);
  }

  /** The background of a day; null leaves it unpainted. */
  protected Color getSelectionColor(DatePicker picker, ButtonDate button, boolean selected) {
    Color accent = picker.getColor();
    if (selected) {
      return accent;
    }
    // A faint accent shows hover and press on unselected days.
    if (button.isPress() || button.isHover()) {
      int alpha = button.isPress() ? 90 : 45;
      return new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha);
    }
    return null;
  }
}
