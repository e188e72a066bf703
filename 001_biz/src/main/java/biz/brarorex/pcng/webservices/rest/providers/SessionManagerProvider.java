/*
 * Hands AbstractBeanBinder the SessionManager type with the bean name "sessionManager", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.SessionManager;

public class SessionManagerProvider extends AbstractBeanBinder<SessionManager> {

    public SessionManagerProvider() {
        super(SessionManager.class, "sessionManager");
    }
}
