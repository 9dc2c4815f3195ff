package org.almelin.core.ui.editor.image;

/** The text a view writes over its image: whether it shows. */
public final class InfoLayer {

  private Boolean visible = Boolean.TRUE;

  public Boolean getVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
