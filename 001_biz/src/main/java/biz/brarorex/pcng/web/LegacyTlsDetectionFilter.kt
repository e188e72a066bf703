package biz.brarorex.pcng.web

import biz.brarorex.pcng.webservices.servlet.AutoWiringFilter
import java.security.Security
import javax.net.ssl.SSLSession
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import mu.KotlinLogging
import org.springframework.stereotype.Component

/**
 * Detects TLS connections that use a legacy protocol or cipher and logs them. A session counts as legacy if its
 * protocol is "SSLv3", its cipher suite contains any of "NULL", "EXPORT", "RC4", "MD5", or if either of them
 * contains one of the algorithms configured in the "jdk.tls.legacyAlgorithms" security property.
 */
@Component
open class LegacyTlsDetectionFilter : AutoWiringFilter() {

  private val logger = KotlinLogging.logger {}

  /**
   * An unset property gives an empty list, so only the built-in checks apply. " RC4, DES " becomes
   * ["RC4", "DES"].
   */
  private val legacyAlgorithms: List<String> =
      (Security.getProperty("jdk.tls.legacyAlgorithms") ?: "")
          .split(',')
          .filter(String::isNotBlank)
          .map(String::trim)

  /**
   * Requests without a Jetty SSL session attribute are not inspected.
   */
  override fun doFilter(servletRequest: ServletRequest, servletResponse: ServletResponse, filterChain: FilterChain) {
    (servletRequest.getAttribute("org.eclipse.jetty.servlet.request.ssl_session") as? SSLSession)?.let {
      // At most one line is logged per request. A legacy protocol hides a legacy cipher.
      when {
        isUsingLegacyProtocol(it) -> logger.info {
          "Legacy TLS protocol ${it.protocol} in use by ${servletRequest.remoteAddr}"
        }
        isUsingLegacyCipher(it) -> logger.info {
          "Legacy TLS cipher suite ${it.cipherSuite} in use by ${servletRequest.remoteAddr}"
        }
      }
    }
    // Detection only logs, and the request always continues down the chain.
    filterChain.doFilter(servletRequest, servletResponse)
  }

  internal fun isUsingLegacyProtocol(sslSession: SSLSession): Boolean {
    return when (sslSession.protocol) {
      in listOf("SSLv3") -> true
      else -> legacyAlgorithms.asSequence().any { sslSession.protocol.contains(it, ignoreCase = true) }
    }
  }

  /**
   * The built-in markers match case-sensitively, while configured algorithms ignore case.
   */
  internal fun isUsingLegacyCipher(sslSession: SSLSession): Boolean {
    return when {
      (sslSession.cipherSuite.findAnyOf(listOf("NULL", "EXPORT", "RC4", "MD5")) != null) -> true
      else -> legacyAlgorithms.asSequence().any { sslSession.cipherSuite.contains(it, ignoreCase = true) }
    }
  }

  override fun init(filterConfig: FilterConfig?) {
    super.init(filterConfig)
    logger.debug { "initialised to detect legacy algorithms configured as: $legacyAlgorithms" }
  }

  override fun destroy() {}

}
