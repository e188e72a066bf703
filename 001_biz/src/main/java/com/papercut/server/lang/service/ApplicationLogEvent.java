package com.papercut.server.lang.service;

/**
 * Published when an entry is written to the application log, so that listeners (for example
 * admin notifications) can react to it.
 */
public class ApplicationLogEvent {

    private final String message;
    private final ApplicationLogLevelEnum level;

    public ApplicationLogEvent(String message, ApplicationLogLevelEnum level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public ApplicationLogLevelEnum getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "ApplicationLogEvent[" + level + ": " + message + "]";
    }
}
