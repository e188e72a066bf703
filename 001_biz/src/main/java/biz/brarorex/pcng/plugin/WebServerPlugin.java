/*
 * Plugins get a WebServer in a hook to register servlet classes and ports.
 */
package biz.brarorex.pcng.plugin;

import jakarta.servlet.Servlet;

public interface WebServerPlugin extends Plugin {
    void preStartupHook(WebServer webServer);

    interface WebServer {
        void addServlet(Class<? extends Servlet> servletClass, String urlMapping);

        void listenOnPort(int port);
    }
}
