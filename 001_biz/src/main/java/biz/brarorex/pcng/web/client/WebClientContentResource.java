/*
 * Serves three things: the web client's entry page, its translated UI strings as a JavaScript
 * object, and device configuration profiles that add the client as a home-screen web clip on iPad
 * or iPhone. The entry page is read from the webapp docroot and stamped with the application cache
 * serial. The profiles start from a plist template built once at class load. A map of placeholder
 * values is then filled from the request URL, localized messages and a Base64 icon, and the
 * template is rendered by regex substitution. Servlet objects are injected and Spring beans are
 * looked up per request.
 */
package biz.brarorex.pcng.web.client;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.CacheControlHeaderFeature;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("")
public class WebClientContentResource {
    private static final Logger logger = LoggerFactory.getLogger(WebClientContentResource.class);

    /**
     * Plist text with %key% placeholders, assembled in the static block below and shared read-only
     * by every request.
     */
    private static final String CONFIGURATION_PROFILE_TEMPLATE;

    /**
     * Placeholder names as they appear between percent signs in the template;
     * formatConfigurationProfile lowercases keys before lookup, so these must stay lowercase.
     */
    private static final String CP_REPLACEMENT_KEY_APP_URL = "app-url";
    private static final String CP_REPLACEMENT_KEY_DESCRIPTION = "description";
    private static final String CP_REPLACEMENT_KEY_DISPLAY_NAME = "display-name";
    private static final String CP_REPLACEMENT_KEY_CLIP_ICON_BASE64 = "clip-icon-base64";
    private static final String CP_REPLACEMENT_KEY_CLIP_LABEL = "clip-label";
    private static final String CP_REPLACEMENT_KEY_IDENTIFIER = "identifier";
    /**
     * Captures the text between a pair of percent signs, at least one character and no % inside;
     * "%app-url%" yields group 1 "app-url".
     */
    private static final Pattern REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");

    @Inject
    private ServletContext _servletContext;

    @Inject
    private HttpServletRequest _httpRequest;

    @Inject
    private HttpServletResponse _httpResponse;

    /**
     * Returns 404 on a site server or when web-client.enabled is off, then either sends a 303 to
     * the HTTPS address when client.config.use-ssl is true and the request came over plain HTTP,
     * or serves the page.
     */
    @GET
    @Path("")
    @Produces(MediaType.TEXT_HTML)
    @CacheControlHeaderFeature.CacheControlHeader("max-age=600,public")
    public Response getClientAppPage() throws IOException, URISyntaxException {
        if (ServerConfig.getInstance().getServerType().isSite()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (!getConfigManager().getBoolean("web-client.enabled")) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        WebUtils.setIECompatibilityHeaders(_httpRequest, _httpResponse);
        WebUtils.setNoCacheHeaders(_httpResponse);

        // Redirect to https if needed
        if (getConfigManager().getBoolean("client.config.use-ssl", false) && !"https".equalsIgnoreCase(_httpRequest.getScheme())) {
            // The scheme test is case-insensitive, so "HTTPS" also counts as secure; the target
            // comes from WebUtils.buildSslRedirectUrl and is sent as 303 See Other.
            String redirectUrl = WebUtils.buildSslRedirectUrl(_httpRequest);
            return Response.seeOther(new URI(redirectUrl)).build();
        }

        // Resolved against the webapp root from getRealPath, so the page must exist on disk; it is
        // read whole as UTF-8.
        File page = getResourceAsFile("/webclient/index.html");
        String pageString = Files.asCharSource(page, Charsets.UTF_8).read();
        // String.replace swaps every [cache-serial] marker, so the page text changes whenever the
        // cache serial does.
        pageString = pageString.replace("[cache-serial]", ApplicationInfo.getInstance().getCacheSerial());

        return Response.ok(pageString, MediaType.TEXT_HTML_TYPE).build();
    }

    /**
     * Builds the iPad profile: the clip URL is derived from the request URL with /ipad as the
     * path, and the icon is the custom 72x72 one when present, else the bundled image.
     */
    @GET
    @Path("install/ipad")
    @Produces("application/x-apple-aspen-config")
    public String getIPadConfigurationProfile() {
        if (logger.isDebugEnabled()) {
            logger.debug("Serving iPad Configuration Profile to {}", _httpRequest.getRemoteAddr());
        }

        // This device-specific URL later replaces the default /client URL in the replacement map.
        String appURL = createAppURLBasedOnRequest(_httpRequest, "/ipad").toString();

        File imgFile;
        if (CustomContent.hasWebClientIcon72x72()) {
            imgFile = CustomContent.getWebClientIcon72x72File();
        } else {
            imgFile = getResourceAsFile("/images/icons3/72x72/web-client.png");
        }

        String imgBase64;
        // An unreadable icon does not fail the request: the error is logged and the profile is
        // sent with empty icon data.
        try {
            imgBase64 = encodeImageAsBase64(imgFile);
        } catch (IOException ioe) {
            imgBase64 = "";
            logger.error("Couldn't read Web Client custom icon file (72x72)");
        }

        // The defaults already hold an app-url for /client; putting it again overwrites it with
        // the device-specific URL.
        Map<String, String> replacements = getDefaultConfigurationProfileReplacements(_httpRequest);
        replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
        replacements.put(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64, imgBase64);

        return formatConfigurationProfile(replacements);
    }

    /**
     * Same steps as the iPad profile, but with the 114x114 icon and /iphone as the clip path.
     */
    @GET
    @Path("install/iphone")
    @Produces("application/x-apple-aspen-config")
    public String getIPhoneConfigurationProfile() {
        if (logger.isDebugEnabled()) {
            logger.debug("Serving iPhone Configuration Profile to {}", _httpRequest.getRemoteAddr());
        }

        String appURL = createAppURLBasedOnRequest(_httpRequest, "/iphone").toString();

        File imgFile;
        if (CustomContent.hasWebClientIcon114x114()) {
            imgFile = CustomContent.getWebClientIcon114x114File();
        } else {
            imgFile = getResourceAsFile("/images/icons3/114x114/web-client.png");
        }

        String imgBase64;
        try {
            imgBase64 = encodeImageAsBase64(imgFile);
        } catch (IOException ioe) {
            imgBase64 = "";
            logger.error("Couldn't read Web Client custom icon file (114x114)");
        }

        Map<String, String> replacements = getDefaultConfigurationProfileReplacements(_httpRequest);
        replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
        replacements.put(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64, imgBase64);

        return formatConfigurationProfile(replacements);
    }

    /**
     * Builds a JavaScript object literal from every bundle key starting with "page.", using the
     * locale the servlet container derives from the request rather than the "locale" attribute;
     * the response may be cached for a year.
     */
    @GET
    @Path("messages.js")
    @Produces("text/javascript")
    @CacheControlHeaderFeature.CacheControlHeader("max-age=31536000,public")
    public String getMessages() {
        StringBuilder response = new StringBuilder();

        response.append("messages={");

        ResourceBundle messages = Messages.loadBundle(this.getClass(), _httpRequest.getLocale());
        Enumeration<String> keys = messages.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();

            if (key.startsWith("page.")) {
                // "messages={" is 10 characters and any entry adds at least 3 (":''"), so the
                // length exceeds 12 only after the first entry, putting a separator before every
                // entry but the first.
                if (response.length() > 12) {
                    response.append(",\r\n");
                }

                // Drops the 5-character "page." prefix: "page.title" becomes the key title,
                // written unquoted.
                String subKey = key.substring(5);
                // Backslashes are doubled before quotes are escaped, or the backslash added before
                // each quote would be doubled too; it's becomes it\'s and a\b becomes a\\b.
                String escapedMessage = messages.getString(key).replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
                response.append(subKey).append(":'").append(escapedMessage).append("'");
            }
        }

        response.append("};");

        return response.toString();
    }

    /**
     * Holds the values shared by both profiles, with app-url pointing at /client for callers to
     * replace; returns a mutable HashMap so callers can add entries.
     */
    private Map<String, String> getDefaultConfigurationProfileReplacements(HttpServletRequest request) {
        ApplicationInfo ai = ApplicationInfo.getInstance();

        String appURL = createAppURLBasedOnRequest(request, "/client").toString();

        String description = getMessage("cp.description");
        String displayName = getMessage("cp.display-name");
        // Example: brand x gives com.x.webclient, and the template's %identifier%.webclip then
        // becomes com.x.webclient.webclip.
        String identifier = "com." + ai.getApplicationBrand() + ".webclient";

        Map<String, String> replacements = Maps.newHashMap();

        replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
        replacements.put(CP_REPLACEMENT_KEY_DESCRIPTION, description);
        replacements.put(CP_REPLACEMENT_KEY_DISPLAY_NAME, displayName);
        replacements.put(CP_REPLACEMENT_KEY_CLIP_LABEL, displayName);
        replacements.put(CP_REPLACEMENT_KEY_IDENTIFIER, identifier);

        return replacements;
    }

    /**
     * Parses the full requested URL, which excludes the query string, into a URI and lets
     * WebUtils.replacePathInURI place appPath in it.
     */
    private static URI createAppURLBasedOnRequest(HttpServletRequest request, String appPath) {
        URI requestURL = URI.create(request.getRequestURL().toString());

        return WebUtils.replacePathInURI(requestURL, appPath);
    }

    /**
     * For each %key% match, appends the text before it and then the value, and finally the tail
     * after the last match.
     */
    private static String formatConfigurationProfile(Map<String, String> replacements) {
        Matcher m = REPLACEMENT_REGEX.matcher(CONFIGURATION_PROFILE_TEMPLATE);

        StringBuilder result = new StringBuilder();

        while (m.find()) {
            // Keys are trimmed and lowercased, so %App-URL% and % app-url % both find app-url.
            String key = m.group(1).trim().toLowerCase();

            String value = replacements.get(key);
            // An unknown key is written back as %key%, now lowercased, rather than being removed
            // or causing a failure.
            if (value == null) {
                value = "%" + key + "%";
            }

            // appendReplacement treats \ and $ as special, so both are escaped to copy literally,
            // backslashes first so the ones added before $ aren't doubled; a$1 becomes a\$1 and
            // appends a$1, not group 1.
            if (value.indexOf('\\') >= 0) {
                value = value.replaceAll("\\\\", "\\\\\\\\");
            }
            if (value.indexOf('$') >= 0) {
                value = value.replaceAll("\\$", "\\\\\\$");
            }

            m.appendReplacement(result, value);
        }

        m.appendTail(result);

        return result.toString();
    }

    /**
     * Reads the whole file into memory and returns single-line Base64, since commons-codec's
     * encodeBase64 adds no line breaks; a missing file throws IOException, which callers catch.
     */
    private static String encodeImageAsBase64(File imageFile) throws IOException {
        byte[] imgFileBytes = Files.toByteArray(imageFile);
        return new String(Base64.encodeBase64(imgFileBytes), Charsets.UTF_8);
    }

    /**
     * Uses the "locale" request attribute, which may differ from the container locale used by
     * getMessages.
     */
    private Locale getUserLocale() {
        return (Locale) _httpRequest.getAttribute("locale");
    }

    /**
     * Passes a null argument array, so the message is looked up with no substitutions.
     */
    private String getMessage(String key) {
        return format(key, (String[]) null);
    }

    /**
     * Keys gain the class prefix, e.g. cp.description is looked up as
     * WebClientContentResource.cp.description.
     */
    private String format(String key, @Nullable String... args) {
        return Messages.getString(WebClientContentResource.class, this.getUserLocale(), "WebClientContentResource." + key, args);
    }

    /**
     * Maps a webapp path to a file under the directory returned by getRealPath("/").
     */
    private File getResourceAsFile(String resourcePath) {
        String docroot = _servletContext.getRealPath("/");
        return new File(docroot, resourcePath);
    }

    /**
     * Looks the bean up by name in the Spring web context on every call.
     */
    private ConfigManager getConfigManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (ConfigManager) ctx.getBean("configManager");
    }

    static {
        // Built once when the class loads with the platform line separator, so line endings differ
        // between Windows and other systems; the payload UUIDs are fixed, so every served profile
        // carries the same identifiers.
        String lf = SystemUtils.LINE_SEPARATOR;
        CONFIGURATION_PROFILE_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + lf + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\""
                + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" + lf + "<plist version=\"1.0\">" + lf + "<dict>" + lf + "	<key>PayloadContent</key>" + lf + "	<array>"
                + lf + "		<dict>" + lf + "			<key>FullScreen</key>" + lf + "			<true/>" + lf + "			<key>Icon</key>" + lf + "			<data>%clip-icon-base64%</data>"
                + lf + "			<key>Precomposed</key>" + lf + "			<true/>" + lf + "			<key>IsRemovable</key>" + lf + "			<true/>" + lf
                + "			<key>Label</key>" + lf + "			<string>%clip-label%</string>" + lf + "			<key>PayloadIdentifier</key>" + lf
                + "			<string>%identifier%.webclip</string>"
                + lf + "			<key>PayloadType</key>" + lf + "			<string>com.apple.webClip.managed</string>" + lf + "			<key>PayloadUUID</key>"
                + lf + "			<string>FF6D830A-2C70-48BB-B51A-5CD11808FDF1</string>" + lf + "			<key>PayloadVersion</key>" + lf + "			<integer>1</integer>" + lf
                + "			<key>URL</key>" + lf + "			<string>%app-url%</string>" + lf + "		</dict>" + lf + "	</array>" + lf + "	<key>PayloadDescription</key>"
                + lf + "	<string>%description%</string>" + lf + "	<key>PayloadDisplayName</key>" + lf + "	<string>%display-name%</string>" + lf
                + "	<key>PayloadIdentifier</key>" + lf + "	<string>%identifier%</string>" + lf + "	<key>PayloadRemovalDisallowed</key>" + lf + "	<false/>" + lf
                + "	<key>PayloadType</key>" + lf + "	<string>Configuration</string>" + lf + "	<key>PayloadUUID</key>" + lf
                + "	<string>77604CEC-A702-49DE-9B29-962C10307013</string>" + lf + "	<key>PayloadVersion</key>" + lf + "	<integer>1</integer>" + lf + "</dict>" + lf + "</plist>"
                + lf;
    }
}
