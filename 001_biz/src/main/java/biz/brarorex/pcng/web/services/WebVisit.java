/*
 * Finds the Tapestry Visit for a servlet request through the Tapestry engine tied to that request.
 * When the request has no engine, it logs at debug level and returns null.
 */
package biz.brarorex.pcng.web.services;

import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WebVisit {

    private static final Logger logger = LoggerFactory.getLogger(WebVisit.class);

    @Nullable
    public Visit getVisit(final HttpServletRequest req) {
        WebEngine engine = WebUtils.getTapestryEngineFromRequest(req);
        if (engine != null) {
            return engine.getVisit();
        } else {
            logger.debug("No visit session found for: {}", req);
            return null;
        }
    }
}
