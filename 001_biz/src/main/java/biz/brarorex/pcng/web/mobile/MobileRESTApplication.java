/*
 * Registers the release content resource as the only root class of this JAX-RS application.
 */
package biz.brarorex.pcng.web.mobile;

import biz.brarorex.pcng.web.mobile.release.MobileReleaseContentResource;

import jakarta.ws.rs.core.Application;

import java.util.Set;

public class MobileRESTApplication extends Application {

  @Override
  public Set<Class<?>> getClasses() {
    return Set.of(MobileReleaseContentResource.class);
  }

}
