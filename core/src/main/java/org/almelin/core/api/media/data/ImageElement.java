package org.almelin.core.api.media.data;

import java.awt.image.BufferedImage;

/** One frame of a series. */
public class ImageElement {

  private final BufferedImage image;
  private final int frame;

  public ImageElement(BufferedImage image, int frame) {
    this.image = image;
    this.frame = frame;
  }

  public BufferedImage getImage() {
    return image;
  }

  /** The index of the frame in its series, from 0. */
  public int getFrame() {
    return frame;
  }
}
