package org.almelin.core.ui.editor.image;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.osgi.service.prefs.Preferences;
import org.almelin.core.Messages;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.ui.util.AoFonts;
import org.almelin.core.ui.util.Toolbar;
import org.almelin.stubs.HostPreferences;

/** The start: a viewer with the files named on the command line, under the tool row. */
public final class Main {

  private Main() {}

  /** What {@link #build} makes, kept apart so it can be looked at without a window. */
  record App(
      ImageViewerEventManager<ImageElement> eventManager,
      ImageViewerPlugin<ImageElement> viewer,
      List<Toolbar> bars,
      ReviewToolRow<ImageElement> row,
      JComponent content,
      List<String> refused) {}

  /** Builds the viewer, its bars and the row; needs no screen. */
  static App build(List<File> files, Preferences node) {
    var eventManager = new ImageViewerEventManager<ImageElement>();
    var viewer = new ImageViewerPlugin<>(eventManager);
    eventManager.setSelectedView2dContainer(viewer);
    List<String> refused = ImportToolBar.open(viewer, files);
    List<Toolbar> bars =
        List.of(
            new ViewerToolBar<>(eventManager, 10),
            new MeasureToolBar(eventManager, 20),
            new ZoomToolBar(eventManager, 30),
            new LutToolBar(eventManager, 40),
            new ImportToolBar(eventManager, 50),
            new ExportToolBar(eventManager, 60));
    var row = new ReviewToolRow<>(eventManager, () -> bars, 0);
    row.setLayoutStore(node);

    var strip = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
    strip.add(row);
    for (Toolbar bar : bars) {
      // Replaced bars stay in the tree as the row's sources, only hidden.
      bar.getComponent().setVisible(!row.replaces(bar));
      strip.add(bar.getComponent());
    }
    // The row measures this viewport to choose how much it can show.
    var scroll =
        new JScrollPane(
            strip, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroll.setBorder(BorderFactory.createEmptyBorder());

    var content = new JPanel(new BorderLayout());
    content.add(scroll, BorderLayout.NORTH);
    content.add(viewer, BorderLayout.CENTER);
    return new App(eventManager, viewer, bars, row, content, refused);
  }

  public static void main(String[] args) {
    FlatDarkLaf.setup();
    AoFonts.installOnControls();
    List<File> files = Stream.of(args).map(File::new).toList();
    SwingUtilities.invokeLater(() -> {
      App app = build(files, HostPreferences.userRoot().node("almelin").node(ReviewRowLayout.NODE));
      var frame = new JFrame(Messages.getString("Main.title"));
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(1280, 800);
      frame.setLocationRelativeTo(null);
      frame.setContentPane(app.content());
      frame.setVisible(true);
      // After the frame shows, so the message has a window to sit on.
      ImportToolBar.showRefusals(frame, app.refused());
    });
  }
}
