/*
 * Registers WebClientContentResource as the only resource class this JAX-RS application exposes.
 */
package biz.brarorex.pcng.web.client;

import jakarta.ws.rs.core.Application;

import java.util.Set;

public class WebClientRESTApplication extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(WebClientContentResource.class);
    }
}
