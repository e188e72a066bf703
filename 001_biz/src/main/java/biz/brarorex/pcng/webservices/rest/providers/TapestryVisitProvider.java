/*
 * Makes Visit injectable per request: the binder maps Visit to VisitFactory, which asks WebUtils
 * for the web engine of the injected servlet request and takes that engine's visit.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;

public class TapestryVisitProvider extends AbstractBinder {

    @Override
    protected void configure() {
        // The request scope means the factory's result is reused within one request and built
        // afresh for the next.
        bindFactory(VisitFactory.class).to(Visit.class).in(RequestScoped.class);
    }

    public static class VisitFactory implements Factory<Visit> {

        @Inject
        private HttpServletRequest _request;

        @Override
        public Visit provide() {
            // Yields null, not an empty Optional, when the request has no web engine or the engine no visit.
            return Optional.ofNullable(WebUtils.getTapestryEngineFromRequest(_request)).map(WebEngine::getVisit).orElse(null);
        }

        /**
         * Does nothing, so the Visit is left untouched when the request scope ends.
         */
        @Override
        public void dispose(Visit visit) {

        }
    }
}
