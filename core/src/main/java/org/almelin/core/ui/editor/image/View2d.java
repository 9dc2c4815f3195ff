package org.almelin.core.ui.editor.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.almelin.core.Messages;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.ShortcutManager;
import org.almelin.core.api.gui.util.WinUtil;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.api.media.data.Series;
import org.almelin.core.ui.util.AoDesign;

/**
 * One view of the viewer's grid: the current frame of its series with its zoom, pan and
 * window/level, the drawings and the info text; the mouse buttons apply the viewer's commands.
 */
public class View2d<E extends ImageElement> extends JComponent implements ViewCanvas<E> {

  /** The window and level that leave an 8-bit display image unchanged. */
  static final double DEFAULT_WINDOW = 255;

  static final double DEFAULT_LEVEL = 127.5;

  private final ImageViewerEventManager<E> eventManager;
  private final InfoLayer infoLayer = new InfoLayer();
  private final List<Graphic> drawings = new ArrayList<>();

  private Series<E> series;
  private int frame;
  /** {@code null} while the view fits the image to its size. */
  private Double zoom;
  private Point2D.Double pan = new Point2D.Double();
  private double window = DEFAULT_WINDOW;
  private double level = DEFAULT_LEVEL;
  private boolean drawingsShown = true;

  // The W/L image is kept until the frame or the window/level change.
  private BufferedImage display;
  private BufferedImage displaySource;
  private double displayWindow;
  private double displayLevel;

  // The drag under way: the command of its button, where it started and where it is.
  private String dragCmd;
  private Point pressed;
  private Point2D pressedImage;
  private Point last;
  private boolean moved;
  private boolean popupPending;
  private Graphic preview;

  public View2d(ImageViewerEventManager<E> eventManager) {
    this.eventManager = eventManager;
    setFocusable(true);
    setOpaque(true);
    MouseAdapter mouse = new Mouse();
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
    addMouseWheelListener(mouse);
    addKeyListener(
        new KeyAdapter() {
          @Override
          public void keyPressed(KeyEvent e) {
            // Ctrl/Alt/Meta combinations belong to the menus, not to the mouse tools.
            int mods = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK;
            String cmd = ShortcutManager.getInstance().commandOf(e.getKeyCode());
            if (cmd != null && (e.getModifiersEx() & mods) == 0) {
              eventManager.changeLeftMouseAction(cmd);
            }
          }
        });
    PinchZoom.install(this);
  }

  @Override
  public JComponent getJComponent() {
    return this;
  }

  @Override
  public ImageViewerEventManager<E> getEventManager() {
    return eventManager;
  }

  @Override
  public Series<E> getSeries() {
    return series;
  }

  @Override
  public void setSeries(Series<E> series) {
    this.series = series;
    drawings.clear();
    endDrag();
    reset();
    // The viewer's actions are enabled only while the selected view has an image.
    eventManager.updateActions();
  }

  @Override
  public E getImage() {
    return series == null || frame >= series.frames().size() ? null : series.frames().get(frame);
  }

  @Override
  public InfoLayer getInfoLayer() {
    return infoLayer;
  }

  @Override
  public void setDrawingsVisibility(boolean show) {
    setActionValue(ActionW.DRAWINGS.cmd(), show);
  }

  @Override
  public Object getActionValue(String cmd) {
    if (ActionW.ZOOM.cmd().equals(cmd)) {
      return zoom();
    } else if (ActionW.PAN.cmd().equals(cmd)) {
      return new Point2D.Double(pan.x, pan.y);
    } else if (WINDOW.equals(cmd)) {
      return window;
    } else if (LEVEL.equals(cmd)) {
      return level;
    } else if (FRAME.equals(cmd)) {
      return frame;
    } else if (ActionW.DRAWINGS.cmd().equals(cmd)) {
      return drawingsShown;
    }
    return null;
  }

  @Override
  public void setActionValue(String cmd, Object value) {
    if (ActionW.ZOOM.cmd().equals(cmd) && value instanceof Number n && n.doubleValue() > 0) {
      zoom = n.doubleValue();
    } else if (ActionW.PAN.cmd().equals(cmd) && value instanceof Point2D p) {
      pan = new Point2D.Double(p.getX(), p.getY());
    } else if (WINDOW.equals(cmd) && value instanceof Number n) {
      window = Math.max(1, n.doubleValue());
    } else if (LEVEL.equals(cmd) && value instanceof Number n) {
      level = n.doubleValue();
    } else if (FRAME.equals(cmd) && value instanceof Number n) {
      int count = series == null ? 0 : series.frames().size();
      frame = Math.clamp(n.longValue(), 0, Math.max(0, count - 1));
    } else if (ActionW.DRAWINGS.cmd().equals(cmd) && value instanceof Boolean b) {
      drawingsShown = b;
    } else {
      return;
    }
    repaint();
  }

  @Override
  public void reset() {
    zoom = null;
    pan = new Point2D.Double();
    window = DEFAULT_WINDOW;
    level = DEFAULT_LEVEL;
    frame = 0;
    repaint();
  }

  @Override
  public List<Graphic> getDrawings() {
    return Collections.unmodifiableList(drawings);
  }

  @Override
  public void removeDrawings() {
    drawings.clear();
    repaint();
  }

  /** The effective zoom: until one is set, the fit of the view's current size. */
  private double zoom() {
    BufferedImage img = source();
    if (zoom == null && img != null && getWidth() > 0 && getHeight() > 0) {
      return Math.min(getWidth() / (double) img.getWidth(), getHeight() / (double) img.getHeight());
    }
    return zoom == null ? 1.0 : zoom;
  }

  private BufferedImage source() {
    E img = getImage();
    return img == null ? null : img.getImage();
  }

  /** Image pixels to screen: the image centred, then zoomed and panned. */
  AffineTransform toScreen() {
    BufferedImage img = source();
    double z = zoom();
    AffineTransform t = AffineTransform.getTranslateInstance(getWidth() / 2.0, getHeight() / 2.0);
    t.scale(z, z);
    t.translate(
        pan.x - (img == null ? 0 : img.getWidth() / 2.0), pan.y - (img == null ? 0 : img.getHeight() / 2.0));
    return t;
  }

  Point2D toImage(Point screen) {
    try {
      return toScreen().inverseTransform(new Point2D.Double(screen.x, screen.y), null);
    } catch (NoninvertibleTransformException e) {
      // The zoom is always positive, so the transform can be inverted.
      throw new IllegalStateException(e);
    }
  }

  /** The frame through the window/level, {@code null} when the view is empty. */
  BufferedImage displayImage() {
    BufferedImage src = source();
    if (src == null) {
      return null;
    }
    if (src != displaySource || window != displayWindow || level != displayLevel) {
      byte[] table = new byte[256];
      double low = level - window / 2;
      for (int v = 0; v < 256; v++) {
        table[v] = (byte) Math.clamp(Math.round((v - low) * 255 / window), 0, 255);
      }
      // Through the raster: filter(src, null) makes a destination with another band order and
      // swaps red and blue of a TYPE_3BYTE_BGR frame.
      LookupOp op = new LookupOp(new ByteLookupTable(0, table), null);
      display = new BufferedImage(src.getColorModel(), op.filter(src.getRaster(), null), false, null);
      displaySource = src;
      displayWindow = window;
      displayLevel = level;
    }
    return display;
  }

  /** The info text, top to bottom. */
  List<String> infoLines() {
    return List.of(
        series.name(),
        "Frame " + (frame + 1) + " / " + series.frames().size(),
        "Zoom " + Math.round(zoom() * 100) + " %",
        "W " + Math.round(window) + " L " + Math.round(level));
  }

  /** The value a measure writes: a length for a line, an area otherwise. */
  static String label(Graphic g) {
    return String.format(Graphic.LINE.equals(g.shape()) ? "%.1f px" : "%.1f px²", g.value());
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setColor(AoDesign.VIEW_RAIL);
      g2.fillRect(0, 0, getWidth(), getHeight());
      BufferedImage img = displayImage();
      if (img != null) {
        AffineTransform t = toScreen();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(img, t, null);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (drawingsShown) {
          paintDrawings(g2, t);
        }
        if (Boolean.TRUE.equals(infoLayer.getVisible())) {
          g2.setColor(Color.WHITE);
          int line = g2.getFontMetrics().getHeight();
          int y = 6 + g2.getFontMetrics().getAscent();
          for (String s : infoLines()) {
            g2.drawString(s, 8, y);
            y += line;
          }
        }
      }
      if (isSelectedView()) {
        g2.setColor(AoDesign.LIME);
        g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        g2.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
      }
    } finally {
      g2.dispose();
    }
  }

  private void paintDrawings(Graphics2D g2, AffineTransform t) {
    g2.setColor(AoDesign.LIME);
    g2.setStroke(new BasicStroke(1.5f));
    List<Graphic> all = new ArrayList<>(drawings);
    if (preview != null) {
      all.add(preview);
    }
    for (Graphic gr : all) {
      Point2D a = t.transform(gr.a(), null);
      Point2D b = t.transform(gr.b(), null);
      Rectangle2D box = new Rectangle2D.Double();
      box.setFrameFromDiagonal(a, b);
      Shape s =
          switch (gr.shape()) {
            case Graphic.RECTANGLE -> box;
            case Graphic.ELLIPSE -> new Ellipse2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
            default -> new Line2D.Double(a, b);
          };
      g2.draw(s);
      if (gr.measure()) {
        // The value sits to the right of the shape, at its middle height.
        g2.drawString(label(gr), (float) box.getMaxX() + 6, (float) box.getCenterY());
      }
    }
  }

  @SuppressWarnings("unchecked")
  private ImageViewerPlugin<E> viewer() {
    return WinUtil.getParentOfClass(this, ImageViewerPlugin.class);
  }

  private boolean isSelectedView() {
    ImageViewerPlugin<E> viewer = viewer();
    return viewer != null && viewer.getSelectedViewCanvas() == this;
  }

  /** Makes this view the selected one, its viewer first so the actions follow it. */
  private void select() {
    ImageViewerPlugin<E> viewer = viewer();
    if (viewer != null) {
      if (eventManager.getSelectedView2dContainer() != viewer) {
        eventManager.setSelectedView2dContainer(viewer);
      }
      if (viewer.getSelectedViewCanvas() != this) {
        viewer.setSelectedImagePane(this);
      }
    }
    requestFocusInWindow();
  }

  /** The view's menu: reset, then the layout entries of the viewer. */
  JPopupMenu contextMenu() {
    JPopupMenu popup = new JPopupMenu();
    JMenuItem reset = new JMenuItem(Messages.getString("ReviewToolRow.reset"));
    reset.addActionListener(e -> eventManager.resetDisplay());
    popup.add(reset);
    LayoutChoice.addTo(popup, eventManager);
    return popup;
  }

  private String commandOf(MouseEvent e) {
    String button =
        SwingUtilities.isLeftMouseButton(e) ? MouseActions.LEFT
            : SwingUtilities.isMiddleMouseButton(e) ? MouseActions.MIDDLE
            : SwingUtilities.isRightMouseButton(e) ? MouseActions.RIGHT : null;
    return button == null ? null : eventManager.getMouseActions().getAction(button);
  }

  private void endDrag() {
    dragCmd = null;
    pressed = null;
    last = null;
    preview = null;
  }

  private void drag(Point p) {
    int dx = p.x - last.x;
    int dy = p.y - last.y;
    last = p;
    if (dragCmd == null || getImage() == null) {
      return;
    }
    if (ActionW.WINLEVEL.cmd().equals(dragCmd)) {
      eventManager.setViewValue(this, WINDOW, window + dx);
      eventManager.setViewValue(this, LEVEL, level + dy);
    } else if (ActionW.ZOOM.cmd().equals(dragCmd)) {
      double z = zoom() * Math.exp(-dy / 100.0);
      double next =
          eventManager.getAction(ActionW.ZOOM)
              .map(s -> Math.clamp(z, s.toModelValue(s.getSliderMin()), s.toModelValue(s.getSliderMax())))
              .orElse(z);
      eventManager.setViewValue(this, ActionW.ZOOM.cmd(), next);
    } else if (ActionW.PAN.cmd().equals(dragCmd)) {
      double z = zoom();
      eventManager.setViewValue(this, ActionW.PAN.cmd(), new Point2D.Double(pan.x + dx / z, pan.y + dy / z));
    } else if (ActionW.MEASURE.cmd().equals(dragCmd) || ActionW.DRAW.cmd().equals(dragCmd)) {
      preview = shapeTo(p);
      repaint();
    }
  }

  /** The measure or drawing from the press point to {@code p}, in image pixels. */
  private Graphic shapeTo(Point p) {
    boolean measure = ActionW.MEASURE.cmd().equals(dragCmd);
    Object shape = eventManager.getOption((measure ? ActionW.DRAW_MEASURE : ActionW.DRAW_GRAPHICS).cmd());
    return new Graphic(shape instanceof String s ? s : Graphic.LINE, pressedImage, toImage(p), measure);
  }

  private final class Mouse extends MouseAdapter {

    @Override
    public void mousePressed(MouseEvent e) {
      select();
      dragCmd = commandOf(e);
      pressed = e.getPoint();
      pressedImage = toImage(pressed);
      last = pressed;
      moved = false;
      // On some systems the press is the popup trigger; the menu waits for the release so that a
      // right drag can still zoom.
      popupPending = e.isPopupTrigger();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      if (pressed == null) {
        // A drag with no press seen (it began elsewhere) starts here.
        mousePressed(e);
        return;
      }
      moved |= !e.getPoint().equals(pressed);
      drag(e.getPoint());
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (pressed == null) {
        return;
      }
      boolean drawing = ActionW.MEASURE.cmd().equals(dragCmd) || ActionW.DRAW.cmd().equals(dragCmd);
      boolean click = !moved && e.getPoint().equals(pressed);
      if (drawing && !click && getImage() != null) {
        drawings.add(shapeTo(e.getPoint()));
      }
      boolean popup = click && (popupPending || e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e));
      Point at = e.getPoint();
      endDrag();
      repaint();
      // Only a view on screen can place a popup; headless, the menu is built by contextMenu().
      if (popup && isShowing()) {
        contextMenu().show(View2d.this, at.x, at.y);
      }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      ImageViewerPlugin<E> viewer = viewer();
      if (viewer != null && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
        viewer.maximize(View2d.this);
      }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
      if (getImage() != null && e.getWheelRotation() != 0) {
        eventManager.setViewValue(View2d.this, FRAME, frame + e.getWheelRotation());
      }
    }
  }
}
