package org.almelin.core.ui.editor.image;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.osgi.service.prefs.Preferences;
import org.almelin.core.Messages;
import org.almelin.core.api.gui.Insertable;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.DropButtonIcon;
import org.almelin.core.api.gui.util.DropDownButton;
import org.almelin.core.api.gui.util.ShortcutManager;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.ui.editor.SeriesViewerEvent;
import org.almelin.core.ui.editor.SeriesViewerListener;
import org.almelin.core.ui.util.AoFonts;
import org.almelin.core.ui.util.DynamicToolbar;
import org.almelin.core.ui.util.Toolbar;
import org.almelin.core.ui.util.ToolbarHost;
import org.almelin.core.ui.util.WtoolBar;

/**
 * A single tool row for the image viewer. It takes over the classic viewer bars and lays their
 * controls out in groups:
 *
 * <ul>
 *   <li><b>TOOLS</b> &mdash; the left mouse tools with their options arrows;</li>
 *   <li><b>VIEW</b> &mdash; Layout, Synchronise, Reset, the two hide switches and the 3D Volume
 *       entry;</li>
 *   <li><b>PLAN</b> &mdash; Templates and Stitch, taken from their plugin bars;</li>
 *   <li><b>END</b> &mdash; the pinned buttons, the Share dropdown and the {@code More} dropdown
 *       collecting every other control.</li>
 * </ul>
 *
 * <p>The row measures the width of each level ({@link #widths}) and steps down only when one
 * would not fit: labels turn into icons group by group (see {@link Level}), and on the
 * narrowest level the pinned buttons move into the {@code More} dropdown from the end.
 *
 * <p>Icons are SVGs rendered with a {@link FlatSVGIcon.ColorFilter} replacing their colour with
 * the theme's {@code Button.foreground}.
 */
public class ReviewToolRow<E extends ImageElement> extends WtoolBar implements DynamicToolbar, ToolbarHost {
  /** Client property holding a source button's stable tool id. */
  public static final String TOOL_ID = "ao.toolId";

  /** Client property holding a source button's menu label. */
  public static final String MENU_LABEL = "ao.menuLabel";

  public static final String ID_RESET = "reset";
  public static final String ID_DELETE = "delete";

  // Ids of the row entries; the part after the dot names their texts and icons (see key).
  public static final String ROW_WINDOW = "ao.window";
  public static final String ROW_ZOOM = "ao.zoom";
  public static final String ROW_PAN = "ao.pan";
  public static final String ROW_MEASURE = "ao.measure";
  static final String ROW_ANNOTATE = "ao.annotate";
  public static final String ROW_LAYOUT = "ao.layout";
  static final String ROW_SYNC = "ao.sync";
  public static final String ROW_RESET = "ao.reset";
  static final String ROW_HIDE_INFO = "ao.hideInfo";
  static final String ROW_HIDE_ALL = "ao.hideAll";
  static final String ROW_VOLUME = "plugin.volume";
  static final String ROW_TEMPLATE = "plugin.template";
  static final String ROW_STITCH = "plugin.stitch";
  public static final String ROW_SHARE = "ao.share";
  static final String ROW_MORE = "ao.more";
  static final String ROW_MOUSE = "ao.mouse";
  static final String ROW_CROSSHAIR = "ao.crosshair";
  public static final String ROW_ROTATE = "ao.rotate";
  public static final String ROW_CUT = "ao.cut";
  public static final String ROW_PRESET = "ao.preset";
  public static final String ROW_SHADE = "ao.shade";
  public static final String ROW_SNAPSHOT = "ao.snapshot";

  /** Prefix of the stable ids of classic bar buttons. */
  static final String CLASSIC = "classic.";

  /** Default groups: tools, view, plan and end. */
  static final List<List<String>> GROUPS =
      List.of(
          List.of(
              ROW_WINDOW,
              ROW_ZOOM,
              ROW_PAN,
              ROW_MEASURE,
              ROW_ANNOTATE),
          List.of(
              ROW_LAYOUT,
              ROW_SYNC,
              ROW_RESET,
              ROW_HIDE_INFO,
              ROW_HIDE_ALL,
              ROW_VOLUME),
          List.of(ROW_TEMPLATE, ROW_STITCH),
          List.of(ROW_SHARE));

  /**
   * Indexes into groups.
   */
  private static final int TOOLS = 0;
  private static final int VIEW = 1;
  private static final int PLAN = 2;
  private static final int END = 3;

  /**
   * Client property marking a menu item that borrowed a toggle's model, so its selection
   * round-trips through the source &mdash; and the one that gives the model back when the
   * popup closes (see {@link #item} and {@link #release}).
   */
  private static final String BORROWED_MODEL = "ao.borrowedModel";

  /** Style class of the switch buttons and the pinned toggle buttons. */
  static final String PINNED_SWITCH = "aoPinnedSwitch";

  /** Client property carrying a button's text label, removed at the narrower levels. */
  static final String ROW_LABEL = "ao.rowLabel";

  /** Icon size of every widget on the row. */
  static final int ICON = 20;

  private static final int MENU_ICON = 16;

  /** Where the bundled row icons live, named by {@link #key}. */
  private static final String ICONS = "ao/icons/tool/";

  static final String LAYOUT = "layout";
  public static final String ZOOM_MENU = "zoom";

  /** Classic bars whose controls this row takes over. */
  public static final Set<String> REPLACED =
      Set.of(
          "ViewerToolBar",
          "MeasureToolBar",
          "ZoomToolBar",
          "RotationToolBar",
          "DcmHeaderToolBar",
          "LutToolBar",
          "Basic3DToolBar",
          "CineToolBar",
          "KeyObjectToolBar",
          "LauncherToolBar",
          "ImportToolBar",
          "ExportToolBar",
          "ScreenshotToolBar");

  static final String TEMPLATE_BAR = "TemplatingToolBar";
  static final String STITCH_BAR = "StitchToolBar";
  static final Set<String> PLAN_BARS = Set.of(TEMPLATE_BAR, STITCH_BAR);
  static final String VOLUME_BAR = "ExternalView3DToolbar";
  private static final String IMPORT_BAR = "ImportToolBar";
  static final Set<String> SHARE_BARS = Set.of("ExportToolBar", "ScreenshotToolBar");

  /** Drop-down menus the review row carries itself. */
  static final Set<String> ROW_MENUS =
      Set.of(
          LAYOUT,
          ZOOM_MENU,
          "left",
          ActionW.SYNCH.cmd(),
          ActionW.WINLEVEL.cmd(),
          ActionW.DRAW_MEASURE.cmd(),
          ActionW.DRAW_GRAPHICS.cmd());

  private static final Set<String> ROW_IDS = Set.of(ID_RESET, ID_DELETE);

  /** The More menu section of each classic bar. */
  static final Map<String, Section> SECTIONS =
      Map.ofEntries(
          Map.entry("ViewerToolBar", Section.IMAGE),
          Map.entry("ZoomToolBar", Section.IMAGE),
          Map.entry("RotationToolBar", Section.IMAGE),
          Map.entry("LutToolBar", Section.IMAGE),
          Map.entry("MeasureToolBar", Section.IMAGE),
          Map.entry("Basic3DToolBar", Section.IMAGE),
          Map.entry("ImportToolBar", Section.STUDY),
          Map.entry("DcmHeaderToolBar", Section.STUDY),
          Map.entry("CineToolBar", Section.STUDY),
          Map.entry("KeyObjectToolBar", Section.STUDY),
          Map.entry("ExportToolBar", Section.SHARE),
          Map.entry("ScreenshotToolBar", Section.SHARE));

  /** Pinned ids whose tooltip explains that they need the 3D volume. */
  static final Set<String> VOLUME_PINS = Set.of("classic.mpr", "classic.mip");

  /** Whether the review row already carries a source button itself. */
  static boolean onRow(AbstractButton src) {
    if (src instanceof DropDownButton d) {
      return ROW_MENUS.contains(d.getType());
    }

    return src.getClientProperty(TOOL_ID) instanceof String id && ROW_IDS.contains(id);
  }

  /** Whether the review row takes over the given bar class. */
  public static boolean drives(Class<?> barClass) {
    return ReviewRowSpec.REVIEW.drives(barClass);
  }

  private final transient ImageViewerEventManager<E> eventManager;
  private final transient Supplier<List<Toolbar>> bars;
  private final transient ReviewRowSpec spec;
  private final List<List<String>> groups;
  private final Map<String, Pinned> borrowedParts = new HashMap<>();
  private final ButtonGroup toolGroup = new ButtonGroup();

  private final List<ToolButton> tools = new ArrayList<>();
  /** Every widget built for an id, in row order &mdash; a tool's button and its arrow. */
  private final Map<String, List<Component>> parts = new HashMap<>();
  private final List<Pinned> pins = new ArrayList<>();

  private final JButton volume;
  private final JButton share;
  private final JButton more;

  private final JToggleButton hideInfo;

  private final JToggleButton hideAll;

  /**
   * Any change to the mouse actions reselects the matching tool.
   */
  private final transient PropertyChangeListener toolListener = e -> syncTool();

  private final transient SeriesViewerListener viewListener =
      e -> SwingUtilities.invokeLater(this::syncHidden);

  private final transient ComponentListener widthListener =
      new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          fit();
        }
      };
  /** Focus arriving from outside the window goes back to the image. */
  private final transient FocusListener keysStayOnImage =
      new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
          var from = e.getOppositeComponent();
          // Focus coming from another window, or from nothing, is sent to the image once this
          // focus change has finished.
          if (from == null || !from.isShowing()) {
            SwingUtilities.invokeLater(ReviewToolRow.this::focusImage);
          }
        }
      };
  private transient Runnable unfollowVolume = () -> {};
  /** Asked before the arrangement is reset. */
  private transient Predicate<Component> confirmReset = ReviewToolRow::askReset;
  private transient Preferences store;

  private ReviewRowLayout layout = ReviewRowLayout.DEFAULT;
  private JViewport viewport;
  private Divider pinDivider;

  private int[] widths;

  private int[] pinWidths;
  private int level = -1;
  private int dropped;

  public ReviewToolRow(ImageViewerEventManager<E> eventManager,
                       Supplier<List<Toolbar>> bars,
                       int position) {
    this(eventManager, bars, position, ReviewRowSpec.REVIEW);
  }

  public ReviewToolRow(ImageViewerEventManager<E> eventManager,
                Supplier<List<Toolbar>> bars,
                int position,
                ReviewRowSpec spec) {
    super(Messages.getString("ReviewToolRow.title"), position);
    this.eventManager = eventManager;
    this.bars = bars;
    this.spec = spec;
    this.groups = spec.groups();
    // Buttons stay reachable by keyboard; a click does not take the focus (see style).
    putClientProperty("FlatLaf.style", "focusableButtons: true");
    setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

    for (var t : spec.tools()) {
      addTool(t.id(), t.cmd(), t.menuType());
    }
    part(ROW_LAYOUT, menuButton(ROW_LAYOUT, () -> popupOf(LAYOUT)));
    part(ROW_SYNC, menuButton(ROW_SYNC, () -> popupOf(ActionW.SYNCH.cmd())));
    JButton reset = button(ROW_RESET);
    reset.addActionListener(e -> eventManager.resetDisplay());
    // The reset action switches the button on and off.
    eventManager.getAction(ActionW.RESET).ifPresent(a -> a.registerActionState(reset));
    part(ROW_RESET, reset);
    hideInfo = switchButton(ROW_HIDE_INFO, this::flipInfo);
    part(ROW_HIDE_INFO, hideInfo);
    hideAll = switchButton(ROW_HIDE_ALL, this::flipAll);
    part(ROW_HIDE_ALL, hideAll);
    // The volume sources are looked up at click time; followVolume keeps the button enabled.
    volume =
        sourceButton(ROW_VOLUME, () -> sourcesOf(Set.of(VOLUME_BAR)));
    explainWhenOff(volume, text(key(ROW_VOLUME)));
    part(ROW_VOLUME, volume);
    part(ROW_TEMPLATE, sourceButton(ROW_TEMPLATE, () -> sourcesOf(Set.of(TEMPLATE_BAR))));
    part(ROW_STITCH, sourceButton(ROW_STITCH, () -> sourcesOf(Set.of(STITCH_BAR))));
    share = sourceButton(ROW_SHARE, () -> sources(spec.share()));
    part(ROW_SHARE, share);
    more = menuButton(ROW_MORE, this::moreMenu);
    part(ROW_MORE, more);

    rebuild();
  }

  /**
   * Reads the saved arrangement from {@code node} and lays the row out from it; later changes
   * are written to the same node.
   */
  public void setLayoutStore(Preferences node) {
    store = node;
    layout = ReviewRowLayout.read(node);
    rebuild();
  }

  /** The current arrangement. */
  ReviewRowLayout rowLayout() {
    return layout;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    attach();
    // Fit again once the viewport has been laid out.
    SwingUtilities.invokeLater(this::fit);
  }

  @Override
  public void removeNotify() {
    detach();
    super.removeNotify();
  }

  void attach() {
    // Detaching first means a second attach never registers the listeners twice.
    detach();
    eventManager.getMouseActions().addPropertyChangeListener(toolListener);
    eventManager.addSeriesViewerListener(viewListener);
    // Outside a scroll pane there is no viewport, and fit then leaves the row at whatever level it
    // has.
    viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
    if (viewport != null) {
      viewport.addComponentListener(widthListener);
    }

    syncTool();
    syncHidden();
  }

  void detach() {
    eventManager.getMouseActions().removePropertyChangeListener(toolListener);
    eventManager.removeSeriesViewerListener(viewListener);
    if (viewport != null) {
      viewport.removeComponentListener(widthListener);
      viewport = null;
    }
  }

  /** Invalidates the row measurements after a look-and-feel change. */
  @Override
  public void updateUI() {
    super.updateUI();
    widths = null;
  }

  @Override
  public void updateToolbar() {
    rebuild();
  }

  @Override
  public boolean replaces(Toolbar bar) {
    return spec.drives(barName(bar));
  }

  private void rebuild() {
    // Listeners on source buttons are removed and borrowed toggle models handed back before the
    // old widgets are thrown away. Otherwise the discarded buttons would keep following and
    // driving their sources.
    pins.forEach(p -> p.release().run());
    pins.clear();
    borrowedParts.values().forEach(p -> p.release().run());
    borrowedParts.clear();
    // The old enabled listener on the volume source goes before a new one is added, so repeated
    // rebuilds never stack listeners.
    unfollowVolume.run();
    unfollowVolume = followVolume();
    makeBorrowed();
    showArrows();
    applyLevel(0); // every label back on before the row is measured again
    removeAll();

    var arranged = layout.arrange(groups);
    for (int g = 0; g < END; g++) { // the three viewer groups; the end group comes after the pins
      addGroup(arranged.get(g).stream().filter(this::shown).toList());
    }
    // Pinned widgets: after the groups while they fit, first to leave when they don't, and
    // behind their own divider.
    List<Component> pinned = new ArrayList<>();
    for (String id : layout.pinned()) {
      pinnedButton(id).ifPresent(p -> {
        pins.add(p);
        pinned.add(p.button());
      });
    }
    int beforePins = getComponentCount();
    addGroup(pinned, List.of());
    // addGroup puts a Divider in front of the pins only when something came before them. So the
    // component at beforePins is that divider, or the first pin when the row was empty, or nothing
    // when no pins were added. Only a Divider is kept.
    pinDivider = beforePins < getComponentCount() && getComponent(beforePins) instanceof Divider d ? d : null;
    dropped = 0;

    // The end: Share next to the permanent More dropdown.
    if (getComponentCount() > 0) {
      add(new Divider());
    }
    if (shown(ROW_SHARE)) {
      add(share);
    }
    add(more);

    // Clearing widths forces a fresh measurement of the new contents. Level −1 makes fit apply a
    // level even if it equals the old one.
    widths = null;
    level = -1;
    fit();
    revalidate();
    repaint();
  }

  private void addGroup(List<String> ids) {
    addGroup(List.of(), ids);
  }

  /** Adds a group behind a divider: the given components, then the widgets of the ids. */
  private void addGroup(List<Component> components, List<String> ids) {
    List<Component> list = new ArrayList<>(components);
    ids.forEach(id -> list.addAll(partsOf(id)));
    if (list.isEmpty()) {
      return;
    }
    if (getComponentCount() > 0) {
      add(new Divider());
    }
    list.forEach(this::add);
  }

  private boolean shown(String id) {
    var borrow = spec.borrowed().get(id);
    // A borrowed entry shows only while at least one source button answers it.
    if (borrow != null) { // borrowed entries hide while no source answers
      return !sources(borrow).isEmpty();
    }
    return switch (id) {
      // Share hides once removed. In strict mode it also hides while no share source exists.
      case ROW_SHARE -> !layout.removed().contains(ROW_SHARE)
          && (!spec.strict() || !sources(spec.share()).isEmpty());
      case ROW_LAYOUT -> !spec.strict() || dropDown(LAYOUT).isPresent();
      case ROW_SYNC -> !spec.strict() || dropDown(ActionW.SYNCH.cmd()).isPresent();
      default -> true;
    };
  }

  private List<Component> partsOf(String id) {
    List<Component> own = parts.get(id);
    if (own != null) {
      return own;
    }
    Pinned borrowed = borrowedParts.get(id);
    return borrowed == null ? List.of() : List.of(borrowed.button());
  }

  /** Borrowed entries mirror their one source button, or open a menu of several. */
  private void makeBorrowed() {
    spec.borrowed().forEach((id, borrow) -> {
      if (parts.containsKey(id)) {
        return; // the row builds its own widget for this id
      }
      List<AbstractButton> list = sources(borrow);
      // Exactly one source is mirrored as a button. Several sources become a menu that re-reads
      // its sources on each click. With none, no widget is made, and shown hides the entry.
      if (list.size() == 1) {
        borrowedParts.put(id, mirror(id, list.getFirst(), text(key(id)), icon(key(id), ICON)));
      } else if (!list.isEmpty()) {
        String label = text(key(id));
        var b = new MenuButton(label, icon(key(id), ICON));
        b.addActionListener(e -> {
          var menu = new JPopupMenu();
          sources(borrow).forEach(src -> menu.add(item(src, b)));
          show(menu, b);
        });
        borrowedParts.put(id, borrowed(id, b, label, () -> {}));
      }
    });
  }

  /** In strict mode a tool's options arrow shows only while its drop-down exists. */
  private void showArrows() {
    if (!spec.strict()) {
      return; // otherwise every arrow stays
    }
    for (ToolButton t : tools) {
      var list = parts.get(t.id);
      // A list longer than one means the tool has an options arrow at index 1.
      if (t.menuType != null && list.size() > 1) {
        list.get(1).setVisible(dropDown(t.menuType).isPresent());
      }
    }
  }

  /** Whether an entry has a place on screen: pinned, or shown in its group. */
  private Predicate<String> onScreen() {
    return id -> pins.stream().anyMatch(p -> p.id().equals(id)) || shown(id);
  }

  /** Applies a new arrangement: persists it first, then rebuilds. */
  private void change(ReviewRowLayout next) {
    // An unchanged arrangement is neither written nor rebuilt.
    if (next.equals(layout)) {
      return;
    }
    layout = next;
    // The default arrangement is stored as no entry at all rather than written out.
    if (next.isDefault()) {
      ReviewRowLayout.clear(store);
    } else {
      next.write(store);
    }
    rebuild();
  }

  /** Drops every customisation. */
  void resetLayout() {
    layout = ReviewRowLayout.DEFAULT;
    ReviewRowLayout.clear(store);
    rebuild();
  }

  /** Asks before discarding the arrangement. */
  void confirmAndReset() {
    if (confirmReset.test(this)) {
      resetLayout();
    }
  }

  /** Replaces the confirmation asked before a reset. */
  void setConfirmReset(Predicate<Component> confirm) {
    confirmReset = confirm;
  }

  private static boolean askReset(Component parent) {
    return JOptionPane.showConfirmDialog(
        parent,
        Messages.getString("ReviewToolRow.resetAsk"),
        text("resetRow"),
        JOptionPane.YES_NO_OPTION)
        == JOptionPane.YES_OPTION;
  }

  void pin(String id) {
    change(layout.pin(id, groups));
  }

  void remove(String id) {
    change(layout.remove(id, groups));
  }

  void move(String id, int step) {
    // After the widgets are recreated, keyboard focus follows the moved entry to its new place.
    boolean keyboard = isAncestorOf(KeyboardFocusManager
        .getCurrentKeyboardFocusManager().getFocusOwner());
    change(layout.move(id, step, groups, onScreen()));
    if (keyboard) {
      // Focus goes only to the moved entry's first widget, and only when focus was inside the row
      // before the move.
      rowButton(id).ifPresent(Component::requestFocusInWindow);
    }
  }

  /** The row button of an id, whether in a group or pinned. */
  private Optional<Component> rowButton(String id) {
    List<Component> list = partsOf(id);
    if (!list.isEmpty()) {
      return Optional.of(list.getFirst());
    }
    return pins.stream().filter(p -> p.id().equals(id)).findFirst().map(Pinned::button);
  }

  private void focusImage() {
    ViewCanvas<E> view = eventManager.getSelectedViewPane();
    if (view != null) {
      view.getJComponent().requestFocusInWindow();
    }
  }

  /** Whether the entry can move by {@code step} among the entries on screen. */
  private boolean canMove(String id, int step) {
    return layout.canMove(id, step, groups, onScreen());
  }

  /** Selects the tool of the current left mouse action, or none. */
  void syncTool() {
    // Calls from other threads are replayed on the event thread before touching the buttons.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::syncTool);
      return;
    }
    String left = eventManager.getMouseActions().getAction("left");
    var active = tools.stream().filter(t -> t.cmd.equals(left)).findFirst();
    if (active.isPresent()) {
      active.get().setSelected(true);
    } else {
      // A left action that matches no tool leaves every tool unselected.
      toolGroup.clearSelection();
    }
  }

  /** Lets the row take the room the others left it; never more than it can use. */
  void fit() {
    var parent = getParent();
    // Before the first layout the viewport is 0 wide; fitting then would choose the narrowest
    // level for no reason.
    if (viewport == null || parent == null || viewport.getWidth() <= 0) {
      return;
    }
    // The viewport width minus what the row's siblings need.
    int others = 0;
    // Only visible siblings count. For example, a viewport 1200 wide with siblings needing 300
    // leaves the row 900.
    for (Component c : parent.getComponents()) {
      if (c != this && c.isVisible()) {
        others += c.getPreferredSize().width;
      }
    }
    fitTo(viewport.getWidth() - others);
  }

  /**
   * Picks the richest level that fits the room offered and, on the narrowest level, how many
   * pins must leave.
   */
  void fitTo(int room) {
    int chosen = levelFor(room);
    int drop = chosen == Level.LAST ? pinsToDrop(room) : 0;
    // Nothing is applied when the level and drop count are unchanged. This keeps each resize from
    // triggering a revalidate that could resize again.
    if (chosen != level || drop != dropped) {
      level = chosen;
      applyLevel(chosen);
      drop(drop);
      revalidate();
      repaint();
    }
  }

  int levelFor(int room) {
    measure();
    for (int l = 0; l < Level.LAST; l++) {
      // The first level from the richest that fits wins. For example, with widths {1400, 1300,
      // 1200, ...} and room 1250, level 2 is chosen.
      if (widths[l] <= room) {
        return l;
      }
    }
    // Nothing richer fits: the narrowest level, with pins dropped by pinsToDrop.
    return Level.LAST;
  }

  /** How many trailing pins must leave for the narrowest level to fit. */
  int pinsToDrop(int room) {
    measure();
    int width = widths[Level.LAST];
    int n = pins.size();
    int k = 0;
    // Pins leave from the end until the narrowest width fits. For example, widths[LAST] 800, pin
    // widths {90, 80, 70} and room 700: dropping 70 gives 730, still too wide; dropping 80 gives
    // 650, so k = 2. If every pin leaves, the width of the pin divider is subtracted too.
    while (width > room && k < n) {
      width -= pinWidths[n - 1 - k];
      if (++k == n && pinDivider != null) {
        width -= pinDivider.getPreferredSize().width; // the divider goes with its group
      }
    }
    return k;
  }

  /** Measures each level once per build. */
  private void measure() {
    if (widths != null) {
      return;
    }
    // All pins must be visible while measuring; otherwise dropped pins would be missing from every
    // level width and from pinWidths.
    drop(0); // the pins' widths are measured with them shown
    widths = new int[Level.LAST + 1];
    for (int l = 0; l <= Level.LAST; l++) {
      applyLevel(l);
      // Without invalidating, getPreferredSize could return the size cached for the previous
      // level.
      invalidate(); // so each level is measured afresh
      widths[l] = getPreferredSize().width;
    }

    pinWidths = pins.stream().mapToInt(p -> p.button().getPreferredSize().width).toArray();
    // Measuring leaves the last level applied, so the level that was showing is put back. Level −1
    // then makes the next fitTo apply it for real, even if the chosen level is unchanged.
    applyLevel(Math.max(level, 0)); // restore what was showing
    // Any value other than a real level makes the comparison in fitTo fail on the next pass.
    level = -1; // force applyLevel on the next pass
  }

  private void drop(int k) {
    dropped = k;
    for (int i = 0; i < pins.size(); i++) {
      // The first size − k pins stay. For example, with 4 pins and k = 1, pins 0 to 2 show.
      pins.get(i).button().setVisible(i < pins.size() - k);
    }
    if (pinDivider != null) {
      // The divider hides only when every pin has left.
      pinDivider.setVisible(k < pins.size());
    }
  }

  /** The trailing pins currently hidden for lack of room. */
  List<Pinned> droppedPins() {
    // These are the last `dropped` pins, the same ones drop hid.
    return List.copyOf(pins.subList(pins.size() - dropped, pins.size()));
  }

  /** What shows at each width level (0 = richest). */
  void applyLevel(int l) {
    // Labels leave from the end: the pins first, then the view and plan groups, then the tools.
    pins.forEach(p -> label(p.button(), l < Level.PINNED_ICONS));
    groups.get(VIEW).forEach(id -> main(id).ifPresent(b -> label(b, l < Level.VIEW_ICONS)));
    // From level 3 Share is hidden, and More then lists its sources.
    share.setVisible(l < Level.SHARE_IN_MORE);
    groups.get(PLAN).forEach(id -> main(id).ifPresent(b -> label(b, l < Level.PLAN_ICONS)));
    String first = groups.get(TOOLS).getLast(); // the last tool turns into an icon first
    for (String id : groups.get(TOOLS)) {
      boolean early = id.equals(first);
      // At levels 0 to 4 every tool is labelled. At level 5 only the last tool of the group loses
      // its label. From level 6 every tool shows its icon only.
      main(id).ifPresent(b -> label(b, l < Level.ALL_TOOL_ICONS && (!early || l < Level.ANNOTATE_ICON)));
    }
  }

  int level() {
    return level;
  }

  /** The first widget of an id, which carries its label. */
  private Optional<AbstractButton> main(String id) {
    List<Component> list = partsOf(id);
    // Every id's first widget built here is a button, so the cast holds for ids from parts and
    // borrowedParts.
    return list.isEmpty() ? Optional.empty() : Optional.of((AbstractButton) list.getFirst());
  }

  private static void label(AbstractButton b, boolean show) {
    Object text = b.getClientProperty(ROW_LABEL);
    // The text is cleared only when the label should go and the button has an icon, so an
    // icon-less button keeps its words at every level. A button without a String ROW_LABEL always
    // ends up with null text.
    b.setText(!show && b.getIcon() != null || !(text instanceof String s) ? null : s);
  }

  // --- widgets -------------------------------------------------------------------------

  private void part(String id, Component... components) {
    for (Component c : components) {
      // The arrow gets the same context menu and focus handling as the tool button.
      if (c instanceof JComponent jc) { // options reach the arrow half too
        jc.setComponentPopupMenu(contextMenu(id));
        jc.addFocusListener(keysStayOnImage);
      }
    }
    // Registering an id again replaces its widget list.
    parts.put(id, List.of(components));
  }

  private void addTool(String id, String cmd, String menuType) {
    var b = new ToolButton(id, cmd, menuType);
    b.addActionListener(e -> useTool(b));
    toolGroup.add(b);
    tools.add(b);
    if (menuType == null) {
      part(id, b);
      return;
    }
    var arrow = new JButton(icon("chevron", MenuButton.CHEVRON));
    style(arrow);
    arrow.setMargin(new Insets(4, 0, 4, 2));
    String name = Messages.getString("ReviewToolRow.options").formatted(text(key(id)));
    arrow.setToolTipText(name);
    arrow.getAccessibleContext().setAccessibleName(name);
    arrow.addActionListener(e -> popupOf(menuType).ifPresent(p -> show(p, b)));
    // The arrow is part of the tool's entry and leaves and returns with it.
    part(id, b, arrow);
  }

  /** Makes the tool the left mouse action. */
  private void useTool(ToolButton b) {
    eventManager.changeLeftMouseAction(b.cmd);
    syncTool();
  }

  /** A button that opens the menu supplied at press time, if there is one. */
  private JButton menuButton(String id, Supplier<Optional<JPopupMenu>> menu) {
    JButton b = button(id);
    b.addActionListener(e -> menu.get().ifPresent(p -> show(p, b)));
    return b;
  }

  private JButton sourceButton(String id, Supplier<List<AbstractButton>> sources) {
    JButton b = button(id);
    b.addActionListener(e -> {
      List<AbstractButton> list = sources.get();
      // A lone plain button runs at once. A drop-down, or several sources, opens a menu instead.
      // With no sources the click does nothing.
      if (list.size() == 1 && !(list.getFirst() instanceof DropDownButton)) {
        run(list.getFirst(), b);
      } else if (!list.isEmpty()) {
        var menu = new JPopupMenu();
        list.forEach(src -> menu.add(item(src, b)));
        show(menu, b);
      }
    });
    return b;
  }

  private JButton button(String id) {
    String key = key(id);
    JButton b = new JButton(text(key), icon(key, ICON));
    // The label is kept aside so label() can put it back after a narrower level cleared it.
    b.putClientProperty(ROW_LABEL, text(key));
    b.setToolTipText(text(key));
    b.getAccessibleContext().setAccessibleName(text(key));
    style(b);
    return b;
  }

  /** Label to the right of the icon; the button is focusable but a click does not focus it. */
  private static void style(AbstractButton b) {
    b.setHorizontalTextPosition(SwingConstants.RIGHT);
    b.setVerticalTextPosition(SwingConstants.CENTER);
    b.setIconTextGap(6);
    b.setMargin(new Insets(4, 8, 4, 8));
    b.setFocusable(true);
    // Keyboard users can still tab to the button, but a mouse click leaves focus on the image.
    b.setRequestFocusEnabled(false);
  }

  private JToggleButton switchButton(String id, Runnable flip) {
    String key = key(id);
    JToggleButton b = new JToggleButton(text(key), icon(key, ICON));
    b.putClientProperty(ROW_LABEL, text(key));
    b.setToolTipText(text(key + "Tip"));
    b.getAccessibleContext().setAccessibleName(text(key));
    b.putClientProperty("JButton.buttonType", "toolBarButton");
    b.putClientProperty("FlatLaf.styleClass", PINNED_SWITCH);
    style(b);
    b.addActionListener(e -> {
      flip.run();
      syncHidden();
    });
    return b;
  }

  /** Flips the info layer on every view of the selected viewer, following the selected view. */
  void flipInfo() {
    ViewCanvas<E> view = eventManager.getSelectedViewPane();
    if (view != null) {
      // The new state comes from the selected view and is applied to every view, so views that
      // differed are brought into line.
      boolean show = !infoShown(view);
      viewsOfSelectedViewer().forEach(v -> setInfoShown(v, show));
      announce(view);
    }
  }

  /** Shows or hides the info layer and the drawings together on every view of the viewer. */
  void flipAll() {
    ViewCanvas<E> view = eventManager.getSelectedViewPane();
    if (view != null) {
      // Everything shows again only when both layers are hidden on the selected view. Otherwise
      // both are hidden.
      boolean show = allHidden(view);
      for (ViewCanvas<E> v : viewsOfSelectedViewer()) {
        setInfoShown(v, show);
        v.setDrawingsVisibility(show);
      }
      announce(view);
    }
  }

  void syncHidden() {
    ViewCanvas<E> view = eventManager.getSelectedViewPane();
    hideInfo.setEnabled(view != null);
    hideAll.setEnabled(view != null);
    hideInfo.setSelected(view != null && !infoShown(view));
    hideAll.setSelected(view != null && allHidden(view));
  }

  private List<ViewCanvas<E>> viewsOfSelectedViewer() {
    ImageViewerPlugin<E> viewer = eventManager.getSelectedView2dContainer();
    return viewer == null ? List.of() : viewer.getImagePanels();
  }

  /** Tells the series viewer listeners that the view changed, so they follow the toggle. */
  private void announce(ViewCanvas<E> view) {
    eventManager.fireSeriesViewerListeners(new SeriesViewerEvent(
        eventManager.getSelectedView2dContainer(),
        view.getSeries(),
        view.getImage(),
        SeriesViewerEvent.EVENT.SELECT_VIEW));
  }

  public static boolean infoShown(ViewCanvas<?> view) {
    var layer = view.getInfoLayer();
    // A view with no info layer, or with no explicit false, counts as shown.
    return layer == null || !Boolean.FALSE.equals(layer.getVisible());
  }

  public static boolean drawingsShown(ViewCanvas<?> view) {
    return !Boolean.FALSE.equals(view.getActionValue(ActionW.DRAWINGS.cmd()));
  }

  public static boolean allHidden(ViewCanvas<?> view) {
    return !infoShown(view) && !drawingsShown(view);
  }

  static void setInfoShown(ViewCanvas<?> view, boolean show) {
    var layer = view.getInfoLayer();
    // Nothing is set or repainted when the layer already has the requested state.
    if (layer != null && infoShown(view) != show) {
      layer.setVisible(show);
      view.getJComponent().repaint();
    }
  }

  /** {@code ao.layout} &rarr; {@code layout}. */
  static String key(String id) {
    // "ao.layout" gives "layout" and "plugin.volume" gives "volume". An id without a dot is
    // returned whole, since indexOf gives −1.
    return id.substring(id.indexOf('.') + 1);
  }

  static String text(String key) {
    return Messages.getString("ReviewToolRow." + key);
  }

  static String tip(String name, String cmd) {
    var entry = ShortcutManager.getInstance().getEntry(cmd);
    String key = entry == null ? "" : entry.getShortcutText();
    // A name "Zoom" with shortcut text "Z" gives "Zoom (Z)". Without a shortcut only the name
    // shows.
    return key.isEmpty() ? name : name + " (" + key + ")";
  }

  /**
   * A bundled row icon, painted in the theme's {@code Button.foreground} by a
   * {@link FlatSVGIcon.ColorFilter}, so it follows a theme switch.
   */
  static Icon icon(String key, int size) {
    var svg = new FlatSVGIcon(ICONS + key + ".svg", size, size, ReviewToolRow.class.getClassLoader());
    // The filter reads the foreground each time it paints, so a theme switch recolours icons
    // already shown.
    svg.setColorFilter(new FlatSVGIcon.ColorFilter(c -> rowForeground()));
    return svg;
  }

  /** The row's one source of colour &mdash; never cached, because the theme can change. */
  private static Color rowForeground() {
    var fg = UIManager.getColor("Button.foreground");
    // Grey stands in when the look and feel defines no button foreground.
    return fg == null ? Color.LIGHT_GRAY : fg;
  }

  /**
   * A copy of an SVG icon re-tinted to {@code Button.foreground}, keeping only its alpha; any
   * other icon, or {@code null}, is returned as it is.
   */
  static Icon tinted(Icon icon) {
    if (icon instanceof FlatSVGIcon original) {
      // The copy carries the new filter, so the source's icon keeps its own colours.
      var svg = new FlatSVGIcon(original);
      svg.setColorFilter(new FlatSVGIcon.ColorFilter(c -> {
        var fg = rowForeground();
        // Each colour keeps its alpha, so transparent parts of the source icon stay transparent.
        return new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), c.getAlpha());
      }));
      return svg;
    }
    return icon;
  }

  /**
   * The row's own copy of an icon, derived to {@code size} &mdash; so resizing it never alters
   * the bar the button was borrowed from; {@code null} when the icon is no SVG.
   */
  static Icon sized(Icon icon, int size) {
    // Only an SVG underneath can be derived. A new icon is made, so the source's icon keeps its
    // own size.
    return DropButtonIcon.baseOf(icon) instanceof FlatSVGIcon svg ? svg.derive(size, size) : null;
  }

  private static void show(JPopupMenu menu, Component anchor) {
    // Borrowed toggle models are given back to their source when the popup closes.
    releaseOnClose(menu);
    // The popup opens just below the anchor, aligned to its left edge.
    menu.show(anchor, 0, anchor.getHeight());
  }

  /** The Remove/Move entries of a button's context menu; the trailing More offers Reset only. */
  private JPopupMenu contextMenu(String id) {
    var menu = new JPopupMenu();
    List<Runnable> refresh = new ArrayList<>();
    // The More button cannot be removed or moved, so its menu only resets the row.
    if (!ROW_MORE.equals(id)) {
      menu.add(entry("remove", () -> remove(id), () -> true, refresh));
      menu.add(entry("moveLeft", () -> move(id, -1), () -> canMove(id, -1), refresh));
      menu.add(entry("moveRight", () -> move(id, 1), () -> canMove(id, 1), refresh));
      menu.addSeparator();
    }
    menu.add(entry("resetRow", this::confirmAndReset, () -> !layout.isDefault(), refresh));
    // The enabled states are re-read every time the context menu opens.
    menu.addPopupMenuListener(new OnOpen(() -> refresh.forEach(Runnable::run)));
    return menu;
  }

  /**
   * Applies the gesture after the menu has closed, since it may rebuild the row that holds the
   * menu's invoker.
   */
  private static JMenuItem entry(
      String key, Runnable action, BooleanSupplier enabled, List<Runnable> refresh) {
    var item = new JMenuItem(text(key));
    item.addActionListener(e -> SwingUtilities.invokeLater(action));
    // The enabled state is read again each time the menu opens.
    refresh.add(() -> item.setEnabled(enabled.getAsBoolean()));
    return item;
  }

  // --- drop-downs ----------------------------------------------------------------------

  private Optional<JPopupMenu> popupOf(String dropDownType) {
    var popup = dropDowns()
        .filter(d -> dropDownType.equals(d.getType()))
        .findFirst()
        .map(DropDownButton::createPopupMenu);
    boolean marks = ActionW.DRAW_MEASURE.cmd().equals(dropDownType)
        || ActionW.DRAW_GRAPHICS.cmd().equals(dropDownType);
    // Delete is appended to the measure and drawing option menus only, and only when a source
    // button with that tool id exists.
    if (marks) { // the delete action follows the drawing options
      popup.ifPresent(p -> source(ID_DELETE).ifPresent(delete -> {
        p.addSeparator();
        // The delete item is anchored at More, whatever button opened the popup.
        p.add(item(delete, more));
      }));
    }
    return popup;
  }

  private Stream<DropDownButton> dropDowns() {
    // Only the direct children of each bar are searched, so a drop-down nested deeper is not
    // found.
    return bars.get().stream()
        .flatMap(b -> Stream.of(b.getComponent().getComponents()))
        .filter(DropDownButton.class::isInstance)
        .map(DropDownButton.class::cast);
  }

  private Optional<DropDownButton> dropDown(String type) {
    return dropDowns().filter(d -> type.equals(d.getType())).findFirst();
  }

  /**
   * The buttons a {@link ReviewRowSpec.Borrow} collects: every button of its bars, or just the
   * named ones, in the spec's order, when the spec lists ids.
   */
  List<AbstractButton> sources(ReviewRowSpec.Borrow borrow) {
    var all = sourcesOf(borrow.bars());
    if (borrow.ids().isEmpty()) {
      return all;
    }
    var list = new ArrayList<AbstractButton>();
    // The result follows the spec's id order. An id with no matching button is skipped.
    for (String id : borrow.ids()) {
      all.stream()
          .filter(b -> id.equals(ReviewRowSpec.Borrow.idOf(b)))
          .findFirst()
          .ifPresent(list::add);
    }
    return list;
  }

  /** A source button by its tool id. */
  private Optional<AbstractButton> source(String id) {
    return bars.get().stream()
        .flatMap(b -> buttonsOf(b.getComponent()).stream())
        .filter(b -> id.equals(b.getClientProperty(TOOL_ID)))
        .findFirst();
  }

  private List<AbstractButton> sourcesOf(Set<String> barNames) {
    return bars.get().stream()
        .filter(b -> barNames.contains(barName(b)))
        .flatMap(b -> buttonsOf(b.getComponent()).stream())
        .toList();
  }

  // --- source picking ------------------------------------------------------------------

  /** The viewer's tool bar, which builds the other mouse action menus. */
  private Optional<ViewerToolBar<?>> viewerBar() {
    return bars.get().stream()
        .filter(ViewerToolBar.class::isInstance)
        .<ViewerToolBar<?>>map(b -> (ViewerToolBar<?>) b)
        .findFirst();
  }

  /** A source button's stable id: its tool id, drop-down type or action command, prefixed. */
  static Optional<String> idOf(AbstractButton src) {
    if (src.getClientProperty(TOOL_ID) instanceof String id) {
      return Optional.of(CLASSIC + id);
    }
    if (src instanceof DropDownButton d) {
      return Optional.of(CLASSIC + d.getType());
    }
    String cmd = src.getModel().getActionCommand();
    // A button without a tool id, drop-down type or non-blank command has no stable id, so it
    // cannot be pinned.
    return cmd == null || cmd.isBlank()
        ? Optional.empty()
        : Optional.of(CLASSIC + cmd);
  }

  /** Whether a source button is currently pinned (by its stable {@link #idOf id}). */
  private boolean isPinned(AbstractButton src) {
    // A source without a stable id is never pinned.
    return idOf(src).filter(layout.pinned()::contains).isPresent();
  }

  // --- pinning -------------------------------------------------------------------------

  private Pin pinFor(String id, String tipKey) {
    // Pinning waits until the menu has closed, since it rebuilds the row.
    return new Pin(text(tipKey), () -> SwingUtilities.invokeLater(() -> pin(id)));
  }

  /** The trailing More menu: everything the row does not show, by section. */
  Optional<JPopupMenu> moreMenu() {
    // An EnumMap iterates in declaration order, which gives the menu its section order.
    var sections = new EnumMap<Section, List<JMenuItem>>(Section.class);
    for (Pinned p : droppedPins()) {
      droppedEntry(p.id()).ifPresent(e -> section(sections, Section.NO_ROOM).add(e));
    }
    // Entries taken off the row can be put back; Share is offered even while it has no source.
    for (List<String> group : groups) {
      for (String id : group) {
        // Share is offered back even without a source. Any other removed entry only while it could
        // show.
        if (layout.removed().contains(id) && (ROW_SHARE.equals(id) || shown(id))) {
          restoreEntry(id).ifPresent(e -> section(sections, Section.REMOVED).add(e));
        }
      }
    }

    // The plan and volume bars have their own entries on the row.
    var skip = new HashSet<>(PLAN_BARS);
    skip.add(VOLUME_BAR);
    // Source buttons the row already offers are not repeated.
    var onRow = new HashSet<AbstractButton>();
    // Share's sources are left out of More while its button is on the row, or while it has no
    // place there (removed, or no source in strict mode). When only the narrow level hides it, its
    // sources stay in More so they remain reachable.
    if (share.isVisible() || !shown(ROW_SHARE)) {
      onRow.addAll(sources(spec.share()));
    }
    spec.borrowed().forEach((id, borrow) -> {
      if (!layout.removed().contains(id)) { // a removed borrow is offered from its own bar
        onRow.addAll(sources(borrow));
      }
    });
    sorted().forEach(bar -> {
      String name = barName(bar);
      // Only bars this spec drives appear, minus the plan and volume bars, which have row entries
      // of their own.
      if (!spec.drives(name) || skip.contains(name)) {
        return;
      }
      // A bar without a section falls under OTHER.
      var items = section(sections, spec.sections().getOrDefault(name, Section.OTHER));
      // The mouse actions appear in More only while they are not pinned.
      if (bar instanceof ViewerToolBar<?> viewer
          && !layout.pinned().contains(ROW_MOUSE)) {
        List<JMenu> others = viewer.createOtherMouseMenus();
        if (!others.isEmpty()) {
          var mouse = new PinMenu(text(key(ROW_MOUSE)), pinFor(ROW_MOUSE, "pin"));
          mouse.setIcon(icon(key(ROW_MOUSE), MENU_ICON));
          others.forEach(mouse::add);
          items.add(mouse);
        }
      }
      for (AbstractButton src : buttonsOf(bar.getComponent())) {
        // Import bar widgets without a stable id are left out.
        if (IMPORT_BAR.equals(name) && idOf(src).isEmpty()) {
          continue;
        }
        // Something already on display needs no second entry.
        if (onThisRow(src) || onRow.contains(src) || isPinned(src)) {
          continue;
        }
        items.add(item(src, more, idOf(src).<Pin>map(id -> pinFor(id, "pin")).orElse(null)));
      }
    });
    // Empty sections get no heading. With none left, no menu is returned and the More button does
    // nothing.
    sections.values().removeIf(List::isEmpty);
    if (sections.isEmpty()) {
      return Optional.empty();
    }
    var menu = new JPopupMenu();
    menu.add(heading(Messages.getString("ReviewToolRow.pinCaption"), false));
    sections.forEach(
        (section, items) -> {
          menu.addSeparator();
          menu.add(heading(text(section.key), true));
          items.forEach(menu::add);
        });
    return Optional.of(menu);
  }

  private static List<JMenuItem> section(
      EnumMap<Section, List<JMenuItem>> sections, Section s) {
    // A section's list is created the first time an item is added to it.
    return sections.computeIfAbsent(s, section -> new ArrayList<>());
  }

  /** A small grey menu caption, semibold for section headings. */
  static JLabel heading(String text, boolean bold) {
    var label = new JLabel(text);
    label.setFont(bold
        ? AoFonts.semibold(11f)
        : AoFonts.regular(11f));
    var grey = UIManager.getColor("Component.infoForeground");
    if (grey != null) {
      label.setForeground(grey);
    }
    label.setBorder(BorderFactory.createEmptyBorder(
        bold ? 4 : 2, 10, 2, 10));
    label.setAlignmentX(0);
    return label;
  }

  /** A pin dropped for lack of room, as a menu entry. */
  private Optional<JMenuItem> droppedEntry(String id) {
    if (ROW_MOUSE.equals(id)) {
      return viewerBar().map(v -> {
        var mouse = new JMenu(text(key(ROW_MOUSE)));
        mouse.setIcon(icon(key(ROW_MOUSE), MENU_ICON));
        // The submenu is filled when opened, so it shows the mouse menus current at that moment.
        fillOnSelect(mouse, () -> List.<Component>copyOf(v.createOtherMouseMenus()));
        return mouse;
      });
    }
    return classicOf(id).map(src -> item(src, more));
  }

  /** The More entry of a removed row entry; its pin puts the entry back on the row. */
  private Optional<JMenuItem> restoreEntry(String id) {
    String key = key(id);
    String label = text(key);
    Icon icon = icon(key, MENU_ICON);
    Pin pin = pinFor(id, "restore");
    var tool = tools.stream().filter(t -> t.id.equals(id)).findFirst();
    // A tool without options is a plain item. A tool with options becomes a submenu whose first
    // entry is the tool and whose rest are its current options.
    if (tool.isPresent()) { // a tool with options becomes a submenu: the tool, then its options
      ToolButton t = tool.get();
      if (t.menuType == null) {
        return Optional.of(action(new PinItem(label, icon, pin), () -> useTool(t)));
      }
      return Optional.of(submenu(label, icon, pin, () -> {
        List<Component> list = new ArrayList<>();
        list.add(action(new JMenuItem(label, icon), () -> useTool(t)));
        list.add(new JPopupMenu.Separator());
        popupOf(t.menuType).ifPresent(p -> list.addAll(List.of(p.getComponents())));
        return list;
      }));
    }
    var borrow = spec.borrowed().get(id);
    // Only a borrow the row builds no widget for is restored through its sources. Ids with row
    // widgets fall through to the switch.
    if (borrow != null && !parts.containsKey(id)) {
      return Optional.of(sourcesEntry(label, icon, pin, borrow));
    }
    return switch (id) {
      case ROW_LAYOUT -> Optional.of(submenu(label, icon, pin, () -> componentsOf(LAYOUT)));
      case ROW_SYNC -> Optional.of(submenu(label, icon, pin, () -> componentsOf(ActionW.SYNCH.cmd())));
      case ROW_RESET -> Optional.of(action(new PinItem(label, icon, pin), eventManager::resetDisplay));
      case ROW_HIDE_INFO -> Optional.of(action(new PinItem(label, icon, pin), this::flipInfo));
      case ROW_HIDE_ALL -> Optional.of(action(new PinItem(label, icon, pin), this::flipAll));
      case ROW_VOLUME -> Optional.of(sourcesEntry(label, icon, pin, ReviewRowSpec.Borrow.ofBars(VOLUME_BAR)));
      case ROW_TEMPLATE -> Optional.of(sourcesEntry(label, icon, pin, ReviewRowSpec.Borrow.ofBars(TEMPLATE_BAR)));
      case ROW_STITCH -> Optional.of(sourcesEntry(label, icon, pin, ReviewRowSpec.Borrow.ofBars(STITCH_BAR)));
      case ROW_SHARE -> Optional.of(sourcesEntry(label, icon, pin, spec.share()));
      default -> Optional.empty();
    };
  }

  private List<Component> componentsOf(String dropDownType) {
    return popupOf(dropDownType).map(p -> List.<Component>of(p.getComponents())).orElse(List.of());
  }

  private JMenuItem sourcesEntry(String label, Icon icon, Pin pin, ReviewRowSpec.Borrow borrow) {
    var list = sources(borrow);
    if (list.size() == 1 && !(list.getFirst() instanceof DropDownButton)) {
      return action(new PinItem(label, icon, pin), () -> run(list.getFirst(), more));
    }
    return submenu(label, icon, pin, () -> sources(borrow).stream().<Component>map(src -> item(src, more)).toList());
  }

  private static JMenuItem action(JMenuItem item, Runnable action) {
    item.addActionListener(e -> action.run());
    return item;
  }

  private static JMenu submenu(String label, Icon icon, Pin pin, Supplier<List<Component>> content) {
    var menu = new PinMenu(label, pin);
    menu.setIcon(icon);
    fillOnSelect(menu, content);
    return menu;
  }

  /** The row button of a pinned id, built from its source when there is one. */
  private Optional<Pinned> pinnedButton(String id) {
    // The entry exists only while the viewer bar offers other mouse menus. The popup rebuilds them
    // on each click.
    if (ROW_MOUSE.equals(id)) { // the secondary mouse actions, built fresh for the active viewer
      return viewerBar()
          .filter(v -> !v.createOtherMouseMenus().isEmpty())
          .map(
              v -> {
                String label = text(key(ROW_MOUSE));
                var b = new MenuButton(label, icon(key(ROW_MOUSE), ICON));
                b.addActionListener(
                    e -> {
                      var p = new JPopupMenu();
                      v.createOtherMouseMenus().forEach(p::add);
                      show(p, b);
                    });
                return pinned(id, b, label, () -> {});
              });
    }
    return classicOf(id)
        .map(src -> pinnedOf(id, src));
  }

  /** The classic bar button with the given stable id. */
  private Optional<AbstractButton> classicOf(String id) {
    return bars.get().stream()
        .filter(b -> classicBar(barName(b)))
        .flatMap(b -> buttonsOf(b.getComponent()).stream())
        .filter(src -> idOf(src).filter(id::equals).isPresent())
        .findFirst();
  }

  private boolean classicBar(String name) {
    // Plan and volume bars are reached through their row entries, so their buttons are never
    // looked up as classic pins.
    return spec.drives(name) && !PLAN_BARS.contains(name) && !VOLUME_BAR.equals(name);
  }

  /** Pinned entries copy the source at the row's icon size. */
  private Pinned pinnedOf(String id, AbstractButton src) {
    // A source icon that is not an SVG yields null, and the pinned button then keeps its text at
    // every level.
    return mirror(id, src, labelOf(src), tinted(sized(src.getIcon(), ICON)));
  }

  /**
   * A row button standing in for a source button: a drop-down opens the source's menu, a toggle
   * shares the source's model, any other button runs the source's action. It stays enabled
   * while the source is.
   */
  private Pinned mirror(String id, AbstractButton src, String label, Icon icon) {
    // The same id is either a borrowed row entry or a pin. This decides whether it gets row
    // registration or pin handling.
    boolean own = spec.borrowed().containsKey(id); // a borrowed entry, rather than a pin
    if (src instanceof DropDownButton d) {
      var b = new MenuButton(label, icon);
      b.addActionListener(e -> show(d.createPopupMenu(), b));
      return own ? borrowed(id, b, label, follow(src, b)) : pinned(id, b, label, follow(src, b));
    }
    if (src instanceof JToggleButton toggle) {
      var b = new JToggleButton(label, icon);
      b.putClientProperty("JButton.buttonType", "toolBarButton");
      b.putClientProperty("FlatLaf.styleClass", PINNED_SWITCH);
      // The toggle shares the source's model, so selecting either button selects both and fires
      // the source's listeners.
      b.setModel(toggle.getModel());
      Runnable unfollow = follow(src, b);
      Runnable release = () -> {
        unfollow.run();
        // On release the row button gets a fresh model, so a discarded button no longer drives the
        // source's selection.
        b.setModel(new JToggleButton.ToggleButtonModel());
      };
      return own ? borrowed(id, b, label, release) : pinned(id, b, label, release);
    }
    var b = new JButton(label, icon);
    b.addActionListener(e -> run(src, b));
    return own ? borrowed(id, b, label, follow(src, b)) : pinned(id, b, label, follow(src, b));
  }

  /** A borrowed entry gets the context menu and focus handling of a row entry. */
  private Pinned borrowed(String id, AbstractButton b, String label, Runnable release) {
    b.putClientProperty(ROW_LABEL, label); // the label goes when the row narrows
    b.setToolTipText(label);
    b.getAccessibleContext().setAccessibleName(label);
    style(b);
    // Room for the drop-down arrow painted inside the right margin.
    if (b instanceof MenuButton m) {
      m.makeRoom();
    }
    // Registered through part for its context menu and focus listener, but looked up through
    // borrowedParts rather than parts.
    part(id, b);
    // part stores the widget under id, but borrowed widgets must be found through borrowedParts.
    // Leaving them in parts would make makeBorrowed skip the id on the next rebuild.
    parts.remove(id);
    return new Pinned(id, b, release);
  }

  private Pinned pinned(String id, AbstractButton b, String label, Runnable release) {
    b.putClientProperty(ROW_LABEL, label);
    b.setToolTipText(label);
    if (VOLUME_PINS.contains(id)) {
      explainWhenOff(b, label);
    }
    b.getAccessibleContext().setAccessibleName(label);
    style(b);
    // Room for the drop-down arrow painted inside the right margin.
    if (b instanceof MenuButton m) {
      m.makeRoom();
    }
    b.setComponentPopupMenu(contextMenu(id));
    b.addFocusListener(keysStayOnImage);
    return new Pinned(id, b, release);
  }

  private Runnable followVolume() {
    var list = sourcesOf(Set.of(VOLUME_BAR));
    // With several or no volume sources the button is only enabled or disabled once per rebuild.
    // With exactly one, it follows that source's enabled state.
    if (list.size() != 1) {
      volume.setEnabled(!list.isEmpty());
      return () -> {};
    }
    return follow(list.getFirst(), volume);
  }

  /** A disabled control explains in its tooltip that it needs the 3D volume. */
  private static void explainWhenOff(AbstractButton b, String name) {
    Runnable tip = () -> b.setToolTipText(b.isEnabled() ? name : Messages.getString("ReviewToolRow.needsVolume"));
    tip.run();
    // The tooltip is re-read whenever the enabled state changes, so it switches between the name
    // and the volume hint.
    b.addPropertyChangeListener("enabled", e -> tip.run());
  }

  private static Runnable follow(AbstractButton src, AbstractButton b) {
    // The state is copied once, then kept in step. The returned runnable removes the listener.
    b.setEnabled(src.isEnabled());
    PropertyChangeListener l = e -> b.setEnabled(src.isEnabled());
    src.addPropertyChangeListener("enabled", l);
    return () -> src.removePropertyChangeListener("enabled", l);
  }

  private List<Toolbar> sorted() {
    var list = new ArrayList<>(bars.get());
    // Bars are sorted by their position, so More lists them in bar order.
    list.sort(Comparator.comparingInt(Insertable::getComponentPosition));
    return list;
  }

  /** Whether this row's spec already carries a source button itself. */
  private boolean onThisRow(AbstractButton src) {
    if (src instanceof DropDownButton d) {
      return spec.rowMenus().contains(d.getType());
    }
    return src.getClientProperty(TOOL_ID) instanceof String id && spec.rowIds().contains(id);
  }

  /** The simple class name of a bar, taken from the first named class for anonymous ones. */
  public static String barName(Object bar) {
    Class<?> c = bar.getClass();
    // An anonymous bar has an empty simple name, so the loop climbs to the first named superclass.
    // If every class up to Object is anonymous, which cannot happen because Object is named, the
    // result would be empty.
    while (c.getSimpleName().isEmpty() && c.getSuperclass() != null) {
      c = c.getSuperclass();
    }
    return c.getSimpleName();
  }

  static List<AbstractButton> buttonsOf(JComponent bar) {
    var list = new ArrayList<AbstractButton>();
    for (Component c : bar.getComponents()) {
      // Hidden buttons of a bar are neither offered nor pinned.
      if (c instanceof AbstractButton b && c.isVisible()) {
        list.add(b);
      }
    }
    return list;
  }

  /** Performs a button's action the way a click on it would, if it is enabled. */
  static void run(AbstractButton src, Component anchor) {
    // A disabled source does nothing, just like a click on it.
    if (!src.isEnabled()) {
      return;
    }
    // The listeners are called directly with the anchor as the event source. The source's model is
    // not pressed, so this call changes no state on the source itself.
    var event = new ActionEvent(anchor, ActionEvent.ACTION_PERFORMED, src.getActionCommand());
    for (ActionListener listener : src.getActionListeners()) {
      listener.actionPerformed(event);
    }
  }

  // --- the source bars' own menus ------------------------------------------------------

  static JMenuItem item(AbstractButton src, Component anchor) {
    return item(src, anchor, null);
  }

  /**
   * A menu entry for a source button; with a {@code pin}, the entry carries a pin zone at its
   * trailing end.
   */
  static JMenuItem item(AbstractButton src, Component anchor, Pin pin) {
    String label = labelOf(src);
    Icon icon = sized(src.getIcon(), MENU_ICON);
    if (src instanceof DropDownButton d) {
      JMenu menu = pin == null ? new JMenu(label) : new PinMenu(label, pin);
      menu.setIcon(icon);
      fillOnSelect(menu, () -> List.<Component>of(d.createPopupMenu().getComponents()));
      menu.setEnabled(src.isEnabled());
      return menu;
    }
    if (src instanceof JToggleButton toggle) {
      // The entry borrows the source's model, so its check and the source stay in step.
      var tick = pin == null ? new JCheckBoxMenuItem(label, icon) : new PinTick(label, icon, pin);
      // The menu tick shares the source's model, so it shows and changes the source's state
      // directly.
      tick.setModel(toggle.getModel());
      // The mark is what release looks for. An item without it keeps the shared model.
      tick.putClientProperty(BORROWED_MODEL, Boolean.TRUE); // released when the popup closes
      return tick;
    }
    var item = pin == null ? new JMenuItem(label, icon) : new PinItem(label, icon, pin);
    item.setEnabled(src.isEnabled());
    item.addActionListener(e -> run(src, anchor));
    return item;
  }

  /** Rebuilds lazily so a child's state is read at the moment it is opened. */
  static void fillOnSelect(JMenu menu, Supplier<List<Component>> content) {
    menu.addMenuListener(
        new MenuListener() {
          @Override
          public void menuSelected(MenuEvent e) {
            // Children are rebuilt on every selection, so states read at build time are never
            // stale. The old children give their borrowed models back first.
            release(menu);
            menu.removeAll();
            content.get().forEach(menu::add);
          }

          @Override
          public void menuDeselected(MenuEvent e) {}

          @Override
          public void menuCanceled(MenuEvent e) {}
        });
  }

  /** Gives every borrowed toggle model back to its source when the popup closes. */
  private static void releaseOnClose(JPopupMenu menu) {
    menu.addPopupMenuListener(
        new PopupMenuListener() {
          @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
          @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            // Later: the selection has to fire while the model is still connected.
            SwingUtilities.invokeLater(() -> release(menu));
          }
          @Override public void popupMenuCanceled(PopupMenuEvent e) {}
        });
  }

  /** Gives the borrowed model back to a private one, recursively. */
  static void release(MenuElement element) {
    // Only items marked as borrowing are given a fresh model. Every other item keeps its own
    // model.
    if (element instanceof JCheckBoxMenuItem tick && tick.getClientProperty(BORROWED_MODEL) != null) {
      tick.setModel(new JToggleButton.ToggleButtonModel());
      tick.putClientProperty(BORROWED_MODEL, null);
    }
    for (MenuElement child : element.getSubElements()) {
      release(child);
    }
  }

  /**
   * A source button's menu label: its menu or plain label property, its text, or its tooltip
   * stripped of HTML tags.
   */
  static String labelOf(AbstractButton src) {
    if (src.getClientProperty(MENU_LABEL) instanceof String s) {
      return s;
    }
    if (src.getClientProperty("ao.label") instanceof String label) {
      return label;
    }
    if (src.getText() != null && !src.getText().isBlank()) {
      return src.getText();
    }
    String tip = src.getToolTipText();
    // For example, "<html>Zoom <b>in</b></html>" gives "Zoom in". No tooltip gives an empty label.
    return tip == null ? "" : tip.replaceAll("<[^>]*>", "").strip();
  }

  /**
   * The width levels, from the end: pinned buttons lose their labels first, then the view
   * group, then Share moves into the More dropdown, then the plan group, the last tool and
   * finally every tool.
   */
  static final class Level {
    /**
     * Level 0 keeps every label. Each higher level takes one more step off, up to LAST.
     */
    static final int PINNED_ICONS = 1;
    static final int VIEW_ICONS = 2;
    static final int SHARE_IN_MORE = 3;
    static final int PLAN_ICONS = 4;
    static final int ANNOTATE_ICON = 5;
    static final int ALL_TOOL_ICONS = 6;
    static final int LAST = ALL_TOOL_ICONS;

    private Level() {}
  }

  /** The sections of the More menu, in their order. */
  public enum Section {
    NO_ROOM("moreNoRoom"),
    REMOVED("moreRemoved"),
    VOLUME("moreVolume"),
    IMAGE("moreImage"),
    STUDY("moreStudy"),
    SHARE("moreShare"),
    OTHER("moreOther");

    final String key;

    Section(String key) {
      this.key = key;
    }
  }

  /** A pinned widget and how to detach it from its source (un-register listeners). */
  record Pinned(String id, AbstractButton button, Runnable release) {}

  // --- parts ---------------------------------------------------------------------------

  /** A tool button selecting a left mouse action. */
  final class ToolButton extends JToggleButton {
    final String id;
    final String cmd;
    final String menuType;
    private final String name;

    ToolButton(String id, String cmd, String menuType) {
      super(text(key(id)), icon(key(id), ICON));
      this.id = id;
      this.cmd = cmd;
      this.menuType = menuType;
      this.name = text(key(id));
      putClientProperty(ROW_LABEL, name);
      setToolTipText(name);
      getAccessibleContext().setAccessibleName(name);
      style(this);
    }

    @Override
    public String getToolTipText() {
      // The tooltip carries the shortcut of the tool's action.
      return name == null ? null : tip(name, cmd);
    }
  }

  /** A button opening a menu, with a drop-down arrow painted inside its right margin. */
  static final class MenuButton extends JButton {
    private static final int CHEVRON = 12;

    private final transient Icon chevron;

    MenuButton(String text, Icon icon) {
      super(text, icon);
      this.chevron = ReviewToolRow.icon("chevron", CHEVRON);
    }

    /** Widens the right margin to make room for the arrow. */
    void makeRoom() {
      Insets m = getMargin();
      // Each call adds 12 px, so it is called once on each freshly built button.
      setMargin(new Insets(m.top, m.left, m.bottom, m.right + CHEVRON));
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      // The arrow's left edge is the border's inner side, minus the arrow and a 6 px gap. For
      // example, width 100, insets.right 28 of which the margin is 20: x = 100 − 28 + 20 − 12 − 6
      // = 74, so the arrow covers 74..86.
      int x = getWidth() - getInsets().right + getMargin().right - CHEVRON - 6;
      chevron.paintIcon(this, g, x, (getHeight() - CHEVRON) / 2);
    }
  }

  /**
   * The trailing pin zone a menu item carries. Drawn by the item itself and counted in its
   * preferred size.
   */
  record Pin(String tip, Runnable action) {
    static final int ZONE = 26;
    private static final int SIZE = 14;

    private int left(JMenuItem item) {
      // A JMenu reserves the trailing arrow column; the pin goes just before it.
      int arrow = item instanceof JMenu ? 18 : 0;
      return item.getWidth() - arrow - ZONE;
    }

    boolean hit(JMenuItem item, MouseEvent e) {
      int left = left(item);
      // The zone is the half-open range [left, left + 26).
      return e.getX() >= left && e.getX() < left + ZONE;
    }

    /**
     * Handles a mouse event over the pin zone: pressed, released and clicked are eaten, so the
     * item is not fired, and a left button click pins: a plain item on the release, a submenu on
     * the click, as the open popup's menu selection manager consumes a submenu's release first.
     *
     * @return whether the event was consumed
     */
    boolean consume(JMenuItem item, MouseEvent e) {
      if (!hit(item, e)) {
        return false;
      }
      switch (e.getID()) {
        // Eating the press keeps the item from firing when the pin is aimed at.
        case MouseEvent.MOUSE_PRESSED -> {
          return true;
        }
        case MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED -> {
          int pins = item instanceof JMenu ? MouseEvent.MOUSE_CLICKED : MouseEvent.MOUSE_RELEASED;
          if (e.getID() == pins && e.getButton() == MouseEvent.BUTTON1) {
            // Close the menu, then pin.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            action.run();
          }
          return true;
        }
        default -> {
          return false;
        }
      }
    }

    /** Registers the item's tooltip lookup and names the pin to assistive technology. */
    void install(JMenuItem item) {
      // Registering makes the tooltip manager ask getToolTipText(MouseEvent), which the item
      // answers only over the pin zone.
      ToolTipManager.sharedInstance().registerComponent(item);
      item.getAccessibleContext()
          .setAccessibleDescription(Messages.getString("ReviewToolRow.pinHint").formatted(item.getText()));
    }

    /** Bright only on the item being aimed at. */
    static float alpha(JMenuItem item) {
      // An open submenu counts as aimed at, as does an armed item.
      boolean lit = item.isArmed() || (item.isSelected() && item instanceof JMenu);
      return lit ? 1f : 0.45f;
    }

    void paint(JMenuItem item, Graphics g) {
      var g2 = (Graphics2D) g.create();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha(item)));
      // The 14 px pin sits 6 px into the 26 px zone, leaving 6 px on its right.
      icon("pin", SIZE).paintIcon(item, g2, left(item) + 6, (item.getHeight() - SIZE) / 2);
      g2.dispose();
    }

    /** Adds the pin zone to the item's preferred width. */
    Dimension widen(Dimension d) {
      // Without the extra 26 px the pin would overlap the item's text.
      return new Dimension(d.width + ZONE, d.height);
    }

    /** The pin's tooltip over the pin zone, none elsewhere. */
    String tipAt(JMenuItem item, MouseEvent e) {
      return hit(item, e) ? tip : null;
    }
  }

  /** A plain menu item carrying a pin zone. */
  static final class PinItem extends JMenuItem {
    private final transient Pin pin;

    PinItem(String text, Icon icon, Pin pin) {
      super(text, icon);
      this.pin = pin;
      pin.install(this);
    }

    Pin pin() {
      return pin;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
      if (!pin.consume(this, e)) {
        super.processMouseEvent(e);
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      pin.paint(this, g);
    }

    @Override
    public Dimension getPreferredSize() {
      return pin.widen(super.getPreferredSize());
    }

    @Override
    public String getToolTipText(MouseEvent e) {
      return pin.tipAt(this, e);
    }
  }

  /** A check box menu item carrying a pin zone. */
  static final class PinTick extends JCheckBoxMenuItem {
    private final transient Pin pin;

    PinTick(String text, Icon icon, Pin pin) {
      super(text, icon);
      this.pin = pin;
      pin.install(this);
    }

    Pin pin() {
      return pin;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
      if (!pin.consume(this, e)) {
        super.processMouseEvent(e);
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      pin.paint(this, g);
    }

    @Override
    public Dimension getPreferredSize() {
      return pin.widen(super.getPreferredSize());
    }

    @Override
    public String getToolTipText(MouseEvent e) {
      return pin.tipAt(this, e);
    }
  }

  /** A submenu carrying a pin zone. */
  static final class PinMenu extends JMenu {
    private final transient Pin pin;

    PinMenu(String text, Pin pin) {
      super(text);
      this.pin = pin;
      pin.install(this);
    }

    Pin pin() {
      return pin;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
      if (!pin.consume(this, e)) {
        super.processMouseEvent(e);
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      pin.paint(this, g);
    }

    @Override
    public Dimension getPreferredSize() {
      return pin.widen(super.getPreferredSize());
    }

    @Override
    public String getToolTipText(MouseEvent e) {
      return pin.tipAt(this, e);
    }
  }

  /** Runs {@code refresh} each time the popup opens. */
  private record OnOpen(Runnable refresh) implements PopupMenuListener {
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      refresh.run();
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {}
  }

  /** A thin vertical line between two groups of the row. */
  static final class Divider extends JComponent {
    Divider() {
      // A fixed 17 × 20 box, so it never stretches with the row.
      var d = new Dimension(17, 20);
      setPreferredSize(d);
      setMinimumSize(d);
      setMaximumSize(d);
    }

    @Override
    protected void paintComponent(Graphics g) {
      var c = UIManager.getColor("ToolBar.separatorColor");
      g.setColor(c == null ? Color.GRAY : c);
      int x = getWidth() / 2;
      // The line is one pixel wide and ICON tall, centred vertically.
      g.fillRect(x, (getHeight() - ICON) / 2, 1, ICON);
    }
  }
}
