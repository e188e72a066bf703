/*
 * Serves a JSON summary of the scan archive location. It first runs the admin UI security check,
 * then asks the ScanArchiveManager bean for free space in megabytes and a validity check. It
 * returns both raw values plus a free-space message in gigabytes, formatted for the locale stored
 * on the request.
 */
package biz.brarorex.pcng.web.archiving;

import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("scan-status")
public class ScanArchiveStatusAPI {

    private static final Logger logger = LoggerFactory.getLogger(ScanArchiveStatusAPI.class);

    @Context
    private HttpServletRequest _httpRequest;

    @Context
    private HttpServletResponse _httpResponse;

    @Context
    private javax.servlet.ServletContext _servletContext;

    @GET
    @Path("")
    @Produces("application/json")
    public Map<String, Object> getScanArchiveStatus() {
        WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse, true);

        int freeSpaceMb = getArchiveManager().getFreeSpaceInArchiveMb();
        // The pair's first element feeds "valid" and its second feeds "validStatusMessage" in the
        // returned map.
        Pair<Boolean, String> validCheckResponse = getArchiveManager().validateArchiveLocation();

        return new ImmutableMap.Builder<String, Object>()
                .put("valid", validCheckResponse.get0())
                .put("validStatusMessage", validCheckResponse.get1())
                .put("freeDiskSpaceMb", freeSpaceMb)
                .put("freeDiskSpaceMessage", getArchivingFreeSpaceMsg(freeSpaceMb))
                .build();
    }

    private String getArchivingFreeSpaceMsg(int freeSpaceMb) {
        // Dividing by 1024.0 keeps the fraction: 1536 MB gives 1.5, shown as "1.5 GB". Integer
        // division would give 1.
        double freeSpaceGb = freeSpaceMb / 1024.0;
        // The locale comes from the request's "locale" attribute, cast directly to Locale.
        return Formatter.formatNumber(freeSpaceGb, 1, (Locale) _httpRequest.getAttribute("locale")) + " GB";
    }

    protected ScanArchiveManager getArchiveManager() {
        // The bean is looked up by type on every call, from the web application context of the
        // injected servlet context.
        return getWebApplicationContext().getBean(ScanArchiveManager.class);
    }

    protected WebApplicationContext getWebApplicationContext() {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }
}
