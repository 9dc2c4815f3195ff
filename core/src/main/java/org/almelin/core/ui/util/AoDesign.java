package org.almelin.core.ui.util;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.util.UIScale;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

import org.almelin.core.ui.tp.raven.datetime.DatePicker;
import org.almelin.core.ui.tp.raven.datetime.component.date.ButtonDate;
import org.almelin.core.ui.tp.raven.datetime.component.date.DefaultDateCellRenderer;

/**
 * The AO design: a dark green and lime palette for the chrome, light colours for the work areas —
 * dialogs, tables, menus, tool panels and the date picker — and the patient strip.
 *
 * <p>The styling methods leave alone the components that already carry their own style or font.
 */
public final class AoDesign {

  /** Deep green — the patient strip and the primary buttons. */
  public static final Color GREEN = new Color(0x034537);

  /** Lime — the accent colour. */
  public static final Color LIME = new Color(0xA8FF30);

  public static final Color GREEN_HOVER = new Color(0x075A48);
  public static final Color GREEN_PRESSED = new Color(0x02352B);

  /** The view chrome. */
  public static final Color VIEW_RAIL = new Color(0x141414);

  /** The frame of the active view. */
  public static final Color VIEW_ACTIVE = new Color(0x232323);

  /** The page: paper-grey, with the cards standing on it. */
  public static final Color WORK_PAGE = new Color(0xF4F6F5);

  public static final Color WORK_CARD = Color.WHITE;
  public static final Color WORK_TEXT = new Color(0x14201C);
  public static final Color WORK_TEXT_SECONDARY = new Color(0x46544F);
  public static final Color WORK_OUTLINE = new Color(0x7A8A84);
  public static final Color WORK_HAIRLINE = new Color(0xD9E0DD);
  public static final Color WORK_SELECTION = new Color(0xE6F2ED);

  /** The hover background — between a plain cell and a selected one. */
  public static final Color WORK_HOVER = new Color(0xEDF1EF);

  /** Client property vetoing the work font override of {@link #lightSurface(Component)}. */
  public static final String KEEP_FONT = "ao.keepFont";

  /** The spacing system. */
  public static final int GAP_SMALL = 4;

  public static final int GAP = 8;
  public static final int GAP_LARGE = 16;

  /**
   * FlatLaf reads this client property as a per-component style string. The methods below use a
   * non-null value to mean that a component already has its own style.
   */
  private static final String STYLE = "FlatLaf.style";

  /**
   * The & 0xFFFFFF mask drops the alpha byte so that %06X prints exactly six hex digits. For
   * example, white gives 0xFFFFFFFF from getRGB(), which becomes 0xFFFFFF and prints as "FFFFFF".
   * Without the mask, eight digits would be printed.
   */
  private static final String LIGHT_BUTTON =
      "background:#%06X; foreground:#%06X; borderColor:#%06X; hoverBackground:#%06X; pressedBackground:#%06X; focusedBorderColor:#%06X; focusColor:#%06X; focusedBackground:#FFFFFF; hoverBorderColor:#%06X; disabledBackground:#%06X; disabledBorderColor:#%06X; disabledText:#8E9A95; arc:12"
          .formatted(
              WORK_CARD.getRGB() & 0xFFFFFF,
              WORK_TEXT.getRGB() & 0xFFFFFF,
              WORK_OUTLINE.getRGB() & 0xFFFFFF,
              WORK_HOVER.getRGB() & 0xFFFFFF,
              WORK_HAIRLINE.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              WORK_PAGE.getRGB() & 0xFFFFFF,
              WORK_HAIRLINE.getRGB() & 0xFFFFFF);

  private static final String PRIMARY_BUTTON =
      "background:#%06X; foreground:#FFFFFF; borderColor:#%06X; hoverBackground:#%06X; pressedBackground:#%06X; focusedBorderColor:#%06X; focusColor:#%06X; focusedBackground:#%06X; hoverBorderColor:#%06X; disabledBackground:#%06X; disabledBorderColor:#%06X; disabledText:#8E9A95; arc:12"
          .formatted(
              GREEN.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              GREEN_HOVER.getRGB() & 0xFFFFFF,
              GREEN_PRESSED.getRGB() & 0xFFFFFF,
              LIME.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              WORK_HOVER.getRGB() & 0xFFFFFF,
              WORK_HAIRLINE.getRGB() & 0xFFFFFF);

  private static final String LIGHT_CHIP =
      "background:#%06X; foreground:#%06X; borderColor:#%06X; hoverBackground:#%06X; pressedBackground:#%06X; selectedBackground:#%06X; selectedForeground:#FFFFFF; focusedBorderColor:#%06X; focusColor:#%06X; arc:12"
          .formatted(
              WORK_CARD.getRGB() & 0xFFFFFF,
              WORK_TEXT.getRGB() & 0xFFFFFF,
              WORK_OUTLINE.getRGB() & 0xFFFFFF,
              WORK_HOVER.getRGB() & 0xFFFFFF,
              WORK_HAIRLINE.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF);

  private static final String LIGHT_FIELD =
      "background:#%06X; foreground:#%06X; borderColor:#%06X; focusedBorderColor:#%06X; focusColor:#%06X; placeholderForeground:#46544F; arc:12"
          .formatted(
              WORK_CARD.getRGB() & 0xFFFFFF,
              WORK_TEXT.getRGB() & 0xFFFFFF,
              WORK_OUTLINE.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF,
              GREEN.getRGB() & 0xFFFFFF);

  private static final String LIGHT_SCROLLBAR =
      "track:#%06X; thumb:#B4BFBA; hoverThumbColor:#%06X; pressedThumbColor:#%06X; hoverTrackColor:#%06X; pressedTrackColor:#%06X"
          .formatted(
              WORK_PAGE.getRGB() & 0xFFFFFF,
              WORK_OUTLINE.getRGB() & 0xFFFFFF,
              WORK_TEXT_SECONDARY.getRGB() & 0xFFFFFF,
              WORK_PAGE.getRGB() & 0xFFFFFF,
              WORK_PAGE.getRGB() & 0xFFFFFF);

  private static final String LIGHT_HEADER =
      "background:#%06X; foreground:#%06X; hoverBackground:#%06X; pressedBackground:#%06X; separatorColor:#%06X; bottomSeparatorColor:#%06X"
          .formatted(
              WORK_CARD.getRGB() & 0xFFFFFF,
              WORK_TEXT_SECONDARY.getRGB() & 0xFFFFFF,
              WORK_HOVER.getRGB() & 0xFFFFFF,
              WORK_HAIRLINE.getRGB() & 0xFFFFFF,
              WORK_HAIRLINE.getRGB() & 0xFFFFFF,
              WORK_OUTLINE.getRGB() & 0xFFFFFF);

  private static final String LIGHT_MENU_ITEM =
      "background:#%06X; foreground:#%06X; selectionBackground:#%06X; selectionForeground:#%06X; disabledForeground:#8E9A95"
          .formatted(
              WORK_CARD.getRGB() & 0xFFFFFF,
              WORK_TEXT.getRGB() & 0xFFFFFF,
              WORK_SELECTION.getRGB() & 0xFFFFFF,
              WORK_TEXT.getRGB() & 0xFFFFFF);

  /** The style class of the tool panel controls. */
  public static final String PANEL_CLASS = "aoPanel";

  /**
   * Marks a container that already carries the tool panel listener, so repeated walks never stack
   * listeners.
   */
  private static final String PANEL_WATCHED = "ao.panelWatched";

  // The minimum height of the tool panel buttons.
  private static final int PANEL_CONTROL_HEIGHT = 28;

  private AoDesign() {}

  /**
   * Paints a work area in the AO design.
   *
   * @param root a window of work
   */
  public static void lightSurface(Component root) {
    // The font goes on every component except panels, unless KEEP_FONT is set. That property is
    // what stops a later walk from replacing the fonts set by primary and chip.
    if (root instanceof JComponent c) {
      if (c.getClientProperty(KEEP_FONT) == null && !(root instanceof JPanel)) {
        c.setFont(AoFonts.regular(14f));
      }
    }
    // Only the first matching case applies. JTextField must come before JTextComponent, or fields
    // would lose LIGHT_FIELD. A button that already has a style matches no case and is left as it
    // is.
    switch (root) {
      case JButton b when b.getClientProperty(STYLE) == null ->
          b.putClientProperty(STYLE, LIGHT_BUTTON);
      // A field takes its foreground from LIGHT_FIELD, which is why setForeground is not called
      // here.
      case JTextField t -> {
        t.putClientProperty(STYLE, LIGHT_FIELD);
        t.setCaretColor(WORK_TEXT);
        t.setSelectionColor(WORK_SELECTION);
        t.setSelectedTextColor(WORK_TEXT);
      }
      case JTextComponent t -> {
        t.setForeground(WORK_TEXT);
        t.setCaretColor(WORK_TEXT);
        t.setSelectionColor(WORK_SELECTION);
        t.setSelectedTextColor(WORK_TEXT);
      }
      case JScrollBar b -> b.putClientProperty(STYLE, LIGHT_SCROLLBAR);
      case JTableHeader h -> h.putClientProperty(STYLE, LIGHT_HEADER);
      case JTable t -> {
        t.setBackground(WORK_CARD);
        t.setForeground(WORK_TEXT);
        t.setSelectionBackground(WORK_SELECTION);
        t.setSelectionForeground(WORK_TEXT);
        t.setGridColor(WORK_HAIRLINE);
      }
      // This is a reference comparison: a label painted with this very constant keeps its
      // secondary grey, and every other label turns WORK_TEXT.
      case JLabel l when l.getForeground() != WORK_TEXT_SECONDARY -> l.setForeground(WORK_TEXT);
      case JViewport v -> v.setBackground(WORK_CARD);
      case JScrollPane s -> {
        s.setBackground(WORK_CARD);
        s.setBorder(BorderFactory.createLineBorder(WORK_HAIRLINE));
      }
      default -> {}
    }
    // Children are walked after the parent, so a scroll pane's viewport and scrollbars are styled
    // too.
    if (root instanceof Container c) {
      for (var child : c.getComponents()) {
        lightSurface(child);
      }
    }
  }

  /**
   * The primary action of a work area: dark green, white text, lime focus ring.
   *
   * @param button the button to promote
   */
  public static void primary(JButton button) {
    // A non-null style makes lightSurface skip this button, and KEEP_FONT keeps the semibold font.
    // This means the button stays primary whether it is promoted before or after the walk.
    button.putClientProperty(STYLE, PRIMARY_BUTTON);
    button.setFont(AoFonts.semibold(14f));
    button.putClientProperty(KEEP_FONT, Boolean.TRUE);
  }

  /**
   * A light chip, green when selected.
   *
   * @param button the chip to restyle
   */
  public static void chip(JToggleButton button) {
    button.putClientProperty(STYLE, LIGHT_CHIP);
    // A toggle button is not a JButton, so lightSurface never styles a chip. KEEP_FONT only
    // protects this font.
    button.setFont(AoFonts.regular(13f));
    button.putClientProperty(KEEP_FONT, Boolean.TRUE);
  }

  /**
   * Paints a subtree of the plugin tool inspectors in the AO work design.
   *
   * @param root a tool
   */
  public static void toolPanel(Component root) {
    // Arrow buttons keep their own look.
    if (root instanceof BasicArrowButton) {
      // Returning here also skips the arrow button's children.
      return;
    }
    if (root instanceof JButton || (root instanceof JToggleButton && !(root instanceof JCheckBox))) {
      JComponent control = (JComponent) root;
      addStyleClass(control);
      // A minimum height that is already set is kept.
      if (control.getClientProperty("JComponent.minimumHeight") == null) {
        control.putClientProperty("JComponent.minimumHeight", PANEL_CONTROL_HEIGHT);
      }
    } else if (root instanceof JCheckBox b) {
      addStyleClass(b);
    }
    if (root instanceof Container c) {
      // Components added later are styled as well.
      if (c instanceof JComponent jc && jc.getClientProperty(PANEL_WATCHED) == null) {
        // The listener also runs toolPanel on the added child, so the child's own subtree gets
        // styled and watched as well.
        jc.putClientProperty(PANEL_WATCHED, Boolean.TRUE);
        jc.addContainerListener(
            new ContainerAdapter() {
              @Override
              public void componentAdded(ContainerEvent e) {
                toolPanel(e.getChild());
              }
            });
      }
      for (var child : c.getComponents()) {
        toolPanel(child);
      }
    }
  }

  private static void addStyleClass(JComponent control) {
    var existing = control.getClientProperty("FlatLaf.styleClass");
    // The class is appended after a space, and only if it is not already there, so calling this
    // again never repeats it. A non-String value is left untouched.
    if (existing == null) {
      control.putClientProperty("FlatLaf.styleClass", PANEL_CLASS);
    } else if (existing instanceof String s && !s.contains(PANEL_CLASS)) {
      control.putClientProperty("FlatLaf.styleClass", s + " " + PANEL_CLASS);
    }
  }

  /**
   * Paints a popup menu and its items in the light colours.
   *
   * @param menu a popup menu
   */
  public static void lightMenu(JPopupMenu menu) {
    menu.setBackground(WORK_CARD);
    menu.setBorder(BorderFactory.createLineBorder(WORK_OUTLINE));
    // Only the direct items are styled. A submenu's own popup is not walked.
    for (var item : menu.getComponents()) {
      if (item instanceof JMenuItem c) {
        c.setFont(AoFonts.regular(14f));
        c.putClientProperty(STYLE, LIGHT_MENU_ITEM);
      } else if (item instanceof JSeparator s) {
        s.setForeground(WORK_HAIRLINE);
      }
    }
  }

  /**
   * Same colour as the disabledText in the button styles, so days of other months match disabled
   * buttons.
   */
  private static final Color WORK_DISABLED = new Color(0x8E9A95);

  /**
   * The calendar popup: day texts follow their selection, days of other months fade, the secondary
   * wording goes grey.
   *
   * @param picker the date picker
   */
  public static void lightPicker(DatePicker picker) {
    picker.setColor(GREEN);
    picker.putClientProperty(STYLE, "background:#FFFFFF");
    // The renderer is set before the parts are walked.
    picker.setDefaultDateCellRenderer(new LightDateCells());
    lightPickerPart(picker);
  }

  private static void lightPickerPart(Component c) {
    // ButtonDate must be matched before the JButton cases, because followSelection takes it as a
    // JButton.
    switch (c) {
      case ButtonDate b -> {
        // A day of another month carries a disabledText style: keep it faded.
        boolean otherMonth =
            b.getClientProperty(STYLE) instanceof String st && st.contains("disabledText");
        followSelection(b, otherMonth ? WORK_DISABLED : WORK_TEXT);
      }
      case JButton b when b.getClientProperty(STYLE) == null -> {
        b.putClientProperty(STYLE, LIGHT_BUTTON);
        b.setFont(AoFonts.regular(13f));
      }
      // A button that already has a style keeps it; only its text and icon colours change.
      case JButton b -> {
        // The text follows the selection, the SVG icon takes the text colour.
        followSelection(b, WORK_TEXT);
        if (b.getIcon() instanceof FlatSVGIcon svg) {
          // The filter goes on a copy, so the original icon is not recoloured. Each pixel keeps
          // its alpha and takes the RGB of WORK_TEXT.
          var recoloured = new FlatSVGIcon(svg);
          recoloured.setColorFilter(
              new FlatSVGIcon.ColorFilter(
                  color ->
                      new Color(
                          WORK_TEXT.getRed(),
                          WORK_TEXT.getGreen(),
                          WORK_TEXT.getBlue(),
                          color.getAlpha())));
          b.setIcon(recoloured);
        }
      }
      case JLabel l -> l.setForeground(WORK_TEXT_SECONDARY);
      case JPanel p when p.getClientProperty(STYLE) == null -> p.setBackground(WORK_CARD);
      default -> {}
    }
    if (c instanceof Container container) {
      // Parts added later are styled as well.
      if (container instanceof JComponent jc && jc.getClientProperty(PICKER_WATCHED) == null) {
        // This key is separate from PANEL_WATCHED, so a container reached by both walks gets both
        // listeners.
        jc.putClientProperty(PICKER_WATCHED, Boolean.TRUE);
        jc.addContainerListener(
            new ContainerAdapter() {
              @Override
              public void componentAdded(ContainerEvent e) {
                lightPickerPart(e.getChild());
              }
            });
      }
      for (var child : container.getComponents()) {
        lightPickerPart(child);
      }
    }
  }

  /**
   * Makes the button text white while selected and the given colour otherwise; installed once per
   * button.
   *
   * @param b the button to follow
   * @param normal the colour of the unselected state
   */
  private static void followSelection(JButton b, Color normal) {
    // Only the first call wins: a later call with another colour is ignored.
    if (b.getClientProperty(PICKER_FOLLOWS) != null) {
      return;
    }
    b.putClientProperty(PICKER_FOLLOWS, Boolean.TRUE);
    Runnable sync = () -> b.setForeground(b.isSelected() ? Color.WHITE : normal);
    // Runs once immediately for the current state. After that, every model change (rollover,
    // press, selection) resyncs the colour.
    sync.run();
    b.getModel().addChangeListener(e -> sync.run());
  }

  private static final String PICKER_WATCHED = "ao.pickerWatched";
  private static final String PICKER_FOLLOWS = "ao.pickerFollows";

  /** Cells of the popup: the selected days on the AO green, the others on the work surfaces. */
  private static final class LightDateCells extends DefaultDateCellRenderer {
    @Override
    protected Color getSelectionColor(
        DatePicker datePicker, ButtonDate component, boolean isSelected) {
      // Press takes precedence over hover, in both the selected and the unselected state.
      if (isSelected) {
        return component.isPress()
            ? GREEN_PRESSED
            : (component.isHover() ? GREEN_HOVER : GREEN);
      }
      return component.isPress() ? WORK_HAIRLINE : (component.isHover() ? WORK_HOVER : WORK_CARD);
    }
  }

  /**
   * @return a new patient strip
   */
  public static PatientStrip strip() {
    return new PatientStrip();
  }

  /** The band of the work areas: deep green, the patient and the other details in white. */
  public static final class PatientStrip extends JPanel {

    static final int HEIGHT = 28;
    static final float NAME_SIZE = 14f;
    static final float DETAILS_SIZE = 13f;

    private final JLabel name = whiteLabel();
    private final JLabel details = whiteLabel();

    PatientStrip() {
      super(new BorderLayout(GAP_LARGE, 0));
      setOpaque(true);
      setBackground(GREEN);
      setBorder(BorderFactory.createEmptyBorder(0, GAP, 0, GAP));
      add(name, BorderLayout.CENTER);
      add(details, BorderLayout.EAST);
      // Sets the fonts and the accessible name before any patient is loaded.
      setContext("", "");
    }

    private static JLabel whiteLabel() {
      var label = new JLabel();
      // The "html.disable" property stops Swing from rendering text that starts with <html> as
      // markup.
      label.setForeground(Color.WHITE);
      // The patient names are user data: no markup possible.
      label.putClientProperty("html.disable", Boolean.TRUE);
      return label;
    }

    /**
     * Sets the text to show: the patient in the strong voice, the other details after.
     *
     * @param patient the patient ("" when nothing is loaded)
     * @param rest the other details
     */
    public void setContext(String patient, String rest) {
      name.setText(patient);
      // A null or empty patient gives no tooltip rather than an empty one.
      name.setToolTipText(patient != null && !patient.isEmpty() ? patient : null);
      name.setFont(nameFont(patient));
      details.setText(rest);
      details.setFont(AoFonts.regular(DETAILS_SIZE));
      // strip() drops the separator when one side is empty, so ("", "CT") gives "CT".
      getAccessibleContext().setAccessibleName(((patient == null ? "" : patient) + "  " + rest).strip());
      revalidate();
      repaint();
    }

    String patientText() {
      return name.getText();
    }

    String detailsText() {
      return details.getText();
    }

    Font patientFont() {
      return name.getFont();
    }

    JLabel patientLabel() {
      return name;
    }

    JLabel detailsLabel() {
      return details;
    }

    /**
     * @return the font of the patient: the semibold cut, or a bold label font when the name holds
     *     characters the semibold cut cannot display
     */
    static Font nameFont(String patient) {
      var font = AoFonts.semibold(NAME_SIZE);
      // canDisplayUpTo returns -1 only when every character can be shown.
      if (patient != null && font.canDisplayUpTo(patient) != -1) {
        var base = UIManager.getFont("Label.font");
        // Without a Label.font, the semibold font itself is made bold. Both branches are
        // HiDPI-scaled.
        return (base == null ? font : base).deriveFont(Font.BOLD, UIScale.scale(NAME_SIZE));
      }
      return font;
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension d = super.getPreferredSize();
      // The height is at least 28 scaled. At a 1.5 scale, this is 42 pixels.
      return new Dimension(d.width, Math.max(d.height, UIScale.scale(HEIGHT)));
    }

    @Override
    public Dimension getMinimumSize() {
      // The width is what the strip fills: only the height is held.
      return new Dimension(0, getPreferredSize().height);
    }
  }

  /**
   * WCAG 2.x contrast ratio between two colours, from 1 to 21.
   *
   * @param a first colour
   * @param b second colour
   * @return the contrast ratio
   */
  public static double contrast(Color a, Color b) {
    // Arguments can be given in either order. White against black gives (1 + 0.05) / (0 + 0.05) =
    // 21.
    double la = luminance(a);
    double lb = luminance(b);
    return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
  }

  private static double luminance(Color c) {
    return 0.2126 * linear(c.getRed())
        + 0.7152 * linear(c.getGreen())
        + 0.0722 * linear(c.getBlue());
  }

  private static double linear(int channel) {
    double v = channel / 255.0;
    // This is the sRGB linearisation with the 0.03928 threshold used by WCAG 2.x. A channel of 255
    // gives 1 and a channel of 0 gives 0.
    return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
  }
}
