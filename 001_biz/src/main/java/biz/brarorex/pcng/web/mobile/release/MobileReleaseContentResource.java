/*
 * Serves the mobile release web app: its HTML page, generated config and message scripts, optional
 * custom CSS and icons, an iOS configuration profile, and the start of Google sign-in. Under the
 * default per-request JAX-RS lifecycle, each request gets a new instance built from injected
 * servlet objects. A BeanProvider wrapped around the servlet context supplies configuration and
 * the Google login helper. Static files are resolved under the web root through getResourceAsFile,
 * and custom content is checked first for CSS and icons. The profile is made by filling %key%
 * placeholders in a fixed plist template from a map of per-request values.
 */
package biz.brarorex.pcng.web.mobile.release;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.service.userSync.gsuite.GoogleLoginAuth;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.BeanProvider;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.CacheControlHeaderFeature;
import biz.brarorex.pcng.web.mobile.MobileAppUtils;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("release")
public class MobileReleaseContentResource {

  private static final Logger logger = LoggerFactory.getLogger(MobileReleaseContentResource.class);

  /**
   * Filled in by the static block; its placeholders are the CP_REPLACEMENT_KEY values wrapped in
   * percent signs.
   */
  private static final String CONFIGURATION_PROFILE_TEMPLATE;
  /**
   * Placeholder keys must stay lowercase, because formatConfigurationProfile trims and lowercases
   * every matched key before looking it up.
   */
  private static final String CP_REPLACEMENT_KEY_APP_URL = "app-url";
  private static final String CP_REPLACEMENT_KEY_DESCRIPTION = "description";
  private static final String CP_REPLACEMENT_KEY_DISPLAY_NAME = "display-name";
  private static final String CP_REPLACEMENT_KEY_CLIP_ICON_BASE64 = "clip-icon-base64";
  private static final String CP_REPLACEMENT_KEY_CLIP_LABEL = "clip-label";
  private static final String CP_REPLACEMENT_KEY_IDENTIFIER = "identifier";

  /**
   * Captures the text between two percent signs, so "%app-url%" yields "app-url"; an empty pair
   * "%%" does not match.
   */
  private static final Pattern REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");

  static {

    // Lines are joined with the platform line separator, so the profile's line endings depend on
    // the operating system running the server.
    final String lf = SystemUtils.LINE_SEPARATOR;
    // The identifier placeholder appears twice: once on its own and once followed by ".webclip",
    // where only the part between the percent signs is replaced.
    CONFIGURATION_PROFILE_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + lf
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\""
            + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" + lf
            + "<plist version=\"1.0\">" + lf
            + "<dict>" + lf
            + "	<key>PayloadContent</key>" + lf
            + "	<array>" + lf
            + "		<dict>" + lf
            + "			<key>FullScreen</key>" + lf
            + "			<true/>" + lf
            + "			<key>Icon</key>" + lf
            + "			<data>%" + MobileReleaseContentResource.CP_REPLACEMENT_KEY_CLIP_ICON_BASE64 + "%</data>" + lf
            + "			<key>Precomposed</key>" + lf
            + "			<true/>" + lf
            + "			<key>IsRemovable</key>" + lf
            + "			<true/>" + lf
            + "			<key>Label</key>" + lf
            + "			<string>%" + MobileReleaseContentResource.CP_REPLACEMENT_KEY_CLIP_LABEL + "%</string>" + lf
            + "			<key>PayloadIdentifier</key>" + lf
            + "			<string>%" + MobileReleaseContentResource.CP_REPLACEMENT_KEY_IDENTIFIER + "%.webclip</string>" + lf
            + "			<key>PayloadType</key>" + lf
            + "			<string>com.apple.webClip.managed</string>" + lf
            + "			<key>PayloadUUID</key>" + lf
            + "			<string>4E88C0BE-A1B2-441F-BEBA-9C57A6DF3649</string>" + lf
            + "			<key>PayloadVersion</key>" + lf
            + "			<integer>1</integer>" + lf
            + "			<key>URL</key>" + lf
            + "			<string>%" + MobileReleaseContentResource.CP_REPLACEMENT_KEY_APP_URL + "%</string>" + lf
            + "		</dict>" + lf
            + "	</array>" + lf
            + "	<key>PayloadDescription</key>" + lf
            + "	<string>%" + MobileReleaseContentResource.CP_REPLACEMENT_KEY_DESCRIPTION + "%</string>" + lf
            + "	<key>PayloadDisplayName</key>" + lf
            + "	<string>%" + MobileReleaseContentResource.CP_REPLACEMENT_KEY_DISPLAY_NAME + "%</string>" + lf
            + "	<key>PayloadIdentifier</key>" + lf
            + "	<string>%" + MobileReleaseContentResource.CP_REPLACEMENT_KEY_IDENTIFIER + "%</string>" + lf
            + "	<key>PayloadRemovalDisallowed</key>" + lf
            + "	<false/>" + lf
            + "	<key>PayloadType</key>" + lf
            + "	<string>Configuration</string>" + lf
            + "	<key>PayloadUUID</key>" + lf
            + "	<string>44BE89FC-CDEE-4A90-B818-2B828ED230F6</string>" + lf
            + "	<key>PayloadVersion</key>" + lf
            + "	<integer>1</integer>" + lf
            + "</dict>" + lf
            + "</plist>" + lf;

  }

  private final ServletContext _servletContext;
  private final HttpServletRequest _httpRequest;
  private final HttpServletResponse _httpResponse;

  private final BeanProvider beanProvider;

  /**
   * Keeps the request-scoped servlet objects for the handler methods and builds a fresh
   * BeanProvider from the servlet context for this instance.
   */
  public MobileReleaseContentResource(@Context final ServletContext _servletContext,
          @Context final HttpServletRequest _httpRequest,
          @Context final HttpServletResponse _httpResponse) {
    this._servletContext = _servletContext;
    this._httpRequest = _httpRequest;
    this._httpResponse = _httpResponse;
    this.beanProvider = new BeanProvider(_servletContext);
  }

  @GET
  @Path("")
  @Produces(MediaType.TEXT_HTML)
  @CacheControlHeaderFeature.CacheControlHeader("max-age=600,public")
  public Response getAppPage()
          throws IOException, URISyntaxException {

    WebUtils.setIECompatibilityHeaders(_httpRequest, _httpResponse);
    WebUtils.setNoCacheHeaders(_httpResponse);

    // When configuration requires SSL (off if unset) and the request came over plain HTTP, answers
    // 303 See Other to the HTTPS URL built from this request instead of serving the page.
    if ( beanProvider.getConfigManager().getBoolean("client.config.use-ssl", false)
            && !"https".equalsIgnoreCase(_httpRequest.getScheme()) ) {
      final String redirectUrl = WebUtils.buildSslRedirectUrl(_httpRequest);
      return Response.seeOther(new URI(redirectUrl)).build();
    }

    // The page is read from the web root as UTF-8 on every call. Every literal "[cache-serial]"
    // token is then replaced with the application's cache serial; String.replace does no regex
    // matching.
    File page = getResourceAsFile("/mobile/release/index.html");
    String pageString = Files.asCharSource(page, Charsets.UTF_8).read();
    pageString = pageString.replace("[cache-serial]", ApplicationInfo.getInstance().getCacheSerial());
    return Response.ok(pageString, MediaType.TEXT_HTML_TYPE).build();
  }

  @GET
  @Path("install")
  @Produces("application/x-apple-aspen-config")
  public String getIOSConfigurationProfile() {

    if ( logger.isDebugEnabled() ) {
      logger.debug("Serving iOS Configuration Profile to {}", _httpRequest.getRemoteAddr());
    }

    // The app URL keeps this request's scheme and authority but takes the path /mobile/release.
    final String appURL = createAppURLBasedOnRequest(_httpRequest, "/mobile/release").toString();

    final String userAgent = _httpRequest.getHeader("User-Agent");
    final File imgFile;

    // iPad user agents get the 72x72 icon; every other agent, unknown ones included, gets the
    // 114x114 icon. In both cases a custom icon wins over the bundled default.
    switch ( MobileAppUtils.detectMobileDeviceType(userAgent) ) {
      case IPAD:
        if ( CustomContent.hasMobileReleaseIcon72x72() ) {
          imgFile = CustomContent.getMobileReleaseIcon72x72File();
        } else {
          imgFile = getResourceAsFile("/images/icons3/72x72/mobile-release.png");
        }
        break;
      default:
        if ( CustomContent.hasMobileReleaseIcon114x114() ) {
          imgFile = CustomContent.getMobileReleaseIcon114x114File();
        } else {
          imgFile = getResourceAsFile("/images/icons3/114x114/mobile-release.png");
        }
    }

    String imgBase64;

    // If the icon can't be read, the profile is still served, with empty Icon data.
    try {
      imgBase64 = encodeImageAsBase64(imgFile);
    } catch ( IOException ioe ) {
      imgBase64 = "";
      logger.error("Couldn't read Mobile release custom icon file (114x114)");
    }

    // The defaults already hold app-url, so this put replaces it with the same value; the icon
    // entry is added only here.
    final Map<String, String> replacements = getDefaultConfigurationProfileReplacements(_httpRequest);

    replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
    replacements.put(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64, imgBase64);

    return formatConfigurationProfile(replacements);
  }

  @GET
  @Path("config.js")
  @Produces("text/javascript")
  @CacheControlHeaderFeature.CacheControlHeader("max-age=60,public")
  public String getConfig() throws MalformedURLException {
    final ConfigManager configManager = beanProvider.getConfigManager();
    final ServerConfig serverConfig = ServerConfig.getInstance();
    final GoogleLoginAuth googleLoginAuth = beanProvider.getGoogleLoginAuth();
    final URL url = new URL(_httpRequest.getRequestURL().toString());
    final String rootUrl = url.getProtocol() + "://" + url.getAuthority();

    final boolean userPassEnabled = configManager.getBoolean("auth.web-login.user-pass.enabled");
    // Unified auth counts as disabled when the setting is absent.
    final boolean unifiedAuthEnabled = configManager.getBoolean("auth.unified.enabled", false);
    final boolean googleLoginEnabled = googleLoginAuth.isEnabled()
            && googleLoginAuth.isAuthorizedUrl(rootUrl);
    // The jobs button needs both a primary server type and the web client enabled.
    final boolean showJobsButton = serverConfig.getServerType().isPrimary()
            && configManager.getBoolean("web-client.enabled");

    // Emits a JavaScript assignment such as "var
    // config={userPassEnabled:true,unifiedAuthEnabled:false,googleLoginEnabled:false,showJobsButton:true};"
    // for the page to load as a script.
    return "var config={"
            + "userPassEnabled:" + (userPassEnabled ? "true" : "false")
            + ",unifiedAuthEnabled:" + (unifiedAuthEnabled ? "true" : "false")
            + ",googleLoginEnabled:" + (googleLoginEnabled ? "true" : "false")
            + ",showJobsButton:" + (showJobsButton ? "true" : "false")
            + "};";
  }

  @GET
  @Path("messages.js")
  @Produces("text/javascript")
  @CacheControlHeaderFeature.CacheControlHeader("max-age=31536000,public")
  public String getMessages() {

    final StringBuilder response = new StringBuilder();

    response.append("messages={");

    // Uses the locale from the request's Accept-Language header, unlike the profile text, which
    // uses the "locale" request attribute.
    final ResourceBundle messages = Messages.loadBundle(this.getClass(), _httpRequest.getLocale());
    final Enumeration<String> keys = messages.getKeys();

    while ( keys.hasMoreElements() ) {

      final String key = keys.nextElement();

      // Only keys under "page." are exported; all other keys in the bundle are skipped.
      if ( !key.startsWith("page.") ) {
        continue;
      }

      // "messages={" is 10 characters long, so the separator is added only once at least one entry
      // has been written.
      if ( response.length() > 12 ) {
        response.append(",\r\n");
      }

      // Drops the five-character "page." prefix, so "page.title" becomes the JavaScript key
      // "title".
      final String subKey = key.substring(5);

      // Backslashes are doubled first, then single quotes get a backslash, so the value fits
      // inside a single-quoted JavaScript string; for example It's becomes It\'s. Escaping quotes
      // first would double the backslashes just added for them.
      final String escapedMessage = messages.getString(key)
              .replaceAll("\\\\", "\\\\\\\\")
              .replaceAll("'", "\\\\'");

      response.append('\'').append(subKey).append('\'').append(":'").append(escapedMessage).append("'");

    }

    response.append("};");

    return response.toString();
  }

  @GET
  @Produces(value = {"text/css"})
  @Path("mobile-release.css")
  @CacheControlHeaderFeature.CacheControlHeader("no-cache")
  public String getCustomCSSfile() {

    // Returns an empty stylesheet when no custom CSS file exists or when reading it fails.
    String customFileContent = "";
    if ( CustomContent.hasMobileReleaseCustomCSSFile() ) {
      final File customCSSFile = CustomContent.getMobileReleaseCustomCSSFile();
      // FileReader decodes the file with the platform default charset.
      try (FileReader reader = new FileReader(customCSSFile.getAbsolutePath())) {
        customFileContent = CharStreams.toString(reader);
      } catch ( IOException ioe ) {
        logger.error("Couldn't read Mobile release custom CSS file");
      }
    }
    return customFileContent;
  }

  @GET
  @Produces(value = {"image/png"})
  @Path("mobile-release-114.png")
  @CacheControlHeaderFeature.CacheControlHeader("no-cache")
  public File getCustomIcon114x114() {
    // Serves the custom 114x114 icon if one exists, otherwise the bundled default from the web
    // root; the JAX-RS runtime writes the File as the response body.
    final File imgFile;
    if ( CustomContent.hasMobileReleaseIcon114x114() ) {
      imgFile = CustomContent.getMobileReleaseIcon114x114File();
    } else {
      imgFile = getResourceAsFile("/images/icons3/114x114/mobile-release.png");
    }
    return imgFile;
  }

  @GET
  @Produces(value = {"image/png"})
  @Path("mobile-release-72.png")
  @CacheControlHeaderFeature.CacheControlHeader("no-cache")
  public File getCustomIcon72x72() {
    // Same choice as the 114x114 handler, applied to the 72x72 icon.
    final File imgFile;
    if ( CustomContent.hasMobileReleaseIcon72x72() ) {
      imgFile = CustomContent.getMobileReleaseIcon72x72File();
    } else {
      imgFile = getResourceAsFile("/images/icons3/72x72/mobile-release.png");
    }
    return imgFile;
  }

  @POST
  @Path("sign-in-with-google")
  public Response startSignInWithGoogle() {
    // initializeFlow returns the URL to send the browser to, and the response is a 307 Temporary
    // Redirect to that URL.
    String url = beanProvider.getGoogleLoginAuth().initializeFlow(_httpRequest, null,
            OAuth2Flow.GOOGLE_LOGIN_MOBILE_RELEASE);
    return Response.temporaryRedirect(URI.create(url)).build();
  }

  // -------------------------------- Common behaviour functions ------------------------------

  private Map<String, String> getDefaultConfigurationProfileReplacements(HttpServletRequest request) {

    // Builds the values shared by every profile: the app URL, the localized description, the
    // display name (also used as the web clip label) and an identifier of the form
    // com.<brand>.mobile.release.
    final ApplicationInfo ai = ApplicationInfo.getInstance();

    final String appURL = createAppURLBasedOnRequest(request, "/mobile/release").toString();
    final String description = getMessage("cp.description");
    final String displayName = getMessage("cp.display-name");
    final String identifier = "com." + ai.getApplicationBrand() + ".mobile.release";

    final Map<String, String> replacements = Maps.newHashMap();

    replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
    replacements.put(CP_REPLACEMENT_KEY_DESCRIPTION, description);
    replacements.put(CP_REPLACEMENT_KEY_DISPLAY_NAME, displayName);
    replacements.put(CP_REPLACEMENT_KEY_CLIP_LABEL, displayName);
    replacements.put(CP_REPLACEMENT_KEY_IDENTIFIER, identifier);

    return replacements;
  }

  /**
   * Builds the app URL from the request URL, with its path replaced by the given app path.
   */
  private static URI createAppURLBasedOnRequest(final HttpServletRequest request, final String appPath) {
    final URI requestURL = URI.create(request.getRequestURL().toString());
    return WebUtils.replacePathInURI(requestURL, appPath);
  }

  /**
   * Replaces each %key% in the template with its mapped value. A key with no entry is written back
   * as %key%, trimmed and lowercased, so it stays visible in the output.
   */
  private static String formatConfigurationProfile(final Map<String, String> replacements) {

    final Matcher m = REPLACEMENT_REGEX.matcher(CONFIGURATION_PROFILE_TEMPLATE);

    final StringBuilder result = new StringBuilder();

    while ( m.find() ) {
      final String key = m.group(1).trim().toLowerCase();
      String value = replacements.get(key);

      if ( value == null ) {
        value = '%' + key + '%';
      }

      /* We need to escape special characters */
      if ( value.indexOf('\\') >= 0 ) {
        // appendReplacement treats backslash and dollar as escape and group-reference characters,
        // so both are escaped to be copied literally. Backslashes go first so the backslashes
        // added before dollars are not doubled again.
        value = value.replaceAll("\\\\", "\\\\\\\\");
      }
      if ( value.indexOf('$') >= 0 ) {
        value = value.replaceAll("\\$", "\\\\\\$");
      }
      m.appendReplacement(result, value);
    }

    // Copies the text after the last placeholder, which includes the closing plist tags.
    m.appendTail(result);
    return result.toString();
  }

  /**
   * Reads the whole file into memory and returns standard Base64 without line breaks, for use as
   * the plist data value.
   */
  private static String encodeImageAsBase64(final File imageFile) throws IOException {
    final byte[] imgFileBytes = java.nio.file.Files.readAllBytes(imageFile.toPath());
    return new String(Base64.encodeBase64(imgFileBytes), Charsets.UTF_8);
  }

  /**
   * Reads the locale stored as a request attribute, which is null if no such attribute is set.
   */
  private Locale getUserLocale() {
    return (Locale) _httpRequest.getAttribute("locale");
  }

  /**
   * Looks up "MobileReleaseContentResource." + key with no format arguments, so "cp.description"
   * is read as "MobileReleaseContentResource.cp.description".
   */
  private String getMessage(final String key) {
    return format(key, (String[]) null);
  }

  private String format(final String key, @Nullable final String... args) {
    return Messages.getString(MobileReleaseContentResource.class,
            getUserLocale(),
            "MobileReleaseContentResource." + key,
            args);
  }

  /**
   * Resolves a path against the servlet context's real path for the root, so "/images/..." maps to
   * a file in the deployed web root; whether the file exists is not checked.
   */
  private File getResourceAsFile(final String resourcePath) {
    final String docroot = _servletContext.getRealPath("/");
    return new File(docroot, resourcePath);
  }

}
