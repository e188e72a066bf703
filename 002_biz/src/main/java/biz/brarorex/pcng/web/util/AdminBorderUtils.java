/*
 * Builds a Tapestry render delegate that writes the head section of admin UI pages. It writes a
 * favicon link, an IE compatibility meta tag, a fixed run of stylesheets with the caller's sheets
 * placed inside it, browser-specific sheets, an optional custom admin stylesheet and then the
 * script tags. The script lists come from a ScriptSets bean that Spring passes to the constructor,
 * which stores it in a static field. The static methods can therefore only render after that bean
 * has been created.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.web.components.Border;

import java.util.Collections;
import java.util.List;

import org.apache.tapestry.IEngine;
import org.apache.tapestry.IRender;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class AdminBorderUtils
{
	// File name of the custom admin UI css
	private static final String CUSTOM_ADMIN_CSS = "admin.css";
  /**
   * Shared by every delegate and read only when a delegate renders, not when it is created, so the
   * Spring constructor must have run before the first page is rendered.
   */
  private static ScriptSets scriptSets;

	@Autowired
  public AdminBorderUtils(final ScriptSets scriptSets) {
	  AdminBorderUtils.scriptSets = scriptSets;
  }
	
	public static IRender getHeaderDelegate() {
		// Passes three empty lists, so only the fixed stylesheets, the optional custom sheet and
		// the configured script sets are written.
		return getHeaderDelegate(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
	}
	
	public static IRender getHeaderDelegate(final List<String> styleSheetPaths, final List<String> legacyScriptPaths, final List<String> scriptPaths) {
		// Each render of the returned lambda writes the whole head again, and it reads the three
		// caller lists at that moment rather than when the delegate is built.
		return (writer, cycle) -> {
			String ls = System.getProperty("line.separator");

			writer.beginEmpty("link");
			writer.attribute("rel", "shortcut icon");
			writer.attribute("href", "images/icons3/favicon.ico");
			writer.attribute("type", "image/vnd.microsoft.icon");
			writer.print(ls);

			writer.beginEmpty("meta");
			writer.attribute("http-equiv", "X-UA-Compatible");
			writer.attribute("content", "IE=Edge");
			writer.print(ls);
			writer.printRaw(BorderUtils.getStyleTag("/js/jquery/themes/custom-theme/jquery-ui-1.12.1.custom.min.css"));
			writer.printRaw("<!--[if IE 6]>" + BorderUtils.getScriptTag("/js/jquery/external/bgiframe/jquery.bgiframe.min.js") + "<![endif]-->\n");
			writer.printRaw(BorderUtils.getStyleTag("/css/style.css"));
			writer.printRaw(BorderUtils.getStyleTag("/css/style-override.css"));
			// Caller stylesheets come after the base and override sheets but before the lightbox
			// and IE-version sheets, so those later sheets can take precedence over them.
			styleSheetPaths.forEach(style -> writer.printRaw(BorderUtils.getStyleTag(style)));
			writer.printRaw(BorderUtils.getStyleTag("/css/jquery.lightbox-0.5.1.css"));
			writer.printRaw("<!--[if IE 9]>" + BorderUtils.getStyleTag("/css/style-ie9.css") + "<![endif]-->\n");
			writer.printRaw("<!--[if IE 8]>" + BorderUtils.getStyleTag("/css/style-ie8.css") + "<![endif]-->\n");
			writer.printRaw("<!--[if IE 7]>" + BorderUtils.getStyleTag("/css/style-ie7.css") + "<![endif]-->\n");
			writer.printRaw("<!--[if IE 6]>" + BorderUtils.getStyleTag("/css/style-ie6.css") + "<![endif]-->\n");
			
			// Only browsers whose user agent WebUtils reports as Firefox 2 get this extra sheet.
			if (WebUtils.isFirefox2(WebUtils.getUserAgent(cycle.getRequestContext().getRequest())))
			{
				writer.printRaw(BorderUtils.getStyleTag("/css/style-ff2.css"));
			}
			
			// Output CSS customisations for admin UI if they have been specified
			if(CustomContent.fileExistsInWebDir(CUSTOM_ADMIN_CSS))
			{
				IEngine engine = cycle.getEngine();
				// The URL is built by the engine's "custom-content" service, with the file name as
				// its only parameter, rather than by joining a path by hand.
				IEngineService service = engine.getService("custom-content");
				String[] parameters = {CUSTOM_ADMIN_CSS};
				ILink link = service.getLink(cycle, null, parameters);
				String customAdminCSSURL = link.getURL();
				
				writer.printRaw(BorderUtils.getStyleTag(customAdminCSSURL));
			}
			
       //insert the cache buster to scripts
      writer.printRaw(BorderUtils.generateCacheParamJS());
      // Scripts run in document order: shared admin scripts, then the caller's legacy scripts,
      // then the RequireJS set, then the caller's other scripts, all after the cache-buster
      // script.
      scriptSets.adminUI().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
      legacyScriptPaths.forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
      scriptSets.adminUI_requireJs().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
      scriptPaths.forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
		};
	}

	public static void addJsMessage(final Border adminBorder, final String key, final String message) {
		adminBorder.addJsMessage(key, message);
	}
}
