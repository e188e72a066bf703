/*
 * Makes JAX-RS methods marked with the ForceChunking annotation send their entity through a Jersey
 * chunked output. configure runs for each resource method and registers the filter only where the
 * annotation sits directly on the method. The filter then swaps the finished entity for a chunked
 * output that holds it.
 */
package biz.brarorex.pcng.web;

import jakarta.ws.rs.NameBinding;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.glassfish.jersey.server.ChunkedOutput;

@Provider
public class ForceChunkingFeature implements DynamicFeature {
  private record ForceChunkingFilter() implements ContainerResponseFilter {
    @Override
    public void filter(final ContainerRequestContext containerRequestContext,
                       final ContainerResponseContext containerResponseContext) {
      try {
        //noinspection rawtypes,resource
        try (var out = new ChunkedOutput(containerResponseContext.getEntityClass(), "\r\n")) {
          //noinspection unchecked
          out.write(containerResponseContext.getEntity());
          containerResponseContext.setEntity(out);
        }
      } catch (IOException e) {
        // A write failure becomes a WebApplicationException, which JAX-RS maps to a 500 response.
        throw new WebApplicationException(e);
      }
    }
  }

  @Override
  public void configure(final ResourceInfo resourceInfo, final FeatureContext featureContext) {
    final ForceChunking fc = resourceInfo.getResourceMethod().getAnnotation(ForceChunking.class);

    if (fc != null) {
      featureContext.register(new ForceChunkingFilter());
    }
  }

  @NameBinding
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface ForceChunking {

  }
}
