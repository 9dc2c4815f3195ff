package org.almelin.core.ui.editor.image;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.almelin.core.Messages;
import org.almelin.core.ui.util.WtoolBar;

/** Saves the selected view, as shown, to a PNG file: the row's Share entry. */
public class ExportToolBar extends WtoolBar {

  /** Asks for the target file; {@code null} when cancelled. Replaceable for tests. */
  Function<Component, File> chooser = ExportToolBar::choose;

  public ExportToolBar(ImageViewerEventManager<?> eventManager, int position) {
    super(ExportToolBar.class.getSimpleName(), position);
    add(ViewerToolBar.button("png", text("png"), "share", () -> {
      ViewCanvas<?> view = eventManager.getSelectedViewPane();
      if (view == null) {
        return;
      }
      File file = chooser.apply(this);
      if (file == null) {
        return;
      }
      // Whatever the chooser gave, the file says what it holds.
      if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
        file = new File(file.getPath() + ".png");
      }
      try {
        save(view, file);
      } catch (IOException | RuntimeException e) {
        JOptionPane.showMessageDialog(
            this, text("failed").formatted(file.getName(), e.getMessage()), text("png"), JOptionPane.ERROR_MESSAGE);
      }
    }));
  }

  /** Paints the view's component at its current size into a PNG file. */
  static void save(ViewCanvas<?> view, File file) throws IOException {
    JComponent c = view.getJComponent();
    if (c.getWidth() <= 0 || c.getHeight() <= 0) {
      throw new IOException(text("empty"));
    }
    var image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    try {
      c.paint(g);
    } finally {
      g.dispose();
    }
    if (!ImageIO.write(image, "png", file)) {
      throw new IOException("No PNG writer");
    }
  }

  private static File choose(Component parent) {
    var dialog = new JFileChooser();
    dialog.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
    return dialog.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ? dialog.getSelectedFile() : null;
  }

  private static String text(String key) {
    return Messages.getString("ExportToolBar." + key);
  }
}
