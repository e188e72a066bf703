package com.papercut.server.lang.helper;

import java.util.Collection;

import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Adds (or replaces) a logger for each name at the given level, writing to the given
     * appenders. The caller applies the change with {@code LoggerContext.updateLoggers()}.
     */
    public static void addLoggers(String[] loggerNames, Level level, Collection<Appender> appenders,
            Configuration config) {
        for (String loggerName : loggerNames) {
            LoggerConfig loggerConfig = new LoggerConfig(loggerName, level, false);
            for (Appender appender : appenders) {
                loggerConfig.addAppender(appender, level, null);
            }
            config.removeLogger(loggerName);
            config.addLogger(loggerName, loggerConfig);
        }
    }

    /**
     * Logs an error with the message (formatted with the arguments, slf4j style). For a SOAP fault
     * the fault code and reason are logged too.
     */
    public static void logSOAPFaultException(String message, Exception e, Logger logger, Object... args) {
        String formatted = MessageFormatter.arrayFormat(message, args).getMessage();
        SOAPFault fault = e instanceof SOAPFaultException soapFault ? soapFault.getFault() : null;
        if (fault != null) {
            logger.error("{} SOAP fault code: {}, reason: {}", formatted, fault.getFaultCode(), fault.getFaultString(),
                    e);
        } else {
            logger.error(formatted, e);
        }
    }
}
