package org.almelin.core.ui.editor.image;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.DropDownButton;

/**
 * What a viewer's tool row holds: its tools, its four groups of ids (the last holding Share
 * only), the toolbars it replaces, the bars some tools borrow from, the share bars, the sections,
 * and further ids covered by the row. Pure data.
 */
public record ReviewRowSpec(
    List<Tool> tools,
    List<List<String>> groups,
    Set<String> replaced,
    Map<String, Borrow> borrowed,
    Borrow share,
    Map<String, ReviewToolRow.Section> sections,
    boolean strict,
    // Further button ids covered by the row.
    Set<String> covered) {

  /**
   * Requires exactly four groups, the last exactly ["ao.share"]; anything else throws
   * IllegalArgumentException.
   */
  public ReviewRowSpec {
    if (groups.size() != 4 || !groups.get(3).equals(List.of("ao.share"))) {
      throw new IllegalArgumentException("four groups, the last holding Share only");
    }
    // The copies make the spec immutable. Null elements or entries make the copies throw
    // NullPointerException.
    tools = List.copyOf(tools);
    groups = groups.stream().map(List::copyOf).toList();
    replaced = Set.copyOf(replaced);
    borrowed = Map.copyOf(borrowed);
    sections = Map.copyOf(sections);
    covered = Set.copyOf(covered);
  }

  /**
   * A row tool: its id, its action command and, when it is a drop-down, the type of the menu it
   * opens.
   */
  public record Tool(String id, String cmd, String menuType) {}

  /** Whole {@code bars} and/or individual {@code ids} a tool borrows. */
  public record Borrow(Set<String> bars, List<String> ids) {

    public Borrow {
      bars = Set.copyOf(bars);
      ids = List.copyOf(ids);
    }

    public static Borrow ofBars(String... bars) {
      return new Borrow(Set.of(bars), List.of());
    }

    public static Borrow of(String bar, String... ids) {
      return new Borrow(Set.of(bar), List.of(ids));
    }

    /// The tool id of a button: its "ao.toolId" client property, else a drop-down's type.
    static String idOf(AbstractButton src) {
      // The client property wins over a drop-down's type; a button with neither has no id.
      if (src.getClientProperty(ReviewToolRow.TOOL_ID) instanceof String id) return id;
      return src instanceof DropDownButton d ? d.getType() : null;
    }
  }

  /** The row of the Review viewer. */
  public static final ReviewRowSpec REVIEW =
      new ReviewRowSpec(
          /* tools */ List.of(
              new Tool("ao.window", ActionW.WINLEVEL.cmd(), ActionW.WINLEVEL.cmd()),
              new Tool("ao.zoom", ActionW.ZOOM.cmd(), "zoom"),
              new Tool("ao.pan", ActionW.PAN.cmd(), null),
              new Tool("ao.measure", ActionW.MEASURE.cmd(), ActionW.DRAW_MEASURE.cmd()),
              new Tool("ao.annotate", ActionW.DRAW.cmd(), ActionW.DRAW_GRAPHICS.cmd())),
          /* groups */ ReviewToolRow.GROUPS,
          /* replaced */ union(
              ReviewToolRow.REPLACED, ReviewToolRow.PLAN_BARS, Set.of("ExternalView3DToolbar")),
          /* borrowed */ Map.of(
              "plugin.volume",
                  Borrow.ofBars("ExternalView3DToolbar"),
              "plugin.template",
                  Borrow.ofBars("TemplatingToolBar"),
              "plugin.stitch", Borrow.ofBars("StitchToolBar")),
          /* share */ new Borrow(ReviewToolRow.SHARE_BARS, List.of()),
          /* sections */ ReviewToolRow.SECTIONS,
          /* strict */ false,
          /* covered */ Set.of());

  /** The row of the MPR viewer. */
  public static final ReviewRowSpec MPR =
      new ReviewRowSpec(
          /* tools */ List.of(
              new Tool("ao.crosshair", ActionW.CROSSHAIR.cmd(), null),
              new Tool("ao.window", ActionW.WINLEVEL.cmd(), ActionW.WINLEVEL.cmd()),
              new Tool("ao.zoom", ActionW.ZOOM.cmd(), "zoom"),
              new Tool("ao.pan", ActionW.PAN.cmd(), null),
              new Tool("ao.measure", ActionW.MEASURE.cmd(), ActionW.DRAW_MEASURE.cmd())),
          /* groups */ List.of(
              List.of("ao.crosshair", "ao.window", "ao.zoom", "ao.pan", "ao.measure"),
              List.of("ao.layout", "ao.sync", "ao.reset", "ao.hideInfo", "ao.hideAll"),
              List.of(),
              List.of("ao.share")),
          /* replaced */ ReviewToolRow.REPLACED,
          /* borrowed */ Map.of(),
          /* share */ new Borrow(ReviewToolRow.SHARE_BARS, List.of()),
          /* sections */ ReviewToolRow.SECTIONS,
          /* strict */ true,
          /* covered */ Set.of());

  /** {@code true} when the row replaces the bar of that name. */
  public boolean drives(String barName) {
    // Matching is by plain name only.
    return replaced.contains(barName);
  }

  /** {@code true} when the row replaces the bar named by the class's simple name. */
  public boolean drives(Class<?> barClass) {
    // Only the simple name is used, so same-named bar classes in different packages all match.
    return drives(barClass.getSimpleName());
  }

  Tool tool(String id) {
    // Returns the first tool with that id, or null when there is none.
    return tools.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
  }

  /// The menu types of the row: those of its tools, "left", and the layout and synchronize
  /// menus when the row has those buttons.
  Set<String> rowMenus() {
    // Tools without a menu type, such as pan, add nothing. MPR, having ao.layout and ao.sync, also
    // gets "layout" and the synchronize command.
    Set<String> menus = new HashSet<>();
    tools.stream().map(Tool::menuType).filter(Objects::nonNull).forEach(menus::add);
    menus.add("left");
    if (has("ao.layout")) menus.add("layout");
    if (has("ao.sync")) menus.add(ActionW.SYNCH.cmd());
    return menus;
  }

  /// The button ids of the row: reset when it has one, delete when a tool opens a draw menu,
  /// and [#covered].
  Set<String> rowIds() {
    Set<String> ids = new HashSet<>();
    if (has("ao.reset")) ids.add("reset");
    // REVIEW has both draw menus and MPR has the measure one, so both rows get "delete".
    boolean marks =
        tools.stream()
            .map(Tool::menuType)
            .anyMatch(
                m ->
                    ActionW.DRAW_MEASURE.cmd().equals(m)
                        || ActionW.DRAW_GRAPHICS.cmd().equals(m));
    if (marks) ids.add("delete");
    ids.addAll(covered);
    return ids;
  }

  boolean has(String id) {
    // Membership is checked across all four groups, including the Share group.
    return groups.stream().anyMatch(g -> g.contains(id));
  }

  @SafeVarargs
  private static Set<String> union(Set<String>... sets) {
    // The union is mutable, but the constructor copies it into an immutable set.
    return Stream.of(sets).flatMap(Collection::stream).collect(Collectors.toSet());
  }
}
