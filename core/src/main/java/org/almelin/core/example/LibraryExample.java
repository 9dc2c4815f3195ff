/*
 * Runs three demonstrations in order, each printing its results through out to standard output.
 * design styles Swing parts with AoDesign and prints their style client properties and colours.
 * work records, summarises and discards entries through TemporaryWork. rows wires an event manager
 * and a viewer with the six toolbars and a plug-in bar, then prints the visible contents of
 * several ReviewToolRow instances.
 */
package org.almelin.core.example;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.almelin.core.Messages;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.api.util.TemporaryWork;
import org.almelin.core.ui.editor.image.ExportToolBar;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ImportToolBar;
import org.almelin.core.ui.editor.image.LutToolBar;
import org.almelin.core.ui.editor.image.MeasureToolBar;
import org.almelin.core.ui.editor.image.ReviewRowSpec;
import org.almelin.core.ui.editor.image.ReviewToolRow;
import org.almelin.core.ui.editor.image.ViewerToolBar;
import org.almelin.core.ui.editor.image.ZoomToolBar;
import org.almelin.core.ui.tp.raven.datetime.DatePicker;
import org.almelin.core.ui.util.AoDesign;
import org.almelin.core.ui.util.AoHelp;
import org.almelin.core.ui.util.Toolbar;
import org.almelin.core.ui.util.WtoolBar;

/** Runs the library calls the program does not make, on input made here; headless. */
public final class LibraryExample {

  private LibraryExample() {}

  public static void main(String[] args) throws Exception {
    design();
    // Absent help values print as "none", so the line prints even when neither the manual nor the
    // section exists.
    out("manual %s, section %s", AoHelp.manual().map(String::valueOf).orElse("none"),
        AoHelp.manualSection("tool-row").map(String::valueOf).orElse("none"));
    work();
    rows();
  }

  private static void design() {
    var save = new JButton("Save");
    var chip = new JToggleButton("Axial");
    AoDesign.primary(save);
    AoDesign.chip(chip);
    var dialog = new JPanel();
    List.of(new JLabel("Name"), new JTextField("Arterial"), save, chip).forEach(dialog::add);
    AoDesign.lightSurface(dialog);
    // Each child is printed with its simple class name and either its first two style entries or
    // its foreground colour.
    for (Component c : dialog.getComponents()) {
      out("lightSurface %s: %s", name(c), style(c));
    }
    var tools = new JPanel();
    tools.add(new JButton("Apply"));
    AoDesign.toolPanel(tools);
    // Added after the walk: still styled.
    tools.add(new JToggleButton("Invert"));
    for (Component c : tools.getComponents()) {
      // A missing style class prints as "null", which shows whether the button added after
      // toolPanel was reached as well.
      out("toolPanel %s: %s", name(c), ((JComponent) c).getClientProperty("FlatLaf.styleClass"));
    }
    var menu = new JPopupMenu();
    menu.add("Copy");
    AoDesign.lightMenu(menu);
    // The menu's only child, read by getComponent(0), is the item that menu.add("Copy") created.
    out("lightMenu: %s, item %s", hex(menu.getBackground()), style(menu.getComponent(0)));
    var picker = new DatePicker();
    AoDesign.lightPicker(picker);
    out("lightPicker: accent %s, %s", hex(picker.getColor()), style(picker));
    var strip = AoDesign.strip();
    strip.setContext("DOE^JANE", "CT  2026-12-16");
    out("strip: '%s' on %s", strip.getAccessibleContext().getAccessibleName(),
        hex(strip.getBackground()));
    // Each ratio prints with two decimals, one for each pair of design colours.
    out("contrast green/white %.2f, text/card %.2f, secondary/page %.2f, lime/rail %.2f",
        AoDesign.contrast(AoDesign.GREEN, Color.WHITE),
        AoDesign.contrast(AoDesign.WORK_TEXT, AoDesign.WORK_CARD),
        AoDesign.contrast(AoDesign.WORK_TEXT_SECONDARY, AoDesign.WORK_PAGE),
        AoDesign.contrast(AoDesign.LIME, AoDesign.VIEW_RAIL));
  }

  private static void work() {
    // Two entries belong to study 1.2.3 and one to 1.2.4, so the whole summary and the summary for
    // 1.2.4 alone cover different entries.
    TemporaryWork.put("m1", "1.2.3", "measure");
    TemporaryWork.put("m2", "1.2.3", "measure");
    TemporaryWork.put("n1", "1.2.4", "note");
    out("work %s, of 1.2.4 %s, m1 in %s", TemporaryWork.summary(),
        TemporaryWork.summary(Set.of("1.2.4")), TemporaryWork.studyOf("m1").orElse("-"));
    // The second summary is taken after this discard, so it shows only what is left of study
    // 1.2.4.
    TemporaryWork.discard(Set.of("1.2.3"));
    // The function gives two "drawing" entries for any set containing "S1" and none for any other,
    // so the S1 and S2 results differ.
    TemporaryWork.addSeriesWork(s -> s.contains("S1") ? List.of("drawing", "drawing") : List.of());
    out("discarded 1.2.3: %s; lost with S1 %s, S2 %s", TemporaryWork.summary(),
        TemporaryWork.lostWithSeries(Set.of("S1")), TemporaryWork.lostWithSeries(Set.of("S2")));
  }

  private static void rows() {
    // Wired as the start does, with no file open.
    var em = new ImageViewerEventManager<ImageElement>();
    em.setSelectedView2dContainer(new ImageViewerPlugin<>(em));
    // The bars take positions 10 to 60, and ViewerToolBar is at index 0, which subList(1, size)
    // drops.
    List<Toolbar> all = List.of(new ViewerToolBar<>(em, 10), new MeasureToolBar(em, 20),
        new ZoomToolBar(em, 30), new LutToolBar(em, 40), new ImportToolBar(em, 50),
        new ExportToolBar(em, 60));
    out("MPR row, no ViewerToolBar: %s",
        shown(new ReviewToolRow<>(em, () -> all.subList(1, all.size()), 0, ReviewRowSpec.MPR)));
    out("MPR row, all bars: %s", shown(new ReviewToolRow<>(em, () -> all, 0, ReviewRowSpec.MPR)));

    var plan = new TemplatingToolBar();
    plan.add(plan.tool("plan.hip"));
    // Seven bars in all: the six above, followed by the plug-in bar.
    List<Toolbar> bars = Stream.concat(all.stream(), Stream.of(plan)).toList();
    var row = new ReviewToolRow<>(em, () -> bars, 0);
    out("REVIEW row: %s", shown(row));
    // Throws NoSuchElementException when the row has no Templates button.
    AbstractButton entry = templates(row);
    out("Templates entry '%s', click:", entry.getText());
    entry.doClick();
    // The row's own Templates button: one source runs, several open a menu (needs a screen).
    plan.add(plan.tool("plan.knee"));
    // The row reads the bars again, so the second tool added to the plug-in bar is taken into
    // account.
    row.updateToolbar();
    // Identity, not equality, tells whether the row kept the button found before the update.
    out("two sources: same widget %s, a %s", templates(row) == entry, name(entry));
  }

  /** The row as shown: labels, "v" for an options arrow, "|" for a divider. */
  private static String shown(WtoolBar row) {
    // Hidden parts are left out. A button with empty text prints as "v" and any component that is
    // not a button as "|"; for example, a button "A", a button with no text and a separator give
    // "A v |".
    return String.join(" ", Stream.of(row.getComponents()).filter(Component::isVisible)
        .map(c -> c instanceof AbstractButton b ? (b.getText().isEmpty() ? "v" : b.getText()) : "|")
        .toList());
  }

  private static AbstractButton templates(WtoolBar row) {
    return (AbstractButton) Stream.of(row.getComponents())
        .filter(c -> c instanceof AbstractButton b
            && Messages.getString("ReviewToolRow.template").equals(b.getText()))
        .findFirst().orElseThrow();
  }

  private static void out(String format, Object... args) {
    System.out.println(format.formatted(args));
  }

  private static String name(Component c) {
    return c.getClass().getSimpleName();
  }

  private static String hex(Color c) {
    // Masking with 0xFFFFFF drops the alpha byte of the ARGB value, so opaque white (getRGB -1)
    // prints as "#FFFFFF".
    return "#%06X".formatted(c.getRGB() & 0xFFFFFF);
  }

  /** A style's first two entries, else the foreground. */
  private static String style(Component c) {
    // The regex keeps the text before the second ';'. For "a:1;b:2;c:3" this gives "a:1;b:2", and
    // a style with no ';' is kept whole.
    return ((JComponent) c).getClientProperty("FlatLaf.style") instanceof String s
        ? s.replaceFirst("^([^;]*(;[^;]*)?).*", "$1") : "fg " + hex(c.getForeground());
  }

  /** A plug-in bar; the row finds it by this simple class name. */
  private static final class TemplatingToolBar extends WtoolBar {

    TemplatingToolBar() {
      // Position 70 places this bar after the six built-in ones.
      super("TemplatingToolBar", 70);
    }

    /**
     * The button has no text. Its id goes under ReviewToolRow.TOOL_ID, and a click prints the id
     * through out.
     */
    JButton tool(String id) {
      var b = new JButton();
      b.putClientProperty(ReviewToolRow.TOOL_ID, id);
      b.setToolTipText("Template " + id);
      b.addActionListener(e -> out("  plug-in runs %s", id));
      return b;
    }
  }
}
