package biz.brarorex.pcng.server.web;

import org.eclipse.jetty.ee10.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * Lifecycle bean that initializes the JSP engine (Jasper) for an embedded context when the context
 * starts, with the context's class loader as the thread context class loader.
 */
public class EmbeddedJspStarter extends AbstractLifeCycle {

  private final JettyJasperInitializer sci = new JettyJasperInitializer();
  private final ServletContextHandler context;

  public EmbeddedJspStarter(final ServletContextHandler context) {
    this.context = context;
  }

  @Override
  protected void doStart() throws Exception {
    final ClassLoader old = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(context.getClassLoader());
    try {
      sci.onStartup(null, context.getServletContext());
      super.doStart();
    } finally {
      Thread.currentThread().setContextClassLoader(old);
    }
  }
}
