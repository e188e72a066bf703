/*
 * Serves the mobile release web app under the "release" path: the HTML page (with an optional SSL
 * redirect), the config.js and messages.js scripts, custom CSS and icons, an iOS configuration
 * profile, and the start of Google sign-in. Each request gets its own instance, built from the
 * injected servlet context, request and response, and a BeanProvider made from the context
 * supplies the config manager and Google login helper. Pages and default icons are files under the
 * servlet docroot, and custom content overrides them when CustomContent reports it exists. The
 * profile is a static plist template with %key% placeholders, filled per request from a map of
 * replacement values.
 */
package biz.brarorex.pcng.web.mobile.release;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.service.userSync.gsuite.GoogleLoginAuth;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.BeanProvider;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.JerseyCacheFilterFactory;
import biz.brarorex.pcng.web.mobile.MobileAppUtils;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest service to provide custom pages
 */
@SuppressWarnings("unused")
@Path("release")
@EverythingIsNonnullByDefault
public class MobileReleaseContentResource {
    private static final Logger logger = LoggerFactory.getLogger(MobileReleaseContentResource.class);
    /**
     * Assigned once in the static initializer at the end of the class; it holds placeholders such
     * as %app-url% that formatConfigurationProfile fills.
     */
    private static final String CONFIGURATION_PROFILE_TEMPLATE;
    private static final String CP_REPLACEMENT_KEY_APP_URL = "app-url";
    private static final String CP_REPLACEMENT_KEY_DESCRIPTION = "description";
    private static final String CP_REPLACEMENT_KEY_DISPLAY_NAME = "display-name";
    private static final String CP_REPLACEMENT_KEY_CLIP_ICON_BASE64 = "clip-icon-base64";
    private static final String CP_REPLACEMENT_KEY_CLIP_LABEL = "clip-label";
    private static final String CP_REPLACEMENT_KEY_IDENTIFIER = "identifier";
    /**
     * Group 1 captures the text between a pair of percent signs, for example "app-url" from
     * "%app-url%"; because of [^%]+ an empty pair "%%" is never matched.
     */
    private static final Pattern REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");
    private final ServletContext _servletContext;
    private final HttpServletRequest _httpRequest;
    private final HttpServletResponse _httpResponse;
    private final BeanProvider beanProvider;

    public MobileReleaseContentResource(@Context ServletContext _servletContext, @Context HttpServletRequest _httpRequest, @Context HttpServletResponse _httpResponse) {
        this._servletContext = _servletContext;
        this._httpRequest = _httpRequest;
        this._httpResponse = _httpResponse;

        // Built per request from the servlet context; getAppPage reads the SSL flag through it,
        // and getConfig and startSignInWithGoogle read config and Google login state through it.
        this.beanProvider = new BeanProvider(_servletContext);
    }

    /**
     * Open mobile release page in a web browser.
     * <p/>
     * This page may be redirected to via SSLd URL if configured.
     *
     * @return the page response, or a redirect to the SSL URL
     * @throws IOException
     */
    @GET
    @Path("")
    @Produces({MediaType.TEXT_HTML})
    @JerseyCacheFilterFactory.CacheControlHeader("max-age=600,public")
    public Response getAppPage() throws IOException, URISyntaxException {
        WebUtils.setIECompatibilityHeaders(_httpRequest, _httpResponse);
        WebUtils.setNoCacheHeaders(_httpResponse);

        // Only when "client.config.use-ssl" is true (default false) and the request came over
        // plain http does the method return a 303 See Other to the URL from WebUtils; in that case
        // the page file is never read.
        if (beanProvider.getConfigManager().getBoolean("client.config.use-ssl", false)) {
            if (!"https".equalsIgnoreCase(_httpRequest.getScheme())) {
                // we should be SSL'd.. redirect
                String redirectUrl = WebUtils.buildSslRedirectUrl(_httpRequest);
                return Response.seeOther(new URI(redirectUrl)).build();
            }
        }

        // Resolved against the servlet docroot, so the file must exist in the deployed web app or
        // the read below throws IOException.
        File page = getResourceAsFile("/mobile/release/index.html");

        String pageString = Files.asCharSource(page, Charsets.UTF_8).read();
        // String.replace is literal and replaces every "[cache-serial]" token, so the page can
        // carry the serial in several asset URLs.
        pageString = pageString.replace("[cache-serial]", ApplicationInfo.getInstance().getCacheSerial());
        return Response.ok(pageString, MediaType.TEXT_HTML_TYPE).build();
    }

    /**
     * Generates an XML formatted iOS configuration profile that installs a web clip for the mobile release page.
     * <p/>
     * This can be downloaded and installed by a user on an iOS device.
     *
     * @return iOS configuration profile
     */
    @GET
    @Path("install")
    @Produces({"application/x-apple-aspen-config"})
    public String getIOSConfigurationProfile() {
        // The guard skips building the log string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Serving iOS Configuration Profile to " + _httpRequest.getRemoteAddr());
        }

        // The request URL and the fixed path "/mobile/release" go to WebUtils.replacePathInURI,
        // and the result becomes the web clip's target URL.
        String appURL = createAppURLBasedOnRequest(_httpRequest, "/mobile/release").toString();

        String userAgent = _httpRequest.getHeader("User-Agent");
        File imgFile;
        String imgBase64;
        // Only IPAD gets the 72x72 icon; every other detected type, including unrecognised user
        // agents, gets the 114x114 one. In both branches a custom icon wins over the bundled
        // default.
        switch (MobileAppUtils.detectMobileDeviceType(userAgent)) {
            case IPAD:
                if (CustomContent.hasMobileReleaseIcon72x72()) {
                    imgFile = CustomContent.getMobileReleaseIcon72x72File();
                } else {
                    imgFile = getResourceAsFile("/images/icons3/72x72/mobile-release.png");
                }
                break;
            default:
                if (CustomContent.hasMobileReleaseIcon114x114()) {
                    imgFile = CustomContent.getMobileReleaseIcon114x114File();
                } else {
                    imgFile = getResourceAsFile("/images/icons3/114x114/mobile-release.png");
                }
                break;
        }
        try {
            // On a read failure the icon value becomes an empty string, so the profile is still
            // served with an empty <data></data> element instead of failing the request.
            imgBase64 = encodeImageAsBase64(imgFile);
        } catch (IOException ioe) {
            imgBase64 = "";
            logger.error("Couldn't read Mobile release custom icon file (114x114)");
        }

        // The defaults already contain app-url built the same way, so the put below overwrites it
        // with an equal value; the icon key is only ever added here.
        Map<String, String> replacements = getDefaultConfigurationProfileReplacements(_httpRequest);
        replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
        replacements.put(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64, imgBase64);

        return formatConfigurationProfile(replacements);
    }

    /**
     * Service for config.js file used to tailor the mobile release index.html app page.
     *
     * @return javascript object containing known config values
     * @throws MalformedURLException bad URL
     */
    @GET
    @Path("config.js")
    @Produces("text/javascript")
    @JerseyCacheFilterFactory.CacheControlHeader("max-age=60,public")
    public String getConfig() throws MalformedURLException {
        ConfigManager configManager = beanProvider.getConfigManager();
        ServerConfig serverConfig = ServerConfig.getInstance();
        GoogleLoginAuth googleLoginAuth = beanProvider.getGoogleLoginAuth();

        URL url = new URL(_httpRequest.getRequestURL().toString());
        String rootUrl = url.getProtocol() + "://" + url.getAuthority();

        boolean userPassEnabled = configManager.getBoolean("auth.web-login.user-pass.enabled");
        boolean googleLoginEnabled = googleLoginAuth.isEnabled() && googleLoginAuth.isAuthorizedUrl(rootUrl);
        // The jobs button needs both a primary server type and "web-client.enabled".
        boolean showJobsButton = serverConfig.getServerType().isPrimary() && configManager.getBoolean("web-client.enabled");

        // Booleans are written as JavaScript literals, giving for example var
        // config={userPassEnabled:true,googleLoginEnabled:false,showJobsButton:true}; which the
        // index page reads as a global.
        return "var config={userPassEnabled:" + (userPassEnabled ? "true" : "false") + ",googleLoginEnabled:" + (googleLoginEnabled ? "true" : "false") + ",showJobsButton:" + (showJobsButton ? "true" : "false") + "};";
    }

    /**
     * Service for messages.js file used to tailor the index.html app page.
     *
     * @return javascript object containing current lang string substitution values
     */
    @GET
    @Path("messages.js")
    @Produces("text/javascript")
    @JerseyCacheFilterFactory.CacheControlHeader("max-age=31536000,public")
    public String getMessages() {
        StringBuilder response = new StringBuilder();
        // "messages={" is 10 characters, and any entry adds at least 5 more ('':'' for an empty
        // sub-key). So the length check below exceeds 12 only after the first entry, and the
        // separator goes before the second and later entries only.
        response.append("messages={");

        // The bundle follows the browser's Accept-Language locale from the request, not the
        // "locale" attribute that getMessage uses.
        ResourceBundle messages = Messages.loadBundle(this.getClass(), _httpRequest.getLocale());
        Enumeration<String> keys = messages.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // Only keys under "page." are exported, and the 5-character prefix is stripped, so
            // "page.title" becomes the property 'title'.
            if (key.startsWith("page.")) {
                if (response.length() > 12) {
                    response.append(",\r\n");
                }
                String subKey = key.substring(5);
                // Backslashes are doubled before quotes are escaped; in the other order the
                // backslash added before each quote would itself be doubled. For example it's
                // becomes it\'s, and a\b becomes a\\b.
                String escapedMessage = messages.getString(key).replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");  // \ -> \\ and ' -> \' (\\' ->\\\'
                response.append('\'').append(subKey).append('\'').append(":'").append(escapedMessage).append("'");
            }
        }
        response.append("};");
        return response.toString();
    }

    /**
     * Gets the custom release CSS file if it exists.
     *
     * @return the custom CSS file or a blank string
     */
    @GET
    @Produces("text/css")
    @Path("mobile-release.css")
    @JerseyCacheFilterFactory.CacheControlHeader("no-cache")
    public String getCustomCSSfile() {
        // Stays empty when no custom CSS is configured or the file can't be read, so the page
        // always gets a valid, possibly blank, stylesheet.
        String customFileContent = "";
        if (CustomContent.hasMobileReleaseCustomCSSFile()) {
            File customCSSFile = CustomContent.getMobileReleaseCustomCSSFile();
            // FileReader decodes with the platform default charset, and try-with-resources closes
            // the reader on both the success and failure paths.
            try (FileReader reader = new FileReader(customCSSFile.getAbsolutePath())) {
                customFileContent = CharStreams.toString(reader);
            } catch (IOException ioe) {
                logger.error("Couldn't read Mobile release custom CSS file");
            }
        }
        return customFileContent;
    }

    /**
     * Gets the customised 114x114 custom icon file.
     *
     * @return the 114x114 icon file
     */
    @GET
    @Produces("image/png")
    @Path("mobile-release-114.png")
    @JerseyCacheFilterFactory.CacheControlHeader("no-cache")
    public File getCustomIcon114x114() {
        // Same choice as the non-iPad branch of the profile: the custom 114x114 icon if present,
        // otherwise the bundled default from the docroot. The returned File is written by JAX-RS
        // as the PNG body.
        File imgFile;
        if (CustomContent.hasMobileReleaseIcon114x114()) {
            imgFile = CustomContent.getMobileReleaseIcon114x114File();
        } else {
            imgFile = getResourceAsFile("/images/icons3/114x114/mobile-release.png");
        }

        return imgFile;
    }

    /**
     * Gets the customised 72x72 custom icon file.
     *
     * @return the 72x72 icon file
     */
    @GET
    @Produces("image/png")
    @Path("mobile-release-72.png")
    @JerseyCacheFilterFactory.CacheControlHeader("no-cache")
    public File getCustomIcon72x72() {
        // Same choice as the iPad branch of the profile: the custom 72x72 icon if present,
        // otherwise the bundled default.
        File imgFile;
        if (CustomContent.hasMobileReleaseIcon72x72()) {
            imgFile = CustomContent.getMobileReleaseIcon72x72File();
        } else {
            imgFile = getResourceAsFile("/images/icons3/72x72/mobile-release.png");
        }

        return imgFile;
    }

    /**
     * This service starts the OAuth flow for mobile release Google login.
     *
     * @return a redirect to Google accounts
     */
    @POST
    @Path("sign-in-with-google")
    public Response startSignInWithGoogle() {
        // initializeFlow builds the provider URL for the mobile release flow from this request,
        // and the client is sent there with a 307 Temporary Redirect.
        String url = beanProvider.getGoogleLoginAuth().initializeFlow(_httpRequest, OAuth2Flow.GOOGLE_LOGIN_MOBILE_RELEASE);
        return Response.temporaryRedirect(URI.create(url)).build();
    }

    /**
     * Builds the default replacement values for the configuration profile template.
     *
     * @param request for context from which to create the app URL
     * @return the replacement mapping from defaults
     */
    private Map<String, String> getDefaultConfigurationProfileReplacements(HttpServletRequest request) {
        ApplicationInfo ai = ApplicationInfo.getInstance();
        // The description and display name come from the bundle under
        // "MobileReleaseContentResource.cp.*" in the request's "locale" attribute, and the clip
        // label reuses the display name.
        String appURL = createAppURLBasedOnRequest(request, "/mobile/release").toString();
        String description = getMessage("cp.description");
        String displayName = getMessage("cp.display-name");
        // The identifier is "com." plus the application brand plus ".mobile.release"; the template
        // also uses it with ".webclip" appended for the inner payload.
        String identifier = "com." + ai.getApplicationBrand() + ".mobile.release";

        Map<String, String> replacements = Maps.newHashMap();
        replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
        replacements.put(CP_REPLACEMENT_KEY_DESCRIPTION, description);
        replacements.put(CP_REPLACEMENT_KEY_DISPLAY_NAME, displayName);
        replacements.put(CP_REPLACEMENT_KEY_CLIP_LABEL, displayName);
        replacements.put(CP_REPLACEMENT_KEY_IDENTIFIER, identifier);

        return replacements;
    }

    private static URI createAppURLBasedOnRequest(HttpServletRequest request, String appPath) {
        // The full request URL, scheme, host, port and path, is handed to WebUtils, which receives
        // the app path to use instead.
        URI requestURL = URI.create(request.getRequestURL().toString());
        return WebUtils.replacePathInURI(requestURL, appPath);
    }

    private static String formatConfigurationProfile(Map<String, String> replacements) {
        // Each %key% in the template is replaced in order. appendReplacement copies the text
        // between matches, and appendTail copies what follows the last match.
        Matcher m = REPLACEMENT_REGEX.matcher(CONFIGURATION_PROFILE_TEMPLATE);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            // extract the key e.g. app-url. find the replacement value from the map and perform the replacement.

            String key = m.group(1).trim().toLowerCase();
            String value = replacements.get(key);
            if (value == null) {
                value = "%" + key + "%";
            }

            // In appendReplacement, backslash and dollar are special, so both are escaped to come
            // out literally. Backslashes go first, or the backslash added before each $ would be
            // doubled; for example a$b becomes a\$b and is written as a$b.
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

    private static String encodeImageAsBase64(File imageFile) throws IOException {
        // The whole image is read into memory; a missing or unreadable file throws IOException,
        // which the profile handler turns into an empty icon.
        byte[] imgFileBytes = java.nio.file.Files.readAllBytes(imageFile.toPath());

        // The single-argument Commons Codec encodeBase64 produces unchunked output with no line
        // breaks, so the value fits inside the single <data> element.
        return new String(Base64.encodeBase64(imgFileBytes), Charsets.UTF_8.name());
    }

    private Locale getUserLocale() {
        // Reads the locale from a request attribute rather than the request header; the cast fails
        // with ClassCastException if something else sets a different type there.
        return (Locale) _httpRequest.getAttribute("locale");
    }

    private String getMessage(String key) {
        // The cast makes the varargs parameter a null array rather than an array holding one null
        // element.
        return format(key, (String[]) null);
    }

    private String format(String key, @Nullable String... args) {
        // Every key gets the class-name prefix, so "cp.description" is looked up as
        // "MobileReleaseContentResource.cp.description".
        return Messages.getString(MobileReleaseContentResource.class, getUserLocale(), "MobileReleaseContentResource." + key, args);
    }

    private File getResourceAsFile(String resourcePath) {
        // getRealPath returns null when the container cannot map "/" to a directory; java.io.File
        // then treats the resource path as a standalone path.
        String docroot = _servletContext.getRealPath("/");
        return new File(docroot, resourcePath);
    }

    static {
        // The template's line endings follow the server platform's separator.
        String lf = SystemUtils.LINE_SEPARATOR;
        StringBuilder template = new StringBuilder();
        // Each placeholder is built as "%" + key constant + "%", so renaming a constant renames
        // the placeholder as well. %identifier% appears twice, once with ".webclip" appended, and
        // the two PayloadUUID values are fixed literals.
        template.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(lf)
                .append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"")
                .append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append(lf)
                .append("<plist version=\"1.0\">").append(lf)
                .append("<dict>").append(lf)
                .append("\t<key>PayloadContent</key>").append(lf)
                .append("\t<array>").append(lf)
                .append("\t\t<dict>").append(lf)
                .append("\t\t\t<key>FullScreen</key>").append(lf)
                .append("\t\t\t<true/>").append(lf)
                .append("\t\t\t<key>Icon</key>").append(lf)
                .append("\t\t\t<data>").append("%").append(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64).append("%").append("</data>").append(lf)
                .append("\t\t\t<key>Precomposed</key>").append(lf)
                .append("\t\t\t<true/>").append(lf)
                .append("\t\t\t<key>IsRemovable</key>").append(lf)
                .append("\t\t\t<true/>").append(lf)
                .append("\t\t\t<key>Label</key>").append(lf)
                .append("\t\t\t<string>").append("%").append(CP_REPLACEMENT_KEY_CLIP_LABEL).append("%").append("</string>").append(lf)
                .append("\t\t\t<key>PayloadIdentifier</key>").append(lf)
                .append("\t\t\t<string>").append("%").append(CP_REPLACEMENT_KEY_IDENTIFIER).append("%").append(".webclip</string>").append(lf)
                .append("\t\t\t<key>PayloadType</key>").append(lf)
                .append("\t\t\t<string>com.apple.webClip.managed</string>").append(lf)
                .append("\t\t\t<key>PayloadUUID</key>").append(lf)
                .append("\t\t\t<string>4E88C0BE-A1B2-441F-BEBA-9C57A6DF3649</string>").append(lf)  // This is generated once and should be static
                .append("\t\t\t<key>PayloadVersion</key>").append(lf)
                .append("\t\t\t<integer>1</integer>").append(lf)
                .append("\t\t\t<key>URL</key>").append(lf)
                .append("\t\t\t<string>").append("%").append(CP_REPLACEMENT_KEY_APP_URL).append("%").append("</string>").append(lf)
                .append("\t\t</dict>").append(lf)
                .append("\t</array>").append(lf)
                .append("\t<key>PayloadDescription</key>").append(lf)
                .append("\t<string>").append("%").append(CP_REPLACEMENT_KEY_DESCRIPTION).append("%").append("</string>").append(lf)
                .append("\t<key>PayloadDisplayName</key>").append(lf)
                .append("\t<string>").append("%").append(CP_REPLACEMENT_KEY_DISPLAY_NAME).append("%").append("</string>").append(lf)
                .append("\t<key>PayloadIdentifier</key>").append(lf)
                .append("\t<string>").append("%").append(CP_REPLACEMENT_KEY_IDENTIFIER).append("%").append("</string>").append(lf)
                .append("\t<key>PayloadRemovalDisallowed</key>").append(lf)
                .append("\t<false/>").append(lf)
                .append("\t<key>PayloadType</key>").append(lf)
                .append("\t<string>Configuration</string>").append(lf)
                .append("\t<key>PayloadUUID</key>").append(lf)
                .append("\t<string>44BE89FC-CDEE-4A90-B818-2B828ED230F6</string>").append(lf) // This is generated once and should be static
                .append("\t<key>PayloadVersion</key>").append(lf)
                .append("\t<integer>1</integer>").append(lf)
                .append("</dict>").append(lf)
                .append("</plist>").append(lf);
        // Runs at class load, before any request handler can call formatConfigurationProfile.
        CONFIGURATION_PROFILE_TEMPLATE = template.toString();
    }
}
