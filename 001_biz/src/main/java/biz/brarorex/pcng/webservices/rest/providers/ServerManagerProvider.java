/*
 * Hands AbstractBeanBinder the ServerManager type with the bean name "serverManager", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.ServerManager;

public class ServerManagerProvider extends AbstractBeanBinder<ServerManager> {

    public ServerManagerProvider() {
        super(ServerManager.class, "serverManager");
    }
}
