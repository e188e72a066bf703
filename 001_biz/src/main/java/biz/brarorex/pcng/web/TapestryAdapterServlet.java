package biz.brarorex.pcng.web;

import io.atlassian.util.adapter.jakarta.servlet.JakartaServletAdapter;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

import org.apache.tapestry.ApplicationServlet;

/**
 * Exposes the Tapestry application servlet (javax.servlet) through the Jakarta servlet API.
 */
public class TapestryAdapterServlet extends JakartaServletAdapter {
  public TapestryAdapterServlet() {
    super(new ApplicationServlet());
  }

  /**
   * Tapestry stores a new session's engine (and so its visit) only after the request is served, while the
   * container's redirect sends the whole response at once: a redirect is therefore sent when the servlet
   * returns, so the browser's next request finds the visit it logged in.
   */
  @Override
  public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    super.service(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
      @Override
      public void sendRedirect(String location) {
        resetBuffer();
        setStatus(SC_FOUND);
        setHeader("Location", location);
      }
    });
  }
}
