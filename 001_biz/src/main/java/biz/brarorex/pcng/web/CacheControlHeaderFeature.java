/*
 * Sets a Cache-Control header on the responses of JAX-RS resource methods. The framework calls
 * configure once per resource method, and it registers a response filter carrying either the
 * method's annotated value or no-cache.
 */
package biz.brarorex.pcng.web;

import jakarta.ws.rs.NameBinding;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Provider
public class CacheControlHeaderFeature implements DynamicFeature {
  private record CacheResponseFilter(String headerValue) implements ContainerResponseFilter {
    @Override
    public void filter(final ContainerRequestContext containerRequestContext,
                       final ContainerResponseContext containerResponseContext) {
      // putSingle replaces any Cache-Control values already on the response with this single
      // value.
      containerResponseContext.getHeaders().putSingle("Cache-Control", headerValue);
    }
  }

  @Override
  public void configure(final ResourceInfo resourceInfo, final FeatureContext featureContext) {
    // Only an annotation placed directly on the resource method counts. For example, a method
    // marked with max-age=3600 gets that header, while an unmarked method gets no-cache.
    final CacheControlHeader cch = resourceInfo.getResourceMethod().getAnnotation(CacheControlHeader.class);

    if (cch == null) {
      featureContext.register(new CacheResponseFilter("no-cache"));
    } else {
      featureContext.register(new CacheResponseFilter(cch.value()));
    }
  }

  @NameBinding
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface CacheControlHeader {
    String value();
  }
}
