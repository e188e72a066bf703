package com.papercut.server.snmp;

/**
 * An SNMP request that the device answered with an error, or that could not be completed.
 */
public class SNMP4JException extends Exception {

    public SNMP4JException(String message) {
        super(message);
    }

    public SNMP4JException(String message, Throwable cause) {
        super(message, cause);
    }
}
