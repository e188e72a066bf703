/*
 * Serves a JSON summary of archiving status to the admin UI. The single GET runs the admin
 * security check first. It then gathers supported and suggested PDL display names, the number of
 * printers with archiving on, free space and the archive-location check. These come from Spring
 * beans looked up through the servlet context on every call. The results are packed into an
 * immutable map whose keys form the response body, and the locale for messages and number
 * formatting comes from the request attribute "locale".
 */
package biz.brarorex.pcng.web.archiving;

import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.impl.ArchiveManagerImpl;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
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

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("status")
public class ArchiveStatusAPI {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveStatusAPI.class);

    @Inject
    private HttpServletRequest _httpRequest;

    @Inject
    private HttpServletResponse _httpResponse;

    @Inject
    private ServletContext _servletContext;

    @GET
    @Path("")
    @Produces("application/json")
    public Map<String, Object> getArchiveStatus() {
        // Called first, before any manager lookup, so its security check and request setup happen
        // ahead of everything else; the third argument is passed as true.
        WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse, true);

        // Each getArchiveManager() call does a fresh bean lookup; the PDL enums are reduced to
        // their display names so the JSON carries plain strings.
        List<String> supportedPDLs = getArchiveManager().getPdlTypesCurrentlySupported().stream().map(PdlType::getDisplayName).collect(Collectors.toList());
        List<String> suggestedPDLs = getArchiveManager().getSuggestedPdlTypes().stream().map(PdlType::getDisplayName).collect(Collectors.toList());

        // Stays empty when archiving is disabled, so the key is still present in the response.
        String enabledPrintersMessage = "";
        if(getArchiveManager().isArchivingEnabled()) {
            PrinterFilter pf = new PrinterFilter();
            pf.setIncludeTemplate(false);
            // The same filter object is reused: the first count covers all non-template printers,
            // the second also requires archiving.enabled=N, so enabled = total minus disabled;
            // e.g. 40 printers with 6 marked N gives 34, and printers lacking that attribute count
            // as enabled.
            int totalPrinters = getPrinterManager().countPrinters(pf);
            pf.setWithAttribute("archiving.enabled", "N");
            int archiveDisabledPrinters = getPrinterManager().countPrinters(pf);
            int archiveEnabledPrinters = totalPrinters - archiveDisabledPrinters;
            logger.debug("Total printers: {}, archive disabled: {}, archive enabled: {}", totalPrinters, archiveDisabledPrinters, archiveEnabledPrinters);
            // The count is turned into a string to fill the message argument; the bundle is the
            // one tied to ArchiveManagerImpl, not this class.
            enabledPrintersMessage = Messages.getString(ArchiveManagerImpl.class, (Locale) _httpRequest.getAttribute("locale"), "ArchiveManager.enabled-on-printers", String.valueOf(archiveEnabledPrinters));
        }

        int freeSpaceMb = getArchiveManager().getFreeSpaceInArchiveMb();
        // get0 of the pair becomes "valid" and get1 becomes "validStatusMessage" in the response.
        Pair<Boolean, String> validCheckResponse = getArchiveManager().validateArchiveLocation();

        // ImmutableMap.Builder keeps insertion order and rejects null values, so every value put
        // here must be non-null.
        return new ImmutableMap.Builder<String, Object>()
                .put("valid", validCheckResponse.get0())
                .put("validStatusMessage", validCheckResponse.get1())
                .put("enabledPrintersMessage", enabledPrintersMessage)
                .put("supportedPDLs", supportedPDLs)
                .put("suggestedPDLs", suggestedPDLs)
                .put("freeDiskSpaceMb", freeSpaceMb)
                .put("freeDiskSpaceMessage", getArchivingFreeSpaceMsg(freeSpaceMb))
                .build();
    }


    /**
     * Converts megabytes to gigabytes in binary units, e.g. 1536 MB gives 1.5, then formats it for
     * the request locale and appends " GB"; the raw MB value is sent separately as
     * freeDiskSpaceMb.
     */
    private String getArchivingFreeSpaceMsg(int freeSpaceMb) {
        double freeSpaceGb = ((double) freeSpaceMb) / 1024;
        return Formatter.formatNumber(freeSpaceGb, 1, (Locale) _httpRequest.getAttribute("locale")) + " GB";
    }

    /**
     * Beans are fetched by name from the Spring web context on each call rather than injected;
     * these lookups are protected, so subclasses can override them.
     */
    protected ArchiveManager getArchiveManager() {
        return (ArchiveManager) getWebApplicationContext().getBean("archiveManager");
    }

    protected PrinterManager getPrinterManager() {
        return (PrinterManager) getWebApplicationContext().getBean("printerManager");
    }

    /**
     * Reads the root Spring context stored in the servlet context; WebApplicationContextUtils
     * returns null when none is registered.
     */
    protected WebApplicationContext getWebApplicationContext() {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }
}
