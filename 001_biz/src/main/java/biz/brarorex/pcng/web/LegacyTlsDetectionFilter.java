package biz.brarorex.pcng.web;

import biz.brarorex.pcng.webservices.servlet.AutoWiringFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSession;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.io.EndPoint;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This filter is used to detect inbound connections establishing secure connections using legacy TLS protocols/ciphers.
 * It only produces diagnostic logging on detection; it is not intended to be used to block this traffic.
 * <p/>
 * This filter requires running on a Jetty server for it to inspect the TLS session details of connecting users, so it
 * is used as a diagnostic-only capability. We use the legacy cipher and algorithm list specified by the Java security
 * configuration file property "jdk.tls.legacyAlgorithms".
 */
@Component
public class LegacyTlsDetectionFilter extends AutoWiringFilter {
  private static final Logger logger = LoggerFactory.getLogger(LegacyTlsDetectionFilter.class);
  private final List<String> legacyAlgorithms;

  public LegacyTlsDetectionFilter() {
    // Read once, at construction; later changes to the security property are not seen.
    String algorithms = Security.getProperty("jdk.tls.legacyAlgorithms");
    // An unset property yields an empty list, so only the fixed checks below apply.
    if (algorithms == null) {
      algorithms = "";
    }
    // "a, b,,c" gives [a, b, c]: blank entries are dropped and the rest are trimmed.
    legacyAlgorithms = Arrays.stream(algorithms.split(","))
        .filter(org.apache.commons.lang.StringUtils::isNotBlank)
        .map(StringUtils::trim).collect(Collectors.toList());
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {
    // Jetty stores the TLS session under this attribute. On plain HTTP or another server it is
    // absent, and nothing is logged.
    EndPoint.SslSessionData sslData = Optional.ofNullable(servletRequest.getAttribute("org.eclipse.jetty.io.Endpoint.SslSessionData"))
        .map(EndPoint.SslSessionData.class::cast)
        .orElse(null);
    SSLSession sslSession = sslData != null ? sslData.sslSession() : null;

    if (sslSession != null) {
      // At most one line is logged per request. The cipher is checked only when the protocol is
      // not flagged.
      if (isUsingLegacyProtocol(sslSession)) {
        logger.info("Detected connection using deprecated TLS protocol from '{}': {}", servletRequest.getRemoteHost(), sslSession.getProtocol());
      } else if (isUsingLegacyCipher(sslSession)) {
        logger.info("Detected connection using deprecated TLS cipher-suite from '{}': {}", servletRequest.getRemoteHost(), sslSession.getCipherSuite());
      }
    }

    // Continue with the filter chain
    filterChain.doFilter(servletRequest, servletResponse);
  }

  private boolean isUsingLegacyProtocol(SSLSession sslSession) {
    // Upper-casing lets "SSLv3" and configured entries match regardless of case. Entries match as
    // substrings.
    final String protocol = sslSession.getProtocol().toUpperCase();
    if ("SSLV3".equals(protocol)) {
      return true;
    }
    for (final String algorithm : legacyAlgorithms) {
      if (protocol.contains(algorithm.toUpperCase())) {
        return true;
      }
    }
    return false;
  }

  private boolean isUsingLegacyCipher(SSLSession sslSession) {
    final String cipherSuite = sslSession.getCipherSuite();
    // These fixed markers flag a suite even when the security property lists nothing.
    if (cipherSuite.contains("NULL") || cipherSuite.contains("EXPORT") || cipherSuite.contains("RC4") || cipherSuite.contains("MD5")) {
      return true;
    }
    for (final String algorithm : legacyAlgorithms) {
      if (sslSession.getCipherSuite().toUpperCase().contains(algorithm.toUpperCase())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void init(@Nullable final FilterConfig filterConfig) throws ServletException {
    super.init(filterConfig);
    logger.debug("initialised to detect legacy algorithms configured as: {}", legacyAlgorithms);
  }
}
