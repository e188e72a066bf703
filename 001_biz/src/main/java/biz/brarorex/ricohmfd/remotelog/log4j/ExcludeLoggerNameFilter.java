/*
 * Log4j filter that denies events whose logger name starts with the given prefix. Returning ACCEPT
 * for all other events ends the filter chain.
 */
package biz.brarorex.ricohmfd.remotelog.log4j;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class ExcludeLoggerNameFilter extends Filter {

    private final String loggerName;

    public ExcludeLoggerNameFilter(final String loggerName) {
        this.loggerName = loggerName;
    }

    public int decide(final LoggingEvent loggingEvent) {
        return loggingEvent.getLoggerName().startsWith(loggerName) ? Filter.DENY : Filter.ACCEPT;
    }

}
