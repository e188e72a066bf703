/*
 * Wraps each HTTP response so that any cookie added further down the chain is swapped for a copy
 * whose httpOnly and secure flags follow the filter's init parameters. init reads the two
 * parameters once into a CookieRewritePolicy, and doFilter hands that same policy to a fresh
 * wrapper on every request. The wrapper's addCookie rebuilds a cookie only when at least one flag
 * is forced. Until init has run, the policy is none and cookies pass through unchanged.
 */
package biz.brarorex.pcng.server;

import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites application cookies to adhere to the configured 'httpOnly' and 'secure' attributes.
 * <p>
 * 'forceHttpOnly' forces all cookies to be HTTP only if set, and 'forceSecure' does likewise with
 * the 'secure' attribute.
 * <p>
 * All other request and response processing is passed on unmodified to the web container.
 */
public class CookieFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(CookieFilter.class);

    /**
     * Init-parameter names; they also serve as the labels in the policy's toString.
     */
    static final String FORCE_HTTP_ONLY = "forceHttpOnly";

    static final String FORCE_SECURE = "forceSecure";

    /**
     * Replaced in init; the default none policy forces neither flag.
     */
    private CookieRewritePolicy cookieRewritePolicy = CookieRewritePolicy.none();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // A missing parameter gives empty, meaning the flag is not forced. A present value forces
        // the flag: "true" in any case gives true, and any other value gives false. For example,
        // forceSecure="TRUE" gives Optional.of(true), while "yes" gives Optional.of(false) and
        // strips secure from every cookie.
        Optional<Boolean> forceHttpOnly = ofNullable(filterConfig.getInitParameter(FORCE_HTTP_ONLY))
                .map(value -> "true".equalsIgnoreCase(value));

        Optional<Boolean> forceSecure = ofNullable(filterConfig.getInitParameter(FORCE_SECURE))
                .map(value -> "true".equalsIgnoreCase(value));

        cookieRewritePolicy = new CookieRewritePolicy(forceHttpOnly, forceSecure);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The cast requires an HTTP response; any other ServletResponse makes it throw
        // ClassCastException.
        CookieResponseInterceptor wrappedResponse = new CookieResponseInterceptor((HttpServletResponse) response, cookieRewritePolicy);
        chain.doFilter(request, wrappedResponse);
    }

    @Override
    public void destroy() {
    }


    /**
     * 'httpOnly' and 'secure' are respectively forced to the specified value if a CookieRewritePolicy
     * attribute is present and true or false respectively.
     */
    static class CookieRewritePolicy {

        /**
         * Empty keeps the cookie's own value; a present value overrides it, whether true or false.
         */
        private final Optional<Boolean> forceHttpOnly;

        private final Optional<Boolean> forceSecure;

        static CookieRewritePolicy none() {
            return new CookieRewritePolicy(empty(), empty());
        }

        CookieRewritePolicy(Optional<Boolean> forceHttpOnly, Optional<Boolean> forceSecure) {
            this.forceHttpOnly = forceHttpOnly;
            this.forceSecure = forceSecure;
        }

        /**
         * When false, addCookie passes the caller's cookie object on as is and skips building a
         * copy.
         */
        boolean isSet() {
            return forceHttpOnly.isPresent() || forceSecure.isPresent();
        }

        @Override
        public String toString() {
            // Absent flags print as "N/A", so a log line shows which flags are forced and which
            // are left alone.
            return MoreObjects.toStringHelper(this)
                    .add(FORCE_HTTP_ONLY, forceHttpOnly.map(v -> v.toString()).orElse("N/A"))
                    .add(FORCE_SECURE, forceSecure.map(v -> v.toString()).orElse("N/A"))
                    .toString();
        }
    }


    private static class CookieResponseInterceptor extends HttpServletResponseWrapper {

        private final CookieRewritePolicy cookieRewritePolicy;

        CookieResponseInterceptor(HttpServletResponse response, CookieRewritePolicy cookieRewritePolicy) {
            super(response);
            this.cookieRewritePolicy = cookieRewritePolicy;
        }

        @Override
        public void addCookie(Cookie cookie) {
            // The caller's Cookie is never changed; when a flag is forced, only the rewritten copy
            // reaches the container.
            super.addCookie(cookieRewritePolicy.isSet() ?
                    applyCookiePolicy(cookie, cookieRewritePolicy)
                    : cookie);
        }

        private static Cookie applyCookiePolicy(Cookie cookie, CookieRewritePolicy cookieRewritePolicy) {
            logger.debug("Rewrite cookie '{}' to adhere to policy: {}", cookie.getName(), cookieRewritePolicy);

            // Name and value go through the constructor, which validates the name.
            Cookie converted = new Cookie(cookie.getName(), cookie.getValue());

            // Cookie.setDomain lower-cases its argument, so a null domain is skipped instead of
            // being passed in.
            if (cookie.getDomain() != null) {
                converted.setDomain(cookie.getDomain());
            }
            converted.setComment(cookie.getComment());

            // orElseGet falls back to the original flag. With forceHttpOnly empty, an httpOnly
            // cookie stays httpOnly; with forceHttpOnly=false, it becomes false whatever the
            // original was.
            converted.setHttpOnly(cookieRewritePolicy.forceHttpOnly.orElseGet(() -> cookie.isHttpOnly()));
            converted.setSecure(cookieRewritePolicy.forceSecure.orElseGet(() -> cookie.getSecure()));
            // Max age, path and version are copied so that expiry and scope match the original;
            // attributes not set here do not carry over to the copy.
            converted.setMaxAge(cookie.getMaxAge());
            converted.setPath(cookie.getPath());
            converted.setVersion(cookie.getVersion());

            return converted;
        }
    }
}
