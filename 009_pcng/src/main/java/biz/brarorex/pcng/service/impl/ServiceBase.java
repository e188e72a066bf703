/*
 * Base for services, holding an injected application log manager and reading the current user from
 * per-thread details.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ThreadDetails;

public class ServiceBase {
    private ApplicationLogManager _applicationLogManager;

    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    public String getCurrentApplicationUser() {
        String user = (String) ThreadDetails.getValue("USER");
        // A thread with no USER value reports "[system]".
        return user != null ? user : "[system]";
    }
}
