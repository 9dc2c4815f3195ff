// Small stand-in for a vendored third-party date picker's day button.
package org.almelin.core.ui.tp.raven.datetime.component.date;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.almelin.core.ui.tp.raven.datetime.DatePicker;

/** One day of the grid; its background comes from the picker's cell renderer. */
public class ButtonDate extends JButton {

  private static final Color OTHER_MONTH = new Color(0x9A9A9A);

  private final DatePicker picker;
  private final LocalDate date;
  private boolean press;
  private boolean hover;

  public ButtonDate(DatePicker picker, LocalDate date, boolean otherMonth) {
    super(Integer.toString(date.getDayOfMonth()));
    this.picker = picker;
    this.date = date;
    // The renderer paints the background, not the look and feel.
    setContentAreaFilled(false);
    setBorderPainted(false);
    setFocusPainted(false);
    setOpaque(false);
    if (otherMonth) {
      // Days of other months fade; callers read the style to keep them faded.
      putClientProperty("FlatLaf.style", "disabledText:#9A9A9A");
      setForeground(OTHER_MONTH);
    }
    addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseEntered(MouseEvent e) {
            hover = true;
            repaint();
          }

          @Override
          public void mouseExited(MouseEvent e) {
            hover = false;
            repaint();
          }

          @Override
          public void mousePressed(MouseEvent e) {
            press = SwingUtilities.isLeftMouseButton(e);
            repaint();
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            press = false;
            repaint();
          }
        });
  }

  public LocalDate getDate() {
    return date;
  }

  public DatePicker getDatePicker() {
    return picker;
  }

  public boolean isPress() {
    return press;
  }

  public boolean isHover() {
    return hover;
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      picker.getDefaultDateCellRenderer().paint(g2, picker, this, isSelected());
    } finally {
      g2.dispose();
    }
    super.paintComponent(g);
  }
}
