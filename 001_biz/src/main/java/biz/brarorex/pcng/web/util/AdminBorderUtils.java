/*
 * Builds the Tapestry renderer that writes the admin pages' head section. It writes icon and
 * compatibility tags, then built-in, caller-supplied and browser-specific stylesheets, an optional
 * custom stylesheet, and finally script tags. The renderer is a lambda, so nothing is written
 * until Tapestry calls it with a writer and the request cycle. Spring injects the script-set
 * provider through the constructor into a static field, so the bean must be constructed before any
 * returned renderer runs.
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
public final class AdminBorderUtils {

    private static final String CUSTOM_ADMIN_CSS = "admin.css";

    /**
     * Assigned by the Spring constructor and read by every renderer when it runs, not when it is
     * created.
     */
    private static ScriptSets scriptSets;

    @Autowired
    public AdminBorderUtils(final ScriptSets scriptSets) {
        AdminBorderUtils.scriptSets = scriptSets;
    }

    public static IRender getHeaderDelegate() {
        return getHeaderDelegate(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * The three lists are captured by reference and read on each render, so their contents at
     * render time decide the output; each list is written in its own order.
     */
    public static IRender getHeaderDelegate(final List<String> styleSheetPaths,
                                            final List<String> legacyScriptPaths,
                                            final List<String> scriptPaths) {

        return (writer, cycle) -> {
            String ls = System.lineSeparator();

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

            // Stylesheet order sets the CSS cascade: caller sheets come after the base and
            // override sheets so they win over them, while the lightbox, IE, Firefox 2 and custom
            // admin sheets come later still and win over the caller's.
            writer.printRaw(BorderUtils.getStyleTag("/css/style.css"));
            writer.printRaw(BorderUtils.getStyleTag("/css/style-override.css"));
            styleSheetPaths.forEach((style) -> writer.printRaw(BorderUtils.getStyleTag(style)));
            writer.printRaw(BorderUtils.getStyleTag("/css/jquery.lightbox-0.5.1.css"));

            // Include some IE-specific styles
            writer.printRaw("<!--[if IE 9]>" + BorderUtils.getStyleTag("/css/style-ie9.css") + "<![endif]-->\n");
            writer.printRaw("<!--[if IE 8]>" + BorderUtils.getStyleTag("/css/style-ie8.css") + "<![endif]-->\n");
            writer.printRaw("<!--[if IE 7]>" + BorderUtils.getStyleTag("/css/style-ie7.css") + "<![endif]-->\n");
            writer.printRaw("<!--[if IE 6]>" + BorderUtils.getStyleTag("/css/style-ie6.css") + "<![endif]-->\n");

            // The user agent is read from the current request on each render, so one renderer can
            // emit the Firefox 2 sheet for some requests and not others.
            final String userAgent = WebUtils.getUserAgent(cycle.getRequestContext().getRequest());
            // Only Firefox version 2.x needs extra styling
            if (WebUtils.isFirefox2(userAgent)) {
                writer.printRaw(BorderUtils.getStyleTag("/css/style-ff2.css"));
            }

            // Include any custom admin CSS
            if (CustomContent.fileExistsInWebDir(CUSTOM_ADMIN_CSS)) {
                // Existence is checked on every render, so adding or removing admin.css takes
                // effect without rebuilding the renderer; the URL comes from the engine's
                // custom-content service with the file name as its only parameter.
                IEngine engine = cycle.getEngine();
                IEngineService service = engine.getService("custom-content");
                String[] parameters = {CUSTOM_ADMIN_CSS};
                ILink link = service.getLink(cycle, null, parameters);

                String customAdminCSSURL = link.getURL();
                writer.printRaw(BorderUtils.getStyleTag(customAdminCSSURL));
            }

            writer.printRaw(BorderUtils.generateCacheParamJS());

            // Plain script tags run in document order: the admin UI set, then the caller's legacy
            // scripts, then the RequireJS set, then the caller's scripts, so reordering these
            // lines changes what is already defined when each script runs.
            scriptSets.adminUI().forEach((scriptPath) -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
            legacyScriptPaths.forEach((scriptPath) -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
            scriptSets.adminUI_requireJs().forEach((scriptPath) -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
            scriptPaths.forEach((scriptPath) -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
        };
    }

    public static void addJsMessage(Border adminBorder, String key, String message) {
        adminBorder.addJsMessage(key, message);
    }
}
