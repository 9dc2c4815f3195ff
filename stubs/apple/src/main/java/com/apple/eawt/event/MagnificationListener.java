// Small stand-in for the platform's trackpad gesture API (device stand-in): JDK-only, boot path.
package com.apple.eawt.event;

/** Told of each pinch on the component it is registered with. */
public interface MagnificationListener extends GestureListener {
  void magnify(MagnificationEvent e);
}
