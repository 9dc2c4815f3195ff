package org.almelin.core.ui.editor;

import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.api.media.data.Series;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;

/** What changed in a viewer: its view showing that series and frame. */
public record SeriesViewerEvent(ImageViewerPlugin<?> viewer, Series<?> series, ImageElement image, EVENT type) {

  public enum EVENT {
    SELECT_VIEW
  }
}
