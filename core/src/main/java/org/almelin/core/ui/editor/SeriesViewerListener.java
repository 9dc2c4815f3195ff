package org.almelin.core.ui.editor;

/** Told when a viewer's views change. */
@FunctionalInterface
public interface SeriesViewerListener {

  void viewerChanged(SeriesViewerEvent event);
}
