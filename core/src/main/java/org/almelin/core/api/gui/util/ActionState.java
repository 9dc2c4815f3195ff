package org.almelin.core.api.gui.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/** Whether an action can be used now; the buttons registered with it follow. */
public class ActionState {

  private final List<AbstractButton> buttons = new ArrayList<>();
  private boolean enabled = true;

  public boolean isActionEnabled() {
    return enabled;
  }

  public void setActionEnabled(boolean enabled) {
    this.enabled = enabled;
    buttons.forEach(b -> b.setEnabled(enabled));
  }

  /** The button is enabled and disabled with the action from now on. */
  public void registerActionState(AbstractButton button) {
    buttons.add(button);
    button.setEnabled(enabled);
  }
}
