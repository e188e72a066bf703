package com.papercut.server.lang.service;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * Writes entries to the application log. The log, logInfo, logWarn and logError methods take a
 * message key resolved against the calling class's message bundle, with args filling its
 * placeholders; logRaw takes the finished message text.
 */
public interface ApplicationLog {

    /**
     * Logs an already formatted message.
     *
     * @param serverName the server the entry comes from (optional; or <code>null</code>)
     */
    void logRaw(@Nullable String serverName, ApplicationLogLevelEnum level, String message);

    void log(Class<?> callingClass, ApplicationLogLevelEnum level, String messageKey, String... args);

    /**
     * As {@link #log(Class, ApplicationLogLevelEnum, String, String...)}, recording the entry
     * against the given server.
     */
    void log(String serverName, Class<?> callingClass, ApplicationLogLevelEnum level, String messageKey, String... args);

    void logInfo(Class<?> callingClass, String messageKey, String... args);

    void logWarn(Class<?> callingClass, String messageKey, String... args);

    void logError(Class<?> callingClass, String messageKey, String... args);

    /**
     * Counts the log entries matching the filters. Every filter may be null.
     */
    int countLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel,
                        @Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText);
}
