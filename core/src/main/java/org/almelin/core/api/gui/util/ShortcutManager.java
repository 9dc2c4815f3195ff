package org.almelin.core.api.gui.util;

import java.awt.event.KeyEvent;
import java.util.List;

/** The keyboard shortcuts of the mouse tools; a view given the key makes its tool the left action. */
public final class ShortcutManager {

  private static final ShortcutManager INSTANCE = new ShortcutManager();

  private final List<Entry> entries =
      List.of(
          new Entry(ActionW.WINLEVEL.cmd(), KeyEvent.VK_W),
          new Entry(ActionW.ZOOM.cmd(), KeyEvent.VK_Z),
          new Entry(ActionW.PAN.cmd(), KeyEvent.VK_P),
          new Entry(ActionW.MEASURE.cmd(), KeyEvent.VK_M),
          new Entry(ActionW.DRAW.cmd(), KeyEvent.VK_D),
          new Entry(ActionW.CROSSHAIR.cmd(), KeyEvent.VK_C));

  private ShortcutManager() {}

  public static ShortcutManager getInstance() {
    return INSTANCE;
  }

  /** The shortcut of a command, {@code null} when it has none. */
  public Entry getEntry(String cmd) {
    return entries.stream().filter(e -> e.cmd().equals(cmd)).findFirst().orElse(null);
  }

  /** The command of a key, {@code null} when the key is no shortcut. */
  public String commandOf(int keyCode) {
    return entries.stream().filter(e -> e.keyCode() == keyCode).map(Entry::cmd).findFirst().orElse(null);
  }

  /** A command and its key. */
  public record Entry(String cmd, int keyCode) {

    public String getShortcutText() {
      return KeyEvent.getKeyText(keyCode);
    }
  }
}
