/*
 * Turns exceptions from the health and statistics controllers in this package into JSON error
 * maps. Each map carries a "status" string such as "404 - Not Found" and a human-readable
 * "message". For not-found errors it also lists every supported monitoring URL. To build that list
 * it reads all registered request mappings and keeps those under /health or /stats. It then
 * expands {selector} placeholders from the injected reporters and supports-format/{type}
 * placeholders from the web-print MIME aliases.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.status.Status;
import biz.brarorex.pcng.server.config.web.SystemHealthPermissionsInterceptor;
import biz.brarorex.pcng.service.impl.webprint.WebPrintMIMETypeAliasHelper;
import biz.brarorex.pcng.service.status.Reporter;
import biz.brarorex.pcng.web.components.ManualLink;

import com.google.common.collect.ImmutableMap;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.pattern.PathPattern;

/**
 * Scoped to this package, so exceptions thrown by controllers elsewhere are not handled here.
 */
@ControllerAdvice(basePackages = "biz.brarorex.pcng.webservices.rest.controllers.status")
public class DefaultWebExceptionHandler {
    /**
     * Source of every registered mapping, read when building the list of supported URLs.
     */
    @Autowired
    private RequestMappingHandlerMapping requestMappingHandlerMapping;

    /**
     * Each reporter supplies one selector value that replaces {selector} in listed URLs.
     */
    @Autowired
    private Collection<Reporter<? extends Status>> reporters;

    /**
     * The message echoes the requested URL and shows where the authorization parameter goes, so a
     * caller can see how to retry.
     */
    @ExceptionHandler(SystemHealthPermissionsInterceptor.UnauthorizedAccessException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public Map<String, Object> handleUnauthorized(final HttpServletRequest request) {
        String message = String.format(
                "Access to system health URLs requires a valid authorization key, Eg: %s?%s=XXXXXXXXXXX. " +
                        "Your unique authorization key is available in the Admin interface under Options > Advanced.",
                request.getRequestURL(), "Authorization");
        return errorResponse(message, HttpStatus.UNAUTHORIZED);
    }

    /**
     * The exception's localized message is appended, so the caller learns which part of the
     * request was out of range.
     */
    @ExceptionHandler(SystemStatisticsController.RequestOutOfRange.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public Map<String, Object> handleBadRequest(final Exception ex) {
        String message = String.format("The request is invalid. %s", ex.getLocalizedMessage());
        return errorResponse(message, HttpStatus.BAD_REQUEST);
    }

    /**
     * Handles both unmatched URLs and unknown health selectors with the same 404 body.
     */
    @ExceptionHandler(value = {NoHandlerFoundException.class, SystemHealthController.NoSuchHealthEndpointException.class})
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public Map<String, Object> handleNotFound(final HttpServletRequest request) {
        String message = String.format(
                "The specified monitoring URL %s does not exist. For more information, see the PaperCut System Health interface reference: %s",
                request.getRequestURL(),
                manualLink(getBaseUrl(request)));

        // Adds a "urls" entry beside status and message, holding the numbered list of valid
        // endpoints built against the same base URL.
        return ImmutableMap.<String, Object>builder()
                .putAll(errorResponse(message, HttpStatus.NOT_FOUND))
                .put("urls", supportedEndpoints(getBaseUrl(request)))
                .build();
    }

    /**
     * Produces the two-key body shared by all handlers, for example status "400 - Bad Request".
     */
    private static Map<String, Object> errorResponse(final String message, final HttpStatus httpStatus) {
        return ImmutableMap
                .of("status", httpStatusMessage(httpStatus), "message", message);
    }

    private static String getBaseUrl(final HttpServletRequest request) {
        return StringUtils.removeEnd(request.getRequestURL().toString(), request.getPathInfo());
    }

    private static String manualLink(final String path) {
        return path + ManualLink.buildManualLink("common/tools-monitor-system-health-api");
    }

    /**
     * The counter must be mutable inside the lambda, which is why an AtomicInteger holds it. URLs
     * are de-duplicated and sorted before numbering, so numbers follow alphabetical order. Keys
     * are padded to two characters (" 1" … " 9", "10"), so the TreeMap's string order matches the
     * numeric order up to 99 entries.
     */
    private Map<String, String> supportedEndpoints(final String baseUrl) {
        final AtomicInteger index = new AtomicInteger(1);
        return requestMappingHandlerMapping.getHandlerMethods().keySet()
                .stream()
                .map(RequestMappingInfo::getPathPatternsCondition)
                .filter(Objects::nonNull)
                .flatMap(patternsRequestCondition -> patternsRequestCondition.getPatterns().stream())
                .map(PathPattern::getPatternString)
                .filter(pattern -> pattern.startsWith("/health") || pattern.startsWith("/stats"))
                .flatMap(this::resolveSelectors)
                .flatMap(this::resolveFileFormats)
                .map(pattern -> baseUrl + pattern)
                .distinct()
                .sorted()
                .collect(Collectors.toMap(
                        url -> String.format("%2d", index.getAndIncrement()), Function.identity(), (oldVal, newVal) -> newVal, TreeMap::new));
    }

    /**
     * One pattern becomes one URL per reporter. Duplicate selectors collapse through distinct(),
     * and with no reporters a {selector} pattern yields nothing.
     */
    private Stream<String> resolveSelectors(final String pattern) {
        final String selectorPattern = "{selector}";
        if (StringUtils.contains(pattern, selectorPattern)) {
            return reporters.stream()
                    .map(reporter -> StringUtils.replace(pattern, selectorPattern, reporter.getSelector()))
                    .distinct();
        } else {
            return Stream.of(pattern);
        }
    }

    /**
     * Only patterns containing "supports-format/{type}" are expanded, one per MIME-type alias; any
     * other {type} occurrence is left as it is.
     */
    private Stream<String> resolveFileFormats(final String pattern) {
        final String selectorPattern = "{type}";
        if (StringUtils.contains(pattern, "supports-format/" + selectorPattern)) {
            return WebPrintMIMETypeAliasHelper.getAllMimeTypesAliases()
                    .stream()
                    .map(type -> StringUtils.replace(pattern, selectorPattern, type))
                    .distinct();
        } else {
            return Stream.of(pattern);
        }
    }

    /**
     * Combines the numeric code and reason phrase, for example 401 becomes "401 - Unauthorized".
     */
    private static String httpStatusMessage(final HttpStatus httpStatus) {
        return String.format("%d - %s", httpStatus.value(), httpStatus.getReasonPhrase());
    }
}
