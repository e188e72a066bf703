/*
 * Rewrites the HttpOnly and Secure flags of cookies as they are added to a response. The
 * constructor turns the cookie settings into a rewrite policy once. doFilter then wraps each
 * response in an interceptor that holds that policy, and the interceptor's addCookie replaces each
 * cookie with a rewritten copy before passing it on to the real response.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.ServerConfig;

import com.google.common.base.MoreObjects;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CookieFilter is used to implement forced rewriting of Cookies set by the app server. For example, to always
 * set the Secure attribute for Cookies when behind a SSL terminating load-balancer. Or to always prevent client
 * access to secure cookies by forcing the HTTPOnly directive.
 */
public class CookieFilter implements Filter {
  private static final Logger logger = LoggerFactory.getLogger(CookieFilter.class);
  /**
   * Shared by every request and never reassigned after construction.
   */
  private final CookieRewritePolicy cookieRewritePolicy;

  public CookieFilter(final ServerConfig.CookieConfig cookieConfig) {
    Optional<Boolean> forceHttpOnly = cookieConfig.getForceHttpOnly();
    Optional<Boolean> forceSecure = cookieConfig.getForceSecure();

    cookieRewritePolicy = new CookieRewritePolicy(forceHttpOnly, forceSecure);
  }

  @Override
  public void init(final FilterConfig filterConfig) {
    logger.debug("Initialising HTTP Cookie filter: {}", cookieRewritePolicy);
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
          throws IOException, ServletException {
    // The cast assumes an HTTP response. The wrapper intercepts only addCookie, so every other
    // call reaches the real response untouched.
    final CookieResponseInterceptor wrappedResponse = new CookieResponseInterceptor(
            (HttpServletResponse) response,
            cookieRewritePolicy
    );
    chain.doFilter(request, wrappedResponse);
  }

  static class CookieRewritePolicy {
    /**
     * An empty Optional keeps the cookie's own setting, while a present value, true or false, is
     * forced onto every cookie.
     */
    private final Optional<Boolean> forceHttpOnly;
    private final Optional<Boolean> forceSecure;

    CookieRewritePolicy(final Optional<Boolean> forceHttpOnly, final Optional<Boolean> forceSecure) {
      this.forceHttpOnly = forceHttpOnly;
      this.forceSecure = forceSecure;
    }

    /**
     * When neither setting is present, cookies are passed on unchanged and no copy is made.
     */
    boolean isSet() {
      return forceHttpOnly.isPresent() || forceSecure.isPresent();
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
              .add("forceHttpOnly", forceHttpOnly.map(Object::toString).orElse("N/A"))
              .add("forceSecure", forceSecure.map(Object::toString).orElse("N/A"))
              .toString();
    }
  }

  private static class CookieResponseInterceptor extends HttpServletResponseWrapper {
    private final CookieRewritePolicy cookieRewritePolicy;

    CookieResponseInterceptor(final HttpServletResponse response, final CookieRewritePolicy cookieRewritePolicy) {
      super(response);
      this.cookieRewritePolicy = cookieRewritePolicy;
    }

    @Override
    public void addCookie(Cookie cookie) {
      cookie = cookieRewritePolicy.isSet()
              ? applyCookiePolicy(cookie, cookieRewritePolicy)
              : cookie;
      super.addCookie(cookie);
    }

    private static Cookie applyCookiePolicy(final Cookie cookie, final CookieRewritePolicy cookieRewritePolicy) {
      logger.debug("Rewrite cookie '{}' to adhere to policy: {}", cookie.getName(), cookieRewritePolicy);
      // Builds a new Cookie instead of changing the caller's, and copies the domain only when the
      // source cookie has one.
      final Cookie converted = new Cookie(cookie.getName(), cookie.getValue());

      if (cookie.getDomain() != null) {
        converted.setDomain(cookie.getDomain());
      }
      //noinspection deprecation
      converted.setComment(cookie.getComment());
      // Example: with forceSecure present as true and forceHttpOnly empty, a cookie added with
      // HttpOnly off and Secure off comes out with HttpOnly off and Secure on.
      converted.setHttpOnly(cookieRewritePolicy.forceHttpOnly.orElseGet(cookie::isHttpOnly));
      converted.setSecure(cookieRewritePolicy.forceSecure.orElseGet(cookie::getSecure));
      converted.setMaxAge(cookie.getMaxAge());
      converted.setPath(cookie.getPath());
      converted.setVersion(cookie.getVersion());

      return converted;
    }
  }
}
