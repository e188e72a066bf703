/*
 * Tells the JAX-RS runtime which three resource classes make up this archiving application; Set.of
 * returns them as a fixed, immutable set.
 */
package biz.brarorex.pcng.web.archiving;

import jakarta.ws.rs.core.Application;

import java.util.Set;

public class ArchiveRestApplication extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(
                ArchiveImageResource.class,
                ArchiveStatusAPI.class,
                ScanArchiveStatusAPI.class
        );
    }
}
