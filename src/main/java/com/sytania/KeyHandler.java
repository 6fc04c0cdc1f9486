/*
 * Declares the key actions passed to handlers and a callback that reports whether the handler
 * consumed the key.
 */
package com.sytania;

/**
 * Handles key actions.
 */
public interface KeyHandler {

  enum KeyAction {
    ARROW_LEFT,
    ARROW_RIGHT,
    ARROW_UP,
    ARROW_DOWN,
    HOME,
    END,
    PAGE_UP,
    PAGE_DOWN,
    DELETE,
    ENTER,
    ESC,
    COMMENT
  }

  /**
   * @return {@code true} if the key event was consumed, {@code false} otherwise
   */
  boolean onKey(KeyAction action);
}
