/*
 * Servlet that extracts the nonce from a /verify/ request URI and forwards it internally, not by
 * redirect, to /user with the nonce as a query parameter. URIs that don't match get 404, and any
 * exception is logged and turned into 500.
 */
package biz.brarorex.pcng.web.emailverification;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards legacy /verify/&lt;nonce&gt; links to the user page, passing the nonce as a query
 * parameter.
 */
public class EmailVerificationLinkRedirector extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(EmailVerificationLinkRedirector.class);

    /**
     * (.+) needs at least one character and takes everything after the prefix, slashes included:
     * "/verify/ab/c" gives the nonce "ab/c", while "/verify/" gives 404.
     */
    private static final Pattern FIND_NONCE_PATTERN = Pattern.compile("^/verify/(.+)$");

    private static final long serialVersionUID = -8536993042844114298L;

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        try {
            Matcher m = FIND_NONCE_PATTERN.matcher(request.getRequestURI());
            if (m.matches()) {
                String nonce = m.group(1);
                // queryParam encodes the value, so the nonce "abc" builds "/user?nonce=abc".
                String target = UriBuilder.fromUri("/").path("user").queryParam("nonce", nonce).build().toString();
                request.getRequestDispatcher(target).forward(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
