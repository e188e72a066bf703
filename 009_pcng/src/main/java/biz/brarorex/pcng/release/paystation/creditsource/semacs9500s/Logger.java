/*
 * Single-method sink for log text; callers pass a null type for plain entries.
 */
package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

public interface Logger {

  public void logMessage(String message, CreditSource.Callbacks.MessageType type);
}
