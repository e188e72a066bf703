package biz.brarorex.pcng.plugin;

import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Helper handed to PluginUtilsPlugin instances. The same instance may be used from many plugin
 * threads.
 */
public class PluginUtilsImpl implements PluginUtilsPlugin.PluginUtils {

  private static final Logger logger = LoggerFactory.getLogger(PluginUtilsImpl.class);

  private final ApplicationContext _ctx;

  public PluginUtilsImpl(ApplicationContext ctx) {
    _ctx = ctx;
  }

  @Override
  public Connection getDatabaseConnection() throws SQLException {
    // Opens a new connection on every call and returns it to the caller.
    return SchemaUtils.openConnection(ServerConfig.getInstance().getBootConfig());
  }

  /**
   * A space means the separator has not been detected yet. It is detected once, so later changes
   * to the default locale are not picked up.
   */
  private volatile char _csvSeparator = ' ';

  @Override
  public void writeCSVLine(final Writer w, final Object... values) throws IOException {

    // Detect the local CSV field separator that spreadsheet apps (ie Excel)
    // will use by default. Note if the decimal separator is a comma, then
    // the default value separator here will be a semi-colon ...
    if (_csvSeparator == ' ') {
      char decimalSeperator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
      // For example, a locale with decimal "," gets ";" as its separator, and one with decimal "."
      // gets ",".
      _csvSeparator = decimalSeperator == ',' ? ';' : ',';
    }
    char csvSeparator = _csvSeparator;

    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        w.write(csvSeparator);
      }

      String value;
      Object objValue = values[i];
      if (objValue instanceof String) {
        value = (String) objValue;
      } else {
        // A null value is written as an empty field.
        value = objValue == null ? null : objValue.toString();
      }
      w.write(escapeCSVField(value));
    }
    // The line ends with the platform line separator, for example CRLF on Windows.
    w.write(SystemUtils.LINE_SEPARATOR);
  }

  /**
   * This is a cheap method that handles the most common cases. It may be up to the plugin writer
   * to do any data validation where required.
   *
   * @param value The field value.
   * @return CSV safe value
   */
  private String escapeCSVField(String value) {

    // Null and empty both become an empty, unquoted field, so the output cannot tell them apart.
    if (value == null || value.isEmpty()) return "";

    boolean needsQuoting = false;

    // Quotes are doubled, so a"b becomes "a""b". Once quoting is needed, the remaining checks are
    // skipped.
    if (value.indexOf('"') >= 0) {
      needsQuoting = true;
      value = value.replace("\"", "\"\"");
    }
    if (!needsQuoting) {
      if (value.indexOf(',') >= 0) {
        needsQuoting = true;
      }
    }
    if (!needsQuoting) {
      // Both "," and ";" force quoting, whichever separator the locale chose.
      if (value.indexOf(';') >= 0) {
        needsQuoting = true;
      }
    }
    if (!needsQuoting) {
      if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
        needsQuoting = true;
      }
    }
    if (needsQuoting) {
      value = "\"" + value + "\"";
    }
    return value;
  }

  /**
   * Looks up the log manager bean by name on every call. Any failure, including a missing bean, is
   * logged here and never reaches the plugin.
   */
  private void performAppLog(ApplicationLogLevelEnum level, final String logMessage) {
    try {
      ApplicationLogManager lm =
          (ApplicationLogManager) _ctx.getBean("applicationLogManager");
      lm.logRaw("", level, logMessage);
    } catch (Exception e) {
      logger.error("Error performing log: {}", e.getMessage(), e);
    }
  }

  @Override
  public void appLogError(final String logMessage) {
    performAppLog(ApplicationLogLevelEnum.ERROR, logMessage);
  }

  @Override
  public void appLogInfo(final String logMessage) {
    performAppLog(ApplicationLogLevelEnum.INFORMATION, logMessage);
  }

  @Override
  public void appLogWarn(final String logMessage) {
    performAppLog(ApplicationLogLevelEnum.WARNING, logMessage);
  }

  private final AtomicInteger _threadCounter = new AtomicInteger(0);

  @Override
  public void runAsync(final Runnable runnable) {
    // Gives each thread a unique name, starting from plugin-helper-async-1.
    String newThreadName = "plugin-helper-async-" + _threadCounter.incrementAndGet();

    // (Directly) running the specified runnable in a thread. Note that no
    // sorting/extra thread pool capability is provided here. A plugin
    // should manage task management accordingly.
    Runnable wrapper =
        () -> {
          logger.debug("Starting async task");
          try {
            runnable.run();
            logger.debug("Completed async task");
          } catch (Throwable e) {
            logger.error(
                "Error occurred running async process: {}. {}", runnable, e.getMessage(), e);
          }
        };

    logger.debug("Creating thread '{}' for async task: {}", newThreadName, runnable);

    // Daemon threads do not keep the JVM running. Priority 3 is below Thread.NORM_PRIORITY (5).
    // The wrapper catches every Throwable, so none reaches the uncaught exception handler.
    Thread t = new Thread(wrapper, newThreadName);
    t.setDaemon(true);
    t.setPriority(3);
    t.start();
  }
}
