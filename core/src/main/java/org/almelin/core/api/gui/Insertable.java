package org.almelin.core.api.gui;

/** A part placed among others by its position. */
public interface Insertable {

  /** Lower positions come first. */
  int getComponentPosition();
}
