package biz.brarorex.ricohmfd.utils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** General Logging Utilities */
public class LogUtils {

    private static final PatternLayout LOG_PATTERN_EMU = new PatternLayout("%d{ISO8601} %5p %c{1}:%L - %m [%t]%n");
    private static final PatternLayout LOG_PATTERN_DEVICE = new PatternLayout("%d{ISO8601} %5p %c{1} - %m [%t]%n");

    private static boolean _initialized = false;

    /** Configure Logging */
    public static synchronized void initLogging(boolean debug) {
        if (_initialized)
            return;

        final PatternLayout layout;
        if (RicohUtils.runningInEmulator()) {
            layout = LOG_PATTERN_EMU;
        }

        else {
            layout = LOG_PATTERN_DEVICE;
        }

        // Reset Log4J to remove any previous configration
        LogManager.resetConfiguration();

        // always output to the console
        final boolean alwaysOutputToConsole = true;
        if (!RicohUtils.runningInEmulator()) {
        }

        if (alwaysOutputToConsole) {
            ConsoleAppender ca = new ConsoleAppender(layout);
            ca.activateOptions();
            Logger.getRootLogger().addAppender(ca);
        }

        Logger.getRootLogger().setLevel(debug ? Level.DEBUG : Level.INFO);
        _initialized = true;
    }

    public static synchronized void closeLogging() {
        _initialized = false;
        LogManager.resetConfiguration();
    }

    /**
     * This is a utility class. To avoid users creation instances of this class
     * the constructor is private.
     */
    private LogUtils() {
    }
}
