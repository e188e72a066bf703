/*
 * Checks whether the current web request's session holds a given access right, by taking the
 * request from the Togglz thread-local holder, finding its Tapestry engine and then its Visit.
 * Returns false instead of throwing when there is no request or no engine, or the visit isn't a
 * Visit.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.togglz.servlet.util.HttpServletRequestHolder;

@Service
public class AuthorizationChecker
{
    public boolean isAccessible (AccessRight accessRight)
    {
        HttpServletRequest req = HttpServletRequestHolder.get();

        if (req == null)
        {
            // no current request
            return false;
        }

        WebEngine engine = WebUtils.getTapestryEngineFromRequest(req);

        if (engine == null)
        {
            // no web engine for this request
            return false;
        }

        if (!(engine.getVisit() instanceof Visit))
        {
            return false;
        }

        Visit visit = (Visit)engine.getVisit();
        return visit.getAccessRights().hasAccessRight(accessRight);
    }
}
