package org.almelin.core.ui.editor.image;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.almelin.core.Messages;
import org.almelin.core.api.gui.layout.MigLayoutModel;

/**
 * Custom grid layout entries of the viewer's context menu: a rows x columns dialog with presets,
 * and a reset to the default layout of the viewer.
 */
public final class LayoutChoice {

  /** Rows/columns cap. */
  public static final int MAX = 6;

  /** The dialog's presets, as rows x columns. */
  static final List<int[]> PRESETS =
      List.of(
          new int[] {1, 1},
          new int[] {1, 2},
          new int[] {2, 1},
          new int[] {2, 2},
          new int[] {2, 3},
          new int[] {3, 2},
          new int[] {3, 3});

  private LayoutChoice() {}

  /** The rows x cols grid as a layout model, clamped to {@link #MAX}. */
  public static MigLayoutModel grid(int rows, int cols) {
    // Both dimensions are clamped, so a request of 0 x 9 builds a 1 x 6 grid.
    return ImageViewerPlugin.buildMigLayoutModel(
        clamp(rows), clamp(cols), ImageViewerPlugin.view2dClass.getName());
  }

  /**
   * Any int is brought into 1..MAX: 0 gives 1, 9 gives 6, -3 gives 1.
   */
  static int clamp(int n) {
    return Math.max(1, Math.min(MAX, n));
  }

  /**
   * Installs the layout entries into the viewer context menu. Nothing is added when no viewer is
   * selected.
   */
  static void addTo(JPopupMenu popup, ImageViewerEventManager<?> eventManager) {
    // The viewer is read once, when the menu is built. Both entries then act on that viewer even
    // if the selection changes before a click.
    ImageViewerPlugin<?> viewer = eventManager.getSelectedView2dContainer();
    if (viewer == null) {
      return;
    }
    popup.addSeparator();
    JMenuItem custom = new JMenuItem(Messages.getString("LayoutChoice.custom"));
    custom.addActionListener(e -> askAndApply(viewer));
    popup.add(custom);
    JMenuItem reset = new JMenuItem(Messages.getString("LayoutChoice.reset"));
    reset.setToolTipText(Messages.getString("LayoutChoice.reset.tooltip"));
    reset.addActionListener(e -> reset(viewer));
    popup.add(reset);
  }

  /** Back to the default layout for the viewer's open series. */
  static void reset(ImageViewerPlugin<?> viewer) {
    // The default layout depends only on how many series are open.
    viewer.changeLayoutModel(viewer.getBestDefaultViewLayout(viewer.getOpenSeries().size()));
  }

  private static void askAndApply(ImageViewerPlugin<?> viewer) {
    // Width is columns and height is rows. The spinner models refuse an initial value outside
    // 1..MAX, so the current grid is clamped first.
    Dimension now = viewer.getLayoutModel().getGridSize();
    SpinnerNumberModel rows = new SpinnerNumberModel(clamp(now.height), 1, MAX, 1);
    SpinnerNumberModel cols = new SpinnerNumberModel(clamp(now.width), 1, MAX, 1);
    JPanel fields = new JPanel(new GridLayout(2, 2, 8, 6));
    fields.add(new JLabel(Messages.getString("LayoutChoice.rows")));
    fields.add(new JSpinner(rows));
    fields.add(new JLabel(Messages.getString("LayoutChoice.columns")));
    fields.add(new JSpinner(cols));
    JPanel presets = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
    for (int[] p : PRESETS) {
      // A preset only fills the spinners; nothing is applied until OK is pressed.
      JButton b = new JButton(p[0] + " × " + p[1]);
      b.addActionListener(
          e -> {
            rows.setValue(p[0]);
            cols.setValue(p[1]);
          });
      presets.add(b);
    }
    JPanel message = new JPanel(new BorderLayout(0, 8));
    message.add(presets, BorderLayout.NORTH);
    message.add(fields, BorderLayout.CENTER);
    message.add(new JLabel(Messages.getString("LayoutChoice.note")), BorderLayout.SOUTH);
    int answer =
        JOptionPane.showConfirmDialog(
            viewer, message, Messages.getString("LayoutChoice.custom"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    // Cancel or closing the dialog leaves the layout unchanged.
    if (answer == JOptionPane.OK_OPTION) {
      // The spinner values are Integers because the models were built from ints.
      viewer.changeLayoutModel(grid((Integer) rows.getValue(), (Integer) cols.getValue()));
    }
  }
}
