/*
 * Registers UIContentResource as the only resource class of this JAX-RS application.
 */
package biz.brarorex.pcng.web.ui;

import jakarta.ws.rs.core.Application;

import java.util.Set;

public class UIRestApplication extends Application {
    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(
                UIContentResource.class
        );
    }
}
