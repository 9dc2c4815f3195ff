package org.almelin.core.ui.editor.image;

import elbelor.ext.dcmload;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.almelin.core.Messages;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.api.media.data.Series;
import org.almelin.core.ui.util.WtoolBar;

/** Opens DICOM files into the selected viewer, one series a file. */
public class ImportToolBar extends WtoolBar {

  /** Asks for the files to open; an empty list when cancelled. Replaceable for tests. */
  Function<Component, List<File>> chooser = ImportToolBar::choose;

  public ImportToolBar(ImageViewerEventManager<ImageElement> eventManager, int position) {
    super(ImportToolBar.class.getSimpleName(), position);
    add(ViewerToolBar.button("open", text("open"), "open", () -> {
      ImageViewerPlugin<ImageElement> viewer = eventManager.getSelectedView2dContainer();
      if (viewer == null) {
        return;
      }
      List<File> files = chooser.apply(this);
      if (!files.isEmpty()) {
        showRefusals(this, open(viewer, files));
      }
    }));
  }

  /**
   * Opens each file as a series of its frames; a file that gives no image is skipped.
   *
   * @return one message for each file not opened
   */
  public static List<String> open(ImageViewerPlugin<ImageElement> viewer, List<File> files) {
    List<String> refused = new ArrayList<>();
    for (File file : files) {
      List<BufferedImage> images = dcmload.loadImgs(file);
      if (images == null || images.isEmpty()) {
        refused.add(text("notDicom").formatted(file.getName()));
        continue;
      }
      List<ImageElement> frames =
          IntStream.range(0, images.size()).mapToObj(i -> new ImageElement(images.get(i), i)).toList();
      viewer.addSeries(new Series<>(file.getName(), frames));
    }
    return refused;
  }

  /** One message listing every refusal; nothing when there is none. */
  static void showRefusals(Component parent, List<String> refused) {
    if (!refused.isEmpty()) {
      JOptionPane.showMessageDialog(
          parent, String.join("\n", refused), text("refused"), JOptionPane.WARNING_MESSAGE);
    }
  }

  private static List<File> choose(Component parent) {
    var dialog = new JFileChooser();
    dialog.setMultiSelectionEnabled(true);
    if (dialog.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return List.of();
    }
    File[] files = dialog.getSelectedFiles();
    // A name typed into the field may come back as the single selected file only.
    if (files.length == 0 && dialog.getSelectedFile() != null) {
      return List.of(dialog.getSelectedFile());
    }
    return List.of(files);
  }

  private static String text(String key) {
    return Messages.getString("ImportToolBar." + key);
  }
}
