package org.almelin.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The texts of the interface, from {@code org/almelin/core/messages.properties}. */
public final class Messages {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.almelin.core.messages");

  private Messages() {}

  /** The text of the key; a missing key shows as {@code !key!} rather than breaking the caller. */
  public static String getString(String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
