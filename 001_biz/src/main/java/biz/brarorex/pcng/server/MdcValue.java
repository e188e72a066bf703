package biz.brarorex.pcng.server;

import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Specifies a set of MDC values which can be added to the standard logging
 * output pattern to allow application specific aspects to be added to log output.
 * 
 * A Logback logging configuration file can be set up to include these MDC values with
 * a log message as follows:
 * <pre>
 * &lt;appender name="STDOUT" class="ch.qos.logback.core.ConsoleAppender"&gt;
 *     &lt;encoder class="ch.qos.logback.classic.encoder.PatternLayoutEncoder"&gt;
 *       &lt;pattern&gt;%d %-5level [%-25thread] %logger{35} %X{request-id}%X{sub-request-id} - %msg%n&lt;/pattern&gt;
 *     &lt;/encoder&gt;
 *   &lt;/appender&gt;
 * </pre>
 * Note the inclusion of the %X{} pattern refering to the two MDC values you can control
 * in your log messages to keep track of requests that are being processed.
 * Values are only stored while debug logging is enabled.
 * Please ensure you call remove() on the MdcValue as part of your processing close
 * otherwise the MdcValue data will remain for the rest of application runtime or until
 * something else calls put() on the specific item.
 */
public enum MdcValue {

  /**
   * A request identifier which can be used to keep track of requests.
   */
  REQUEST_ID("request-id"),
  /**
   * A sub-request identifier which can be used to group a set of log messages
   * associated with a particular request-id - if many requests occur at the same
   * time but there is a set of key difference this can allow these follow as a sequence
   * when reviewing the logs.
   * 
   * This mdc value depends on the enclosing request-id so if a request-id is not active
   * this value is ignored.
   * 
   */
  SUB_REQUEST_ID("sub-request-id", REQUEST_ID);
  
  /**
   * Used to check whether debug logging is enabled.
   */
  private static final Logger logger = LoggerFactory.getLogger(MdcValue.class);

  /**
   * The key in the MDC map, which the logging pattern refers to as %X{key}.
   */
  private final String mdcKey;
  /**
   * Null for a top-level value. Otherwise this value is only stored while the named value is
   * present.
   */
  private final MdcValue mdcDependsOn;
 
  private MdcValue(final String mdcKey) {
    this.mdcKey = mdcKey;
    this.mdcDependsOn = null;
  }
  
  private MdcValue(final String mdcKey, final MdcValue dependsOn) {
    this.mdcKey = mdcKey;
    this.mdcDependsOn = dependsOn;
  }

  /**
   * Formats with String.format. With debug logging off, nothing is stored, so get() then returns
   * empty.
   */
  public void put(final String format, final Object ... args) {
    
    // If level debug logging is currently disabled then logger 
    // has no impact and hence skip this.
    if (!logger.isDebugEnabled()) {
      return;
    }

    putRaw(String.format(format, args));
  }

  /**
   * Add an arbitrary extra log message context information which is 
   * surround by parenthesis as a convention of this request-id extra 
   * information should have "( -extra- )" appended to the message.
   * 
   * @param value the value to add as extra information to the MDC context value associated with this MDC instance.
   */
  private void putRaw(final String value) {
    String applicationId = "";
    // A dependent value is dropped when its parent is not set in the current thread's MDC. The
    // parent's content is not used, only its presence.
    if (mdcDependsOn != null) {
      applicationId = MDC.get(mdcDependsOn.mdcKey);
      if (applicationId == null) {
        return;
      }
    }
    // The leading space and parentheses let the value follow other text in the pattern directly.
    // For example, put("%d", 42) stores " (42)".
    MDC.put(mdcKey, " ("+value+")");
  }
  
  /**
   * Perform removal of all MDC keyed values associated with this request identifier.
   */
  public void remove() {
    
    // Removing a value also removes every value that depends on it. Removing REQUEST_ID clears
    // SUB_REQUEST_ID, but not the other way round. This runs even when debug logging is off.
    Stream.of(MdcValue.values())
      // Find mdc keys that depend on the self
      .filter(mdcValue -> mdcValue.mdcDependsOn != null)
      .filter(mdcValue -> Objects.equals(mdcValue.mdcDependsOn.mdcKey, mdcKey))
      // remove these dependent keys from the MDC.
      .forEachOrdered(mdcValue -> {
        MDC.remove(mdcValue.mdcKey);
      });
    
    MDC.remove(mdcKey);
  }
  
  /**
   * Gets the current MDC value registered for this key.
   * 
   * @return current MDC value registered in the MDC context map
   */
  @VisibleForTesting
  Optional<String> get() {

    return rawValue(MDC.get(mdcKey));
  }
  
  /**
   * Extracts the value of the MDC context field which may have 
   * additional context information added to it which is surround 
   * by parenthesis.
   * 
   * @param value a value obtained from the MDC context map which may contain additional MDC information.
   * 
   * @return the extra information added to the MDC context value associated value without the parenthesis
   */
  @VisibleForTesting
  static Optional<String> rawValue(final String value) {
    // Null input or text without parentheses gives empty. Several bracketed parts are joined, so "
    // (a) (b)" gives "a, b".
    return Optional.ofNullable(StringUtils.substringsBetween(value, "(", ")"))
        .map(Arrays::stream)
        .map(s -> s.collect(Collectors.joining(", ")));
  }
  
}
