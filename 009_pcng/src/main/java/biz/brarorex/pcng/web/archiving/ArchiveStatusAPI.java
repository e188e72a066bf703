/*
 * Answers a JSON GET at "status" with a snapshot of archiving state for the admin UI. After the
 * admin security check, it asks the archive manager for supported and suggested PDL display names,
 * free space and a location check. Only while archiving is enabled does it count printers through
 * the printer manager to build a localized message. Both managers are looked up by bean name from
 * the Spring web application context on every call, through the injected servlet context.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("status")
public class ArchiveStatusAPI {
	
	private static final Log logger = LogFactory.getLog(ArchiveStatusAPI.class);
	
	/**
	 * Injected by JAX-RS; the request also carries the "locale" attribute used for both localized
	 * strings.
	 */
	@Context private HttpServletRequest _httpRequest;
	@Context private HttpServletResponse _httpResponse;
	@Context private ServletContext _servletContext;
	
	@GET
	@Path("")
	@Produces({"application/json"})
	public Map<String, Object> getArchiveStatus() {
		// Runs before any manager is called, so no status data is gathered until the admin check
		// and request setup are done.
		WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse);
		
		List<String> supportedPDLs = new ArrayList<String>();
		for (PdlType pdlType: getArchiveManager().getPdlTypesCurrentlySupported()) {
			supportedPDLs.add(pdlType.getDisplayName());
		}
		
		List<String> suggestedPDLs = new ArrayList<String>();
		for (PdlType pdlType: getArchiveManager().getSuggestedPdlTypes()) {
			suggestedPDLs.add(pdlType.getDisplayName());
		}
		
		// Left as an empty string when archiving is off, because the Guava ImmutableMap built
		// below rejects null values.
		String enabledPrintersMessage = "";
		if (getArchiveManager().isArchivingEnabled()) {
			PrinterFilter pf = new PrinterFilter();
			pf.setIncludeTemplate(false);
			pf.setExcludeExtDevices(true);
			
			// The same filter object is reused with one attribute added, so both counts share the
			// template and external-device exclusions.
			int totalPrinters = getPrinterManager().countPrinters(pf);
			
			pf.setWithAttribute("archiving.enabled", "N");
			int archiveDisabledPrinters = getPrinterManager().countPrinters(pf);
			
			// Printers without an explicit "N" count as enabled: 40 total with 5 set to "N" gives
			// 35.
			int archiveEnabledPrinters = totalPrinters - archiveDisabledPrinters;
			
			if (logger.isDebugEnabled()) {
				logger.debug("Total printers: " + totalPrinters + ", archive disabled: " + archiveDisabledPrinters +
						", archive enabled: " + archiveEnabledPrinters);
			}
			
			enabledPrintersMessage = Messages.getString(
					ArchiveManagerImpl.class,
					(Locale) _httpRequest.getAttribute("locale"),
					"ArchiveManager.enabled-on-printers",
					new String[] { String.valueOf(archiveEnabledPrinters) });
		}
		
		int freeSpaceMb = getArchiveManager().getFreeSpaceInArchiveMb();
		Pair<Boolean, String> validCheckResponse = getArchiveManager().validateArchiveLocation();
		
		// ImmutableMap.Builder throws on a null value, so a null message from
		// validateArchiveLocation would fail the request.
		Map<String, Object> status = new ImmutableMap.Builder<String, Object>()
			.put("valid", validCheckResponse.get0())
			.put("validStatusMessage", validCheckResponse.get1())
			.put("enabledPrintersMessage", enabledPrintersMessage)
			.put("supportedPDLs", supportedPDLs)
			.put("suggestedPDLs", suggestedPDLs)
			.put("freeDiskSpaceMb", freeSpaceMb)
			.put("freeDiskSpaceMessage", getArchivingFreeSpaceMsg(freeSpaceMb))
			.build();
		return status;
	}
	
	private String getArchivingFreeSpaceMsg(int freeSpaceMb) {
		// Dividing by 1024.0 keeps the fraction: 2560 MB becomes 2.5 and is shown to one decimal
		// as "2.5 GB", with separators from the request locale.
		double freeSpaceGb = freeSpaceMb / 1024.0;
		String msg = Formatter.formatNumber(freeSpaceGb, 1, (Locale) _httpRequest.getAttribute("locale")) + " GB";
		return msg;
	}
	
	
	protected ArchiveManager getArchiveManager() {
		return (ArchiveManager) this.getWebApplicationContext().getBean("archiveManager");
	}

	protected PrinterManager getPrinterManager() {
		return (PrinterManager) this.getWebApplicationContext().getBean("printerManager");
	}
	
	protected WebApplicationContext getWebApplicationContext() {
		WebApplicationContext ctx =
			WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ctx;
	}
}
