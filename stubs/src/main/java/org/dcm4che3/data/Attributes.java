// Small stand-in for the dcm4che3 library, which can't be had here; written from the project's callers.
package org.dcm4che3.data;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Element values by tag: int[] for binary integers, byte[] for other binary or implicit VR values, else String. */
public class Attributes {
  private final Map<Integer, Object> values = new HashMap<>();

  public void setValue(int tag, Object value) {
    values.put(tag, value);
  }

  /** First value of a text element, padding trimmed; implicit VR text arrives as bytes. */
  public String getString(int tag) {
    Object v = values.get(tag);
    if (v instanceof byte[] b) v = new String(b, StandardCharsets.ISO_8859_1);
    return v instanceof String s ? s.split("\\\\", -1)[0].trim() : null;
  }

  public int getInt(int tag, int def) {
    if (values.get(tag) instanceof int[] a) return a.length > 0 ? a[0] : def;
    double d = getDouble(tag, Double.NaN);
    return Double.isNaN(d) ? def : (int) d;
  }

  public double getDouble(int tag, double def) {
    try {
      String s = getString(tag);
      return s == null ? def : Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public int[] getInts(int tag) {
    return values.get(tag) instanceof int[] a ? a : null;
  }

  public byte[] getBytes(int tag) {
    return values.get(tag) instanceof byte[] b ? b : null;
  }
}
