package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.util.Messages;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Message lookup helpers.
 */
public final class Message {
  /**
   * Get HTML escaped string for the message specified by the key.
   *
   * @param key  the message key
   * @param args arbitrary parameters
   * @return HTML escaped string of the message
   */
  public static String getHtmlString(String key, String[] args) {
    // Escapes after formatting, so the arguments are escaped too.
    return StringEscapeUtils.escapeHtml(getString(key, args));
  }

  /**
   * Get the message specified by the key.
   *
   * @param key  the message key
   * @param args arbitrary parameters
   * @return string message
   */
  public static String getString(String key, String... args) {
    // All controller messages resolve with Message.class as the lookup anchor.
    return Messages.getString(Message.class, key, args);
  }
}
