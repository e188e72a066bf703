package biz.brarorex.pcng.domain.event;

import java.io.Serializable;
import java.net.URI;

import javax.annotation.Nullable;

import org.apache.commons.lang.NotImplementedException;

/**
 * This class holds all data required to successfully perform a REDIRECT action on a print job.
 *
 */
public class RedirectData implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * apiValue is what PrintEventResponse writes as redirect-type. Queue targets never write it.
   */
  public enum Type {

    /** A OS queue. */
    Queue("queue"),
    /** A "RAW" 'printer' redirect. */
    Raw("raw"),
    /** An IPP printer URL. */
    IPP("ipp"),
    /** An IPPS printer URL. */
    IPPS("ipps");

    final String apiValue;

    Type(String apiValue) {
      this.apiValue = apiValue;
    }

    public String getApiValue() {
      return apiValue;
    }
  }

  private final Type _type;
  private final String _redirectServerName;
  private final String _redirectPrinterName;
  @Nullable
  private final String _host;
  @Nullable
  private final String _port;
  @Nullable
  private final String _path;
  @Nullable
  private final Boolean _targetOverrideCost;
  @Nullable
  private final Boolean _targetOverrideFilters;

  /**
   * No validation: type and every other value may be null. Host and port presence is enforced only
   * when a PrintEventResponse is formatted.
   */
  public RedirectData(Type type,
      @Nullable String redirectServerName,
      @Nullable String redirectPrinterName,
      @Nullable String host,
      @Nullable String port,
      @Nullable String path,
      @Nullable Boolean targetOverrideCost,
      @Nullable Boolean targetOverrideFilters) {
    _type = type;
    _redirectServerName = redirectServerName;
    _redirectPrinterName = redirectPrinterName;
    _host = host;
    _port = port;
    _path = path;
    _targetOverrideCost = targetOverrideCost;
    _targetOverrideFilters = targetOverrideFilters;
  }

  /**
   * Create redirect data for an OS Queue.
   */
  public static RedirectData toOsQueue(String redirectServerName, String redirectPrinterName) {
    return new RedirectData(Type.Queue, redirectServerName, redirectPrinterName, null, null, null, null, null);
  }

  /**
   * Create redirect data for an OS Queue, with optional target override values.
   */
  public static RedirectData toOsQueue(
      String redirectServerName, String redirectPrinterName,
      @Nullable Boolean targetOverrideCost,
      @Nullable Boolean targetOverrideFilters) {
    return new RedirectData(Type.Queue, redirectServerName, redirectPrinterName, null, null, null,
        targetOverrideCost, targetOverrideFilters);
  }

  public static RedirectData toPrinter(Type type,
      String targetServerName,
      String targetPrinterName,
      String host,
      String port,
      String path) {
    return new RedirectData(type, targetServerName, targetPrinterName, host, port, path, null, null);
  }

  public static RedirectData toPrinter(String targetServerName, String targetPrinterName, URI url) {
    final Type type;
    final String host;
    final String port;
    final String path;
    switch (url.getScheme()) {
      case "raw":
        type = Type.Raw;
        host = url.getHost();
        port = String.valueOf(url.getPort());
        path = null;
        // URI.getPort is -1 when the URL has no port, so that case is rejected rather than carried
        // on as port "-1".
        if (url.getPort() == -1) {
          throw new IllegalArgumentException("Print URL missing port: " + url);
        }
        break;
      case "ipp":
        throw new NotImplementedException("IPP print URLs not yet supported");
      case "ipps":
        throw new NotImplementedException("IPPS print URLs not yet supported");
      default:
        throw new IllegalArgumentException("Unhandled print URL scheme: " + url.getScheme());
    }
    return new RedirectData(type, targetServerName, targetPrinterName, host, port, path, null, null);
  }

  /**
   * Return a new instance of RedirectData with any unset target override values taken from the given values.
   * @param validSystemStateTargetOverrideCost the cost override value to use if none is set
   * @param validSystemStateTargetOverrideFilters the filters override value to use if none is set
   * @return this instance if both override values are already set, otherwise a new instance
   */
  public RedirectData redirectDataWithMergedOverrides(boolean validSystemStateTargetOverrideCost,
                                                      boolean validSystemStateTargetOverrideFilters) {
    // When both are set there is nothing to merge and the same instance is returned. Example:
    // cost=true, filters unset, defaults (false, true) give a new instance with cost=true and
    // filters=true.
    if (_targetOverrideCost != null && _targetOverrideFilters != null) {
      return this;
    }
    // values already set on this instance take precedence
    final boolean cost = (_targetOverrideCost != null) ? _targetOverrideCost : validSystemStateTargetOverrideCost;
    final boolean filters = (_targetOverrideFilters != null) ? _targetOverrideFilters : validSystemStateTargetOverrideFilters;
    return new RedirectData(_type, _redirectServerName, _redirectPrinterName, _host, _port, _path, cost, filters);
  }

  /**
   * Never null - defaults to an OS queue
   */
  public Type getType() {
    // toString prints the raw field, so it can still show null where this returns Queue.
    if (_type == null) {
      return Type.Queue;
    }
    return _type;
  }

  /**
   * Redirect queue server name.
   */
  public String getRedirectServerName() {
    return _redirectServerName;
  }

  /**
   * Redirect printer's name.
   */
  public String getRedirectPrinterName() {
    return _redirectPrinterName;
  }

  /**
   * Host, will be null for a OS print Type.
   */
  @Nullable
  public String getHost() {
    return _host;
  }

  @Nullable
  public String getPort() {
    return _port;
  }

  @Nullable
  public String getPath() {
    return _path;
  }

  public boolean getTargetOverrideCost() {
    // An unset override reads as false here; only redirectDataWithMergedOverrides tells unset
    // apart from false.
    return (_targetOverrideCost != null && _targetOverrideCost);
  }

  public boolean getTargetOverrideFilters() {
    return (_targetOverrideFilters != null && _targetOverrideFilters);
  }

  @Override
  public String toString() {
    return "Redirect: "
        + " type: " + _type
        + ", server: " + _redirectServerName
        + ", printer: " + _redirectPrinterName
        + ", host: " + _host
        + ", port: " + _port
        + ", path: " + _path
        + ", targetOverrideCost=" + _targetOverrideCost
        + ", targetOverrideFilters=" + _targetOverrideFilters;
  }
}
