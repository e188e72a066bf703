/*
 * Records the client address of each HTTP request in ThreadDetails under REQUEST_REMOTE_ADDRESS
 * while the rest of the filter chain runs.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.servlet.AutoWiringFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestDetailsFilter extends AutoWiringFilter {
  @Autowired
  public ConfigManager configManager;

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws ServletException, IOException {
    try {
      if (req instanceof HttpServletRequest servletReq) {
        // Non-HTTP requests skip this step but still pass down the chain.
        ThreadDetails.setValue("REQUEST_REMOTE_ADDRESS", WebUtils.getRemoteIP(servletReq, configManager));
      }
      chain.doFilter(req, res);
    } finally {
      // Runs in finally, so the details are cleared whether the chain returns normally or throws,
      // and also after non-HTTP requests.
      ThreadDetails.clearAll();
    }
  }
}
