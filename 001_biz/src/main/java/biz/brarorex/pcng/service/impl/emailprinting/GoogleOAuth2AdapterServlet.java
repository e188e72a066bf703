/*
 * Exposes a new GoogleOAuth2Servlet through the Jakarta servlet adapter so a Jakarta container can
 * host it.
 */
package biz.brarorex.pcng.service.impl.emailprinting;

import io.atlassian.util.adapter.jakarta.servlet.JakartaServletAdapter;

public class GoogleOAuth2AdapterServlet extends JakartaServletAdapter {
  public GoogleOAuth2AdapterServlet() {
    super(new GoogleOAuth2Servlet());
  }
}
