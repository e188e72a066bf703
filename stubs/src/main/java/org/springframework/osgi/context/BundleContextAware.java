// Stand-in for Spring Dynamic Modules' org.springframework.osgi.context.BundleContextAware, which the
// device platform's OSGi runtime supplies to the device-side app (the Spring DM jars on a public
// registry are built for Spring 2.5 and clash with the server's Spring). Only the member this
// project uses.

package org.springframework.osgi.context;

import org.osgi.framework.BundleContext;

/**
 * Implemented by beans that are given the bundle context of the bundle they run in.
 */
public interface BundleContextAware {

    void setBundleContext(BundleContext bundleContext);
}
