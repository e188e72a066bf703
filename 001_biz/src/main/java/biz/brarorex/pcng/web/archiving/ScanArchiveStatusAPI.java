/*
 * Reports the scan archive's state as JSON for the admin UI: whether the archive location is valid
 * with its status message, and the free disk space both in megabytes and as a formatted GB string.
 * The request first passes WebUtils.validateAdminUISecurityAndConfigureRequest, then the
 * ScanArchiveManager bean is looked up from the Spring web application context on each call and
 * asked for free space and location validity.
 */
package biz.brarorex.pcng.web.archiving;

import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("scan-status")
public class ScanArchiveStatusAPI {
  private static final Logger logger = LoggerFactory.getLogger(ScanArchiveStatusAPI.class);

  @Inject
  private HttpServletRequest _httpRequest;
  @Inject
  private HttpServletResponse _httpResponse;
  @Inject
  private ServletContext _servletContext;

  @GET
  @Path("")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Object> getScanArchiveStatus() {
    // The security check runs before the archive manager is queried.
    WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse, true);

    int freeSpaceMb = getArchiveManager().getFreeSpaceInArchiveMb();
    // The pair's first element is the validity flag and the second its message, exposed as "valid"
    // and "validStatusMessage".
    Pair<Boolean, String> validCheckResponse = getArchiveManager().validateArchiveLocation();

    return new ImmutableMap.Builder()
        .put("valid", validCheckResponse.get0())
        .put("validStatusMessage", validCheckResponse.get1())
        .put("freeDiskSpaceMb", freeSpaceMb)
        .put("freeDiskSpaceMessage", getArchivingFreeSpaceMsg(freeSpaceMb))
        .build();
  }

  private String getArchivingFreeSpaceMsg(int freeSpaceMb) {
    // Megabytes are divided by 1024 in floating point, e.g. 1536 MB gives 1.5 before formatting
    // with the "locale" request attribute and the " GB" suffix.
    double freeSpaceGb = freeSpaceMb / 1024d;
    return Formatter.formatNumber(freeSpaceGb, 1, (Locale) _httpRequest.getAttribute("locale")) + " GB";
  }

  protected ScanArchiveManager getArchiveManager() {
    return getWebApplicationContext().getBean(ScanArchiveManager.class);
  }

  protected WebApplicationContext getWebApplicationContext() {
    return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
  }
}
