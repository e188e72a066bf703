package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

/**
 * A base interface for logging messages
 */
public interface Logger
{
    /**
     * Log a message at the specified level
     * @param message the message to log
     * @param level the level
     */
    void logMessage(String message, CreditSource.Callbacks.MessageType level);
}
