/*
 * Makes WebEngine injectable per request: the binder maps it to WebEngineFactory, which returns
 * whatever WebUtils finds for the injected servlet request.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;

public class TapestryWebEngineProvider extends AbstractBinder {

    @Override
    protected void configure() {
        bindFactory(WebEngineFactory.class).to(WebEngine.class).in(RequestScoped.class);
    }

    public static class WebEngineFactory implements Factory<WebEngine> {

        @Inject
        private HttpServletRequest _request;

        @Override
        public WebEngine provide() {
            // No null check here: whatever WebUtils returns, null included, is handed back as the
            // provided value.
            return WebUtils.getTapestryEngineFromRequest(_request);
        }

        /**
         * Does nothing when the request scope ends; the engine is neither closed nor cleared here.
         */
        @Override
        public void dispose(WebEngine webEngine) {

        }
    }
}
