package biz.brarorex.pcng.web;

import io.atlassian.util.adapter.jakarta.servlet.JakartaServletAdapter;

import org.apache.tapestry.ApplicationServlet;

/**
 * Exposes the Tapestry application servlet (javax.servlet) through the Jakarta servlet API.
 */
public class TapestryAdapterServlet extends JakartaServletAdapter {
  public TapestryAdapterServlet() {
    super(new ApplicationServlet());
  }
}
