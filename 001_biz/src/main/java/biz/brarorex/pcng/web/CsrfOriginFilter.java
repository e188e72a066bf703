package biz.brarorex.pcng.web;

import biz.brarorex.pcng.util.ApplicationException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>CSRF checks using the origin header</h1>
 * <p>
 * A filter which attempts to mitigate CSRF attacks by validating that the source of a request comes from the same
 * origin as its target, or from a configured allowed domain.
 */
public class CsrfOriginFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(CsrfOriginFilter.class);

    /**
     * Minimum character length that allowed domain patterns should start from.
     */
    private static final int MINIMUM_LENGTH_FOR_ALLOWED_DOMAIN = 5;

    static final String HTTP_ORIGIN = "Origin";
    static final String HTTP_REFERER = "Referer";
    static final String HTTP_HOST = "Host";
    static final String HTTP_X_FORWARDED_HOST = "X-Forwarded-Host";

    /**
     * Whether or not we are going to include CSRF check in this filter.
     */
    private final boolean validateRequestOrigin;

    /**
     * If true, deny requests where the Origin cannot be found from the client requests, and log the request.
     * Else, on missing Origin header, allow the request to continue processing.
     */
    private final boolean denyUnknownOrigin;

    /**
     * List of domain patterns used to customize the allowed source URIs
     */
    private final List<String> allowedDomains;

    /**
     * Constructs an CsrfOriginFilter object which can be added to the filter chain to filter HTTP requests.
     */
    public CsrfOriginFilter(final boolean validateRequestOrigin, final boolean denyUnknownOrigin, final List<String> allowedDomains) {
        this.validateRequestOrigin = validateRequestOrigin;
        this.denyUnknownOrigin = denyUnknownOrigin;
        this.allowedDomains = new ArrayList<>();
        this.allowedDomains.addAll(allowedDomains);
    }

    @Override
    public void init(final FilterConfig filterConfig) {
        logger.debug("Initialising CSRF Check filter: denyUnknownOrigin={}", denyUnknownOrigin);
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest httpReq = (HttpServletRequest) request;
        final HttpServletResponse httpResp = (HttpServletResponse) response;

        //short-circuit if:
        // - this check is feature flagged to false
        // - the request is for a safe method because such requests shouldn't change anything
        if (!validateRequestOrigin || isSafeMethod(httpReq)) {
            chain.doFilter(request, response);
        } else {
            final URI sourceURI = getRequestSource(httpReq).orElse(null);
            if (sourceURI == null) {
                // Neither an Origin nor a Referer header was sent
                if (denyUnknownOrigin) {
                    final String accessDeniedReason =
                            String.format("CSRF validation: requests from unknown origin without %s or %s headers", HTTP_ORIGIN, HTTP_REFERER);
                    logger.error(accessDeniedReason);
                    httpResp.sendError(HttpServletResponse.SC_FORBIDDEN, accessDeniedReason);
                } else {
                    logger.debug("Allow request from unknown origin: {}", httpReq);
                    chain.doFilter(request, response);
                }
                return;
            }

            // Origin/Referer need to match the target URI
            final URI targetOrigin = getTargetOrigin(httpReq)
                    .orElseGet(() -> getURI(httpReq.getRequestURI())
                            .orElseThrow(() -> new ApplicationException("CSRF Validation: Unable to detect target URI for request:" + httpReq)));

            if (!uriMatches(sourceURI, targetOrigin) && !isOriginUriAllowedByConfig(sourceURI)) {
                logger.warn("Deny request to '{}' due to origin mismatch, Origin: {}, Referer: {}, Target: {}", sourceURI,
                        httpReq.getHeader(HTTP_ORIGIN), httpReq.getHeader(HTTP_REFERER), targetOrigin);
                final String accessDeniedReason = "CSRF validation: target and origin don't match";
                logger.error(accessDeniedReason);
                httpResp.sendError(HttpServletResponse.SC_FORBIDDEN, accessDeniedReason);
            } else {
                chain.doFilter(request, response);
            }
        }
    }

    private boolean isOriginUriAllowedByConfig(URI sourceURI) {
        if (allowedDomains.isEmpty()) {
            return false;
        }
        if (StringUtils.isBlank(sourceURI.getHost())) {
            return false;
        }
        for (String domain : allowedDomains) {
            if (StringUtils.isBlank(domain)) {
                continue;
            }
            if (domain.length() < MINIMUM_LENGTH_FOR_ALLOWED_DOMAIN) {
                logger.debug("\"{}\" is not allowed as an allowed domain. Expected minimum length: {} characters", domain, MINIMUM_LENGTH_FOR_ALLOWED_DOMAIN);
                continue;
            }
            if (hostMatchesDomain(sourceURI.getHost().toLowerCase(), domain.toLowerCase())) {
                logger.debug("CSRF check: Origin {} is allowed because \"{}\" has been configured as an allowed domain.", sourceURI, domain);
                return true;
            }
        }
        return false;
    }

    private static boolean hostMatchesDomain(final String host, final String domain) {
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Checks if the incoming request is a safe method. Every method other than POST, PUT and DELETE
     * is treated as safe.
     *
     * @param httpReq the HttpServletRequest object
     * @return true if it's safe, false otherwise.
     */
    private boolean isSafeMethod(final HttpServletRequest httpReq) {
        switch (httpReq.getMethod().toUpperCase()) {
            case "POST":
            case "PUT":
            case "DELETE":
                return false;
            default:
                return true;
        }
    }

    private boolean uriMatches(final URI sourceURI, final URI targetOrigin) throws MalformedURLException {
        return Objects.equals(targetOrigin.getScheme(), sourceURI.getScheme()) &&
                // PROTOCOL://AUTHORITY/PATHQUERYFRAGMENT

                // AUTHORITY
                Objects.equals(targetOrigin.getHost(), sourceURI.getHost()) && resolveUndefinedPortToDefault(targetOrigin) == resolveUndefinedPortToDefault(sourceURI);
    }

    private int resolveUndefinedPortToDefault(URI uri) throws MalformedURLException {
        final int undefinedHttpPort = -1;
        return uri.getPort() != undefinedHttpPort ? uri.getPort() : uri.toURL().getDefaultPort();
    }

    private Optional<URI> getRequestSource(final HttpServletRequest request) {
        String source = request.getHeader(HTTP_ORIGIN);
        if (StringUtils.isBlank(source)) {
            //some (older) browsers don't have the Origin header
            source = request.getHeader(HTTP_REFERER);
        }
        return getURI(source);
    }

    /**
     * Reconstruct the origin component of HTTP target request (PROTOCOL://AUTHORITY).
     * Authority is preferentially reconstructed from either the X-Forwarded-Host or HOST
     * HTTP request header.
     *
     * @param request the target http request
     * @return a URI containing the origin component of a HTTP request.
     */
    private Optional<URI> getTargetOrigin(final HttpServletRequest request) {
        String target = request.getHeader(HTTP_X_FORWARDED_HOST);
        if (StringUtils.isBlank(target)) {
            target = request.getHeader(HTTP_HOST);
        }

        if (StringUtils.isBlank(target)) {
            // Fall back to the server name and port of the request
            target = request.getServerName() + ":" + request.getServerPort();
        }
        return Optional.of(target)
                .map(hostWithPort -> URI.create(request.getScheme() + "://" + hostWithPort));
    }

    private Optional<URI> getURI(@Nullable final String target) {
        if (target != null) {
            return Optional.of(URI.create(target));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public void destroy() {
        logger.debug("Shutdown");
    }
}
