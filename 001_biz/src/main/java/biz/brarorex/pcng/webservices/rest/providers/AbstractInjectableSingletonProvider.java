package biz.brarorex.pcng.webservices.rest.providers;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Basis for Spring-based injection into RESTful services.
 * 
 * @param <E>
 *          The object type that will be injected.
 *          
 */
@Provider
public abstract class AbstractInjectableSingletonProvider<E> extends AbstractHttpContextInjectable<E> implements InjectableProvider<Context, Type> {

  /**
   * The single type this provider serves, matched with equals against each requested injection
   * type.
   */
  private final Type _t;

  @Context
  private ServletContext _servletContext;

  /**
   * Creates a new AbstractInjectableSingletonProvider object.
   * 
   * @param type
   *          The type that will be managed by the provider.
   */
  public AbstractInjectableSingletonProvider(final Type type) {

    _t = type;
  }

  /**
   * Singleton scope means Jersey builds the injectable once and reuses it for every request.
   */
  @Override
  public ComponentScope getScope() {

    return ComponentScope.Singleton;
  }

  @Override
  public Injectable<E> getInjectable(final ComponentContext componentContext, final Context annotation, final Type type) {

    // Returning null tells Jersey this provider does not handle the requested type.
    if (type.equals(_t)) {

      return getInjectable(componentContext, annotation);
    }

    return null;
  }

  /**
   * Gets the injectable value.
   * 
   * @param componentContext
   *          The component context.
   * @param annotation
   *          The context annotation.
   * 
   * @return The injectable.
   */
  public Injectable<E> getInjectable(final ComponentContext componentContext, final Context annotation) {

    // The provider is itself the injectable, so subclasses supply the value by overriding
    // getValue.
    return this;
  }

  /**
   * Gets the current web application context.
   * 
   * @return The application context.
   */
  protected WebApplicationContext getWebApplicationContext() {

    // Returns null if no Spring root web application context is registered in the servlet context.
    return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
  }

}
