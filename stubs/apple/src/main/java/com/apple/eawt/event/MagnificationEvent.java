// Small stand-in for the platform's trackpad gesture API (device stand-in): JDK-only, boot path.
package com.apple.eawt.event;

import java.util.EventObject;

/** One pinch step: the magnification is the relative change, e.g. 0.1 for 10% larger. */
public class MagnificationEvent extends EventObject {

  private final double magnification;

  public MagnificationEvent(Object source, double magnification) {
    super(source);
    this.magnification = magnification;
  }

  public double getMagnification() {
    return magnification;
  }
}
