package org.almelin.core.ui.editor.image;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.function.DoubleConsumer;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.SliderChangeListener;
import org.almelin.core.api.gui.util.WinUtil;
import org.almelin.core.api.media.data.ImageElement;

/**
 * Maps the trackpad's pinch on a view to the zoom of that view.
 *
 * <p>The pinch is read through Apple's {@code com.apple.eawt.event} API, reached by reflection: the
 * listener is a dynamic {@link Proxy} of the magnification listener interface, registered with
 * {@code addGestureListenerTo}. Falls back to a no-op wherever the classes are missing.
 */
public final class PinchZoom {

  private static final Logger LOGGER = LoggerFactory.getLogger(PinchZoom.class);

  private static final String PKG = "com.apple.eawt.event.";
  /**
   * Client property key holding, per component, the last zoom target set by a pinch.
   */
  private static final String TARGET = "PinchZoom.target";
  /** One gesture event, however large, moves the zoom by at most this factor. */
  static final double MAX_STEP = 2.0;

  /**
   * Set after the first failure so later installs skip the reflection; it is never reset.
   */
  private static volatile boolean unavailable;
  private static volatile boolean announced;

  private PinchZoom() {}

  /** The zoom after the magnification steps, kept inside the slider's range. */
  static double zoomAfter(double current, double magnification, double min, double max) {
    // A non-finite or non-positive zoom, or a non-finite magnification, leaves the zoom unchanged.
    if (!Double.isFinite(current) || current <= 0 || !Double.isFinite(magnification)) {
      return current;
    }
    // The factor stays within [0.5, 2]. A magnification of 0.1 at zoom 1.0 gives 1.1, while -0.8
    // gives 0.2, which is raised to 0.5.
    double factor = Math.clamp(1 + magnification, 1 / MAX_STEP, MAX_STEP);
    // Requires min <= max; Math.clamp throws otherwise.
    return Math.clamp(current * factor, min, max);
  }

  /** Whether the os.name property names macOS, ignoring case. */
  static boolean isMac(String osName) {
    return osName != null && osName.toLowerCase(Locale.ROOT).startsWith("mac");
  }

  public static <E extends ImageElement> void install(ViewCanvas<E> view) {
    install(
        view.getJComponent(), m -> pinch(view, m), System.getProperty("os.name"));
  }

  /** Attaches the gesture to the component; {@code true} when the platform supports it. */
  static boolean install(JComponent component, DoubleConsumer onMagnify, String osName) {
    if (unavailable || !isMac(osName)) {
      return false;
    }
    try {
      // A null loader means the bootstrap class loader, where these platform classes are looked
      // up.
      Class<?> utils = Class.forName(PKG + "GestureUtilities", true, null);
      Class<?> gesture = Class.forName(PKG + "GestureListener", true, null);
      Class<?> magnification = Class.forName(PKG + "MagnificationListener", true, null);
      final Method amount =
          Class.forName(PKG + "MagnificationEvent", true, null).getMethod("getMagnification");
      // The proxy gives equals and hashCode by identity, so the listener behaves correctly in
      // collections. Any other method, such as toString, answers "PinchZoom".
      Object listener =
          Proxy.newProxyInstance(
              magnification.getClassLoader(),
              new Class<?>[] {magnification},
              (proxy, method, args) ->
                  switch (method.getName()) {
                    case "magnify" -> {
                      // args[0] is the MagnificationEvent; its double is boxed by the reflective
                      // call.
                      onMagnify.accept((Double) amount.invoke(args[0]));
                      yield null;
                    }
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> "PinchZoom";
                  });
      utils
          .getMethod("addGestureListenerTo", JComponent.class, gesture)
          .invoke(null, component, listener);
      if (!announced) {
        announced = true;
        LOGGER.info("Trackpad pinch zooms the views");
      }
      return true;
    } catch (Throwable e) {
      unavailable = true;
      LOGGER.info("Trackpad pinch is not available: {}", e.toString());
      LOGGER.debug("Trackpad pinch", e);
      return false;
    }
  }

  /** Selects the pinched view and the viewer containing it, then zooms the view. */
  private static <E extends ImageElement> void pinch(ViewCanvas<E> view, double magnification) {
    ImageViewerEventManager<E> em = view.getEventManager();
    // A view not yet inside a viewer has no container, and its pinch is ignored.
    ImageViewerPlugin<E> container = WinUtil.getParentOfClass(view.getJComponent(), ImageViewerPlugin.class);
    if (em == null || container == null) {
      return;
    }
    // The viewer is selected before the view so that the zoom action targets the pinched view.
    if (!container.equals(em.getSelectedView2dContainer())) {
      em.setSelectedView2dContainer(container);
    }
    if (!view.equals(container.getSelectedViewCanvas())) {
      container.setSelectedImagePane(view);
    }
    em.getAction(ActionW.ZOOM)
        .filter(SliderChangeListener::isActionEnabled)
        .ifPresent(zoom -> apply(view.getJComponent(), zoom, magnification));
  }

  private static void apply(JComponent view, SliderChangeListener zoom, double magnification) {
    // The slider bounds are turned into zoom values for the clamp.
    double min = zoom.toModelValue(zoom.getSliderMin());
    double max = zoom.toModelValue(zoom.getSliderMax());
    // The slider's round trip loses precision: the last target is kept while the slider still
    // shows it, and the real value is only read back when the slider has moved some other way.
    double base =
        view.getClientProperty(TARGET) instanceof Double last
                && zoom.toSliderValue(last) == zoom.getSliderValue()
            ? last
            : zoom.getRealValue();
    double next = zoomAfter(base, magnification, min, max);
    view.putClientProperty(TARGET, next);
    // When the new target rounds to the same slider position, only the client property changes.
    // Small pinches then add up until the slider moves.
    if (zoom.toSliderValue(next) != zoom.getSliderValue()) {
      zoom.setRealValue(next);
    }
  }
}
