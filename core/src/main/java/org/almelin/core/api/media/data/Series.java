package org.almelin.core.api.media.data;

import java.util.List;

/** The frames of one file, with its name. */
public record Series<E extends ImageElement>(String name, List<E> frames) {

  public Series {
    frames = List.copyOf(frames);
  }
}
