package org.almelin.core.api.gui.util;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

/**
 * A value of the viewer seen as a bounded slider: slider positions are ints from min to max, the
 * model value is the position divided by the scale. The value is read from and applied to the
 * view, so the slider always shows the view it acts on.
 */
public class SliderChangeListener extends ActionState {

  private final int min;
  private final int max;
  private final double scale;
  private final DoubleSupplier value;
  private final DoubleConsumer apply;

  public SliderChangeListener(int min, int max, double scale, DoubleSupplier value, DoubleConsumer apply) {
    this.min = min;
    this.max = max;
    this.scale = scale;
    this.value = value;
    this.apply = apply;
  }

  public int getSliderMin() {
    return min;
  }

  public int getSliderMax() {
    return max;
  }

  public int getSliderValue() {
    return toSliderValue(getRealValue());
  }

  public double toModelValue(int sliderValue) {
    return sliderValue / scale;
  }

  public int toSliderValue(double modelValue) {
    return (int) Math.round(modelValue * scale);
  }

  public double getRealValue() {
    return value.getAsDouble();
  }

  /** Applies the value, kept within the slider's range. */
  public void setRealValue(double modelValue) {
    apply.accept(Math.clamp(modelValue, toModelValue(min), toModelValue(max)));
  }
}
