package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.togglz.servlet.util.HttpServletRequestHolder;

/**
 * This service is used to provide authorization information for access to the website.
 * <p>
 * To check permissions:
 * <pre>
 *   &#64;Autowired
 *   private AuthorizationChecker authorizationChecker;
 * 
 *   if (authorizationChecker.isAccessible(accessRight)) {
 *     // Do something
 *   }
 * </pre>
 * 
 */
@Service
public class AuthorizationChecker {

  /**
   * Check if an action is accessible to the current user.
   * @param accessRight the access required.
   * @return if the action is allowed for the current user.
   */
  public boolean isAccessible(AccessRight accessRight) {
    // Null when no request is bound to this thread, so calls from outside a web request are always
    // denied.
    HttpServletRequest req = HttpServletRequestHolder.get();
    if (req == null) { 
      return false;
    }
    
    WebEngine engine = WebUtils.getTapestryEngineFromRequest(req);
    if (engine == null) {
      return false;
    }
    Object visitObject = engine.getVisit();
    // The instanceof test also rejects a null visit, so a request with no visit is denied instead
    // of throwing.
    if (!(visitObject instanceof Visit)) {
      return false;
    }
    Visit visit = (Visit) visitObject;
    
    return visit.getAccessRights().hasAccessRight(accessRight);
  }
}
