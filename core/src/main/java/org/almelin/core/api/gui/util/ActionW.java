package org.almelin.core.api.gui.util;

/**
 * A typed key of the viewer's actions: its command names a mouse action, a menu or a view value,
 * and its type is what {@code ImageViewerEventManager#getAction} gives for it.
 */
public final class ActionW<T> {

  public static final ActionW<ActionState> WINLEVEL = new ActionW<>("winLevel");
  public static final ActionW<SliderChangeListener> ZOOM = new ActionW<>("zoom");
  public static final ActionW<ActionState> PAN = new ActionW<>("pan");
  public static final ActionW<ActionState> MEASURE = new ActionW<>("measure");
  public static final ActionW<ActionState> DRAW_MEASURE = new ActionW<>("drawMeasure");
  public static final ActionW<ActionState> DRAW = new ActionW<>("draw");
  public static final ActionW<ActionState> DRAW_GRAPHICS = new ActionW<>("drawGraphics");
  public static final ActionW<ActionState> CROSSHAIR = new ActionW<>("crosshair");
  public static final ActionW<ActionState> SYNCH = new ActionW<>("synch");
  public static final ActionW<ActionState> RESET = new ActionW<>("reset");
  /** A view value: whether the view shows its drawings. */
  public static final ActionW<Boolean> DRAWINGS = new ActionW<>("drawings");

  private final String cmd;

  private ActionW(String cmd) {
    this.cmd = cmd;
  }

  public String cmd() {
    return cmd;
  }

  @Override
  public String toString() {
    return cmd;
  }
}
