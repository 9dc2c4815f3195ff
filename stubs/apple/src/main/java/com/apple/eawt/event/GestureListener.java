// Small stand-in for the platform's trackpad gesture API (device stand-in): JDK-only, boot path.
package com.apple.eawt.event;

import java.util.EventListener;

/** Marker for every gesture listener. */
public interface GestureListener extends EventListener {}
