/*
 * Exposes a new GoogleOAuth2CallbackServlet through the Jakarta servlet adapter so a Jakarta
 * container can host it.
 */
package biz.brarorex.pcng.service.impl.emailprinting;

import io.atlassian.util.adapter.jakarta.servlet.JakartaServletAdapter;

public class GoogleOAuth2CallbackAdapterServlet extends JakartaServletAdapter {
  public GoogleOAuth2CallbackAdapterServlet() {
    super(new GoogleOAuth2CallbackServlet());
  }
}
