/*
 * Receives log text plus a message type that may be null.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

public interface Logger {
    void logMessage(String message, CreditSource.Callbacks.MessageType type);
}
