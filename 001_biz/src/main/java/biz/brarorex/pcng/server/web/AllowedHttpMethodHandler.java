/*
 * Jetty handler wrapper that passes a request down the chain only when its HTTP method is in the
 * server config's allowed list, and otherwise answers 405.
 */
package biz.brarorex.pcng.server.web;

import biz.brarorex.pcng.server.ServerConfig;

import java.util.List;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllowedHttpMethodHandler extends Handler.Wrapper {

    private static final Logger logger = LoggerFactory.getLogger(AllowedHttpMethodHandler.class);
    private final ServerConfig serverConfig;

    AllowedHttpMethodHandler(final ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String method = request.getMethod();
        // The list is fetched again on every request. The match uses List.contains, so it is exact
        // and case-sensitive.
        List<String> allowedMethods = serverConfig.getHttpRequestAllowedMethods();
        if (allowedMethods.contains(method)) {
            logger.trace("Method '{}' is amongst allowed methods {}", method, allowedMethods);
            return super.handle(request, response, callback);
        }

        logger.error("Method '{}' disallowed, allowed methods {}", method, allowedMethods);
        response.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405);
        // Completing the callback ends the response with no body. Returning true tells Jetty the
        // request was handled, so the wrapped handler never sees it.
        callback.succeeded();

        return true;
    }


}
