/*
 * Serves a mobile web app under the "release" path: an HTML landing page, an iOS configuration
 * profile holding a single web clip, a JavaScript object of localized messages, an optional custom
 * CSS file and two icon sizes. The landing page first redirects plain HTTP requests to HTTPS when
 * the config flag asks for SSL. The profile comes from a plist template built once at class load,
 * whose %key% placeholders are filled per request from a map of defaults plus the icon encoded as
 * Base64. The icon and CSS endpoints prefer files from CustomContent; the icons fall back to
 * bundled PNGs under the servlet docroot. The servlet context and request are injected per
 * request, and every helper reads them, so the helpers only work inside a request.
 */
package biz.brarorex.pcng.web.mobile.release;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.JerseyCacheFilterFactory;
import biz.brarorex.pcng.web.mobile.MobileAppUtils;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("release")
@DefaultAnnotation(Nonnull.class)
public class MobileReleaseContentResource
{

  private static final Log logger       = LogFactory
      .getLog(MobileReleaseContentResource.class);

  /**
   * Assigned once in the static initializer below; the per-request profile is always a filled copy
   * of this text, never a change to it.
   */
  private static final String CONFIGURATION_PROFILE_TEMPLATE;

  /**
   * All keys are lowercase because formatConfigurationProfile lowercases each captured placeholder
   * name before the map lookup, so a mixed-case key would never be found.
   */
  private static final String CP_REPLACEMENT_KEY_APP_URL = "app-url";
  private static final String CP_REPLACEMENT_KEY_DESCRIPTION = "description";
  private static final String CP_REPLACEMENT_KEY_DISPLAY_NAME = "display-name";
  private static final String CP_REPLACEMENT_KEY_CLIP_ICON_BASE64 = "clip-icon-base64";
  private static final String CP_REPLACEMENT_KEY_CLIP_LABEL = "clip-label";
  private static final String CP_REPLACEMENT_KEY_IDENTIFIER = "identifier";

  /**
   * Group 1 captures at least one non-percent character between two percent signs, so "%%" is not
   * a placeholder and "%identifier%.webclip" captures only "identifier".
   */
  private static final Pattern REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");

  static
  {
    // iOS Configuration Profile XML plist with a single WebClip payload.
    // Placeholders of the form %key% are filled in per request.
    final StringBuilder temp = new StringBuilder();
    // Line endings follow the server's OS, so the profile text differs between platforms only in
    // line breaks.
    final String lf = SystemUtils.LINE_SEPARATOR;
    temp.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(lf);
    temp.append(
        "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"").append(
        "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append(lf);
    temp.append("<plist version=\"1.0\">").append(lf);
    temp.append("<dict>").append(lf);
    temp.append("\t<key>PayloadContent</key>").append(lf);
    temp.append("\t<array>").append(lf);
    temp.append("\t\t<dict>").append(lf);
    temp.append("\t\t\t<key>FullScreen</key>").append(lf);
    temp.append("\t\t\t<true/>").append(lf);
    temp.append("\t\t\t<key>Icon</key>").append(lf);
    temp.append("\t\t\t<data>%").append(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64)
        .append("%</data>").append(lf);
    temp.append("\t\t\t<key>Precomposed</key>").append(lf);
    temp.append("\t\t\t<true/>").append(lf);
    temp.append("\t\t\t<key>IsRemovable</key>").append(lf);
    temp.append("\t\t\t<true/>").append(lf);
    temp.append("\t\t\t<key>Label</key>").append(lf);
    temp.append("\t\t\t<string>%").append(CP_REPLACEMENT_KEY_CLIP_LABEL)
        .append("%</string>").append(lf);
    temp.append("\t\t\t<key>PayloadIdentifier</key>").append(lf);
    // Same key as the top-level PayloadIdentifier, with ".webclip" appended so the inner payload
    // gets its own distinct identifier.
    temp.append("\t\t\t<string>%").append(CP_REPLACEMENT_KEY_IDENTIFIER)
        .append("%.webclip</string>").append(lf);
    temp.append("\t\t\t<key>PayloadType</key>").append(lf);
    temp.append("\t\t\t<string>com.apple.webClip.managed</string>").append(lf);
    temp.append("\t\t\t<key>PayloadUUID</key>").append(lf);
    // The payload UUIDs are constants, so every served profile carries the same UUIDs whatever the
    // host or brand.
    temp.append("\t\t\t<string>4E88C0BE-A1B2-441F-BEBA-9C57A6DF3649</string>").append(lf);
    temp.append("\t\t\t<key>PayloadVersion</key>").append(lf);
    temp.append("\t\t\t<integer>1</integer>").append(lf);
    temp.append("\t\t\t<key>URL</key>").append(lf);
    temp.append("\t\t\t<string>%").append(CP_REPLACEMENT_KEY_APP_URL).append("%</string>").append(lf);
    temp.append("\t\t</dict>").append(lf);
    temp.append("\t</array>").append(lf);
    temp.append("\t<key>PayloadDescription</key>").append(lf);
    temp.append("\t<string>%").append(CP_REPLACEMENT_KEY_DESCRIPTION)
        .append("%</string>").append(lf);
    temp.append("\t<key>PayloadDisplayName</key>").append(lf);
    temp.append("\t<string>%").append(CP_REPLACEMENT_KEY_DISPLAY_NAME)
        .append("%</string>").append(lf);
    temp.append("\t<key>PayloadIdentifier</key>").append(lf);
    temp.append("\t<string>%").append(CP_REPLACEMENT_KEY_IDENTIFIER).append("%</string>").append(lf);
    temp.append("\t<key>PayloadRemovalDisallowed</key>").append(lf);
    temp.append("\t<false/>").append(lf);
    temp.append("\t<key>PayloadType</key>").append(lf);
    temp.append("\t<string>Configuration</string>").append(lf);
    temp.append("\t<key>PayloadUUID</key>").append(lf);
    temp.append("\t<string>44BE89FC-CDEE-4A90-B818-2B828ED230F6</string>").append(lf);
    temp.append("\t<key>PayloadVersion</key>").append(lf);
    temp.append("\t<integer>1</integer>").append(lf);
    temp.append("</dict>").append(lf);
    temp.append("</plist>").append(lf);

    CONFIGURATION_PROFILE_TEMPLATE = temp.toString();
  }

  @Context
  private ServletContext _servletContext;

  @Context
  private HttpServletRequest _httpRequest;

  @GET
  @Path("")
  @Produces(MediaType.TEXT_HTML)
  @JerseyCacheFilterFactory.CacheControlHeader("max-age=600,public")
  public Response getAppPage() throws IOException, URISyntaxException
  {
    // Require SSL if configured.
    if (getConfigManager().getBoolean("client.config.use-ssl", false)
        && !"https".equalsIgnoreCase(_httpRequest.getScheme()))
    {
      // The port comes from server config, not from the request, so the redirect works even though
      // the incoming port is the plain HTTP one.
      final String securePort = String.valueOf(ServerConfig.getInstance()
          .getServerSslPort());
      final String serverName = _httpRequest.getServerName();
      final String requestURI = _httpRequest.getRequestURI();

      final StringBuilder sb = new StringBuilder();
      sb.append("https://");
      sb.append(serverName);
      sb.append(':');
      sb.append(securePort);
      sb.append(requestURI);

      // Answers with 303 See Other pointing at the HTTPS URL.
      return Response.seeOther(new URI(sb.toString())).build();
    }

    // The page is read from the docroot on every uncached request; the [cache-serial] token is
    // replaced so asset URLs inside it change whenever the serial changes.
    File page = getResourceAsFile("/mobile/release/index.html");
    String pageString = Files.toString(page, Charsets.UTF_8);
    pageString = pageString.replace("[cache-serial]", ApplicationInfo
        .getInstance().getCacheSerial());

    return Response.ok(pageString, MediaType.TEXT_HTML_TYPE).build();
  }

  @GET
  @Path("install")
  @Produces("application/x-apple-aspen-config")
  public String getIOSConfigurationProfile()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Serving iOS Configuration Profile to "
          + _httpRequest.getRemoteAddr());
    }
    // Keeps the request's scheme, host and port but points at the app's fixed path.
    final String appURL = createAppURLBasedOnRequest(_httpRequest,
        "/mobile/release").toString();
    final String userAgent = _httpRequest.getHeader("User-Agent");

    File imgFile;
    // iPad user agents get the 72x72 icon and any other or unrecognized agent gets 114x114; in
    // both cases a custom icon wins over the bundled one.
    switch (MobileAppUtils.detectMobileDeviceType(userAgent))
    {
    case IPAD:
      if (CustomContent.hasMobileReleaseIcon72x72())
      {
        imgFile = CustomContent.getMobileReleaseIcon72x72File();
      }
      else
      {
        imgFile = getResourceAsFile("/images/icons/72x72/mobile-release.png");
      }
      break;
    default:
      if (CustomContent.hasMobileReleaseIcon114x114())
      {
        imgFile = CustomContent.getMobileReleaseIcon114x114File();
      }
      else
      {
        imgFile = getResourceAsFile("/images/icons/114x114/mobile-release.png");
      }
    }

    String imgBase64;
    try
    {
      // On a read failure the icon data is left empty and the profile is still served.
      imgBase64 = encodeImageAsBase64(imgFile);
    }
    catch (IOException ioe)
    {
      // Don't care...
      imgBase64 = "";
      logger.error("Couldn't read Mobile release custom icon file (114x114)");
    }
    // The defaults already hold every key except the icon; the two puts set app-url and add the
    // Base64 icon.
    final Map<String, String> replacements = getDefaultConfigurationProfileReplacements(_httpRequest);
    replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
    replacements.put(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64, imgBase64);

    final String profile = formatConfigurationProfile(replacements);

    return profile;
  }

  /**
   * Serves the "page." messages of the bundle as a JavaScript object.
   */
  @GET
  @Path("messages.js")
  @Produces("text/javascript")
  @JerseyCacheFilterFactory.CacheControlHeader("max-age=31536000,public")
  public String getMessages()
  {
    // Output has the form messages={'title':'...',\r\n'other':'...'}; with one entry per "page."
    // key.
    final StringBuilder response = new StringBuilder();

    response.append("messages={");

    final ResourceBundle messages = Messages.loadBundle(getClass(),
        _httpRequest.getLocale());

    final Enumeration<String> keys = messages.getKeys();
    while (keys.hasMoreElements())
    {
      final String key = keys.nextElement();

      if (!key.startsWith("page."))
      {
        continue;
      }

      // "messages={" is 10 characters and any entry adds at least 5 more, so the length passes 12
      // only after the first entry, and the separator goes only before the second and later ones.
      if (response.length() > 12)
      {
        response.append(",\r\n");
      }

      // Drops the 5-character "page." prefix, e.g. "page.title" becomes 'title'.
      final String subKey = key.substring(5);
      // Backslashes are doubled before quotes are escaped; in the other order the backslash added
      // before each quote would itself get doubled. Only these two characters are escaped.
      final String escapedMessage = messages.getString(key).replaceAll("\\\\",
          "\\\\\\\\").replaceAll("'", "\\\\'");

      response.append('\'').append(subKey).append('\'').append(":'").append(
          escapedMessage).append("'");
    }

    response.append("};");

    return response.toString();
  }

  @GET
  @Produces("text/css")
  @Path("mobile-release.css")
  @JerseyCacheFilterFactory.CacheControlHeader("no-cache")
  public String getCustomCSSfile()
  {
    // Stays empty when there is no custom file or it can't be read, so the endpoint returns an
    // empty stylesheet rather than an error.
    String customFileContent = "";

    if (CustomContent.hasMobileReleaseCustomCSSFile())
    {
      final File customCSSFile = CustomContent
          .getMobileReleaseCustomCSSFile();

      FileReader reader = null;
      try
      {
        // FileReader decodes with the platform's default charset.
        reader = new FileReader(customCSSFile.getAbsolutePath());
        customFileContent = CharStreams.toString(reader);
      }
      catch (IOException ioe)
      {
        // Don't care...
        logger.error("Couldn't read Mobile release custom CSS file");
      }
      finally
      {
        // Closing runs on both success and failure paths; close errors are ignored.
        if (reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException ioe)
          {
            // Don't care...
          }
        }
      }
    }

    return customFileContent;
  }

  @GET
  @Produces("image/png")
  @Path("mobile-release-114.png")
  @JerseyCacheFilterFactory.CacheControlHeader("no-cache")
  public File getCustomIcon114x114()
  {
    File imgFile;
    // Jersey writes the returned File's bytes as the PNG body; the 72x72 endpoint below follows
    // the same custom-or-bundled rule.
    if (CustomContent.hasMobileReleaseIcon114x114())
    {
      imgFile = CustomContent.getMobileReleaseIcon114x114File();
    }
    else
    {
      imgFile = getResourceAsFile("/images/icons/114x114/mobile-release.png");
    }
    return imgFile;
  }

  @GET
  @Produces("image/png")
  @Path("mobile-release-72.png")
  @JerseyCacheFilterFactory.CacheControlHeader("no-cache")
  public File getCustomIcon72x72()
  {
    File imgFile;
    if (CustomContent.hasMobileReleaseIcon72x72())
    {
      imgFile = CustomContent.getMobileReleaseIcon72x72File();
    }
    else
    {
      imgFile = getResourceAsFile("/images/icons/72x72/mobile-release.png");
    }
    return imgFile;
  }

  private Map<String, String> getDefaultConfigurationProfileReplacements(
      HttpServletRequest request)
  {
    final ApplicationInfo ai = ApplicationInfo.getInstance();

    final String appURL = createAppURLBasedOnRequest(request, "/mobile/release")
        .toString();
    // Message keys are prefixed with the class's simple name by format, so "cp.description" is
    // looked up as "MobileReleaseContentResource.cp.description".
    final String description = getMessage("cp.description");
    final String displayName = getMessage("cp.display-name");
    // For brand "xyz" this gives com.xyz.mobile.release, and the web clip payload becomes
    // com.xyz.mobile.release.webclip.
    final String identifier = "com." + ai.getApplicationBrand()
        + ".mobile.release";

    final Map<String, String> replacements = Maps.newHashMap();
    replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
    replacements.put(CP_REPLACEMENT_KEY_DESCRIPTION, description);
    replacements.put(CP_REPLACEMENT_KEY_DISPLAY_NAME, displayName);
    // The web clip label shown under the icon reuses the profile's display name.
    replacements.put(CP_REPLACEMENT_KEY_CLIP_LABEL, displayName);
    replacements.put(CP_REPLACEMENT_KEY_IDENTIFIER, identifier);

    return replacements;
  }

  private static URI createAppURLBasedOnRequest(HttpServletRequest request,
      String appPath)
  {
    // getRequestURL holds the scheme, host, port and path without the query string.
    final URI requestURL = URI.create(request.getRequestURL().toString());

    // Keep scheme, host and port of the request, swap in the app path.
    final URI appURL = WebUtils.replacePathInURI(requestURL, appPath);

    return appURL;
  }

  private static String formatConfigurationProfile(
      Map<String, String> replacements)
  {
    // appendReplacement copies the template text up to each match and then the value; appendTail
    // adds the text after the last placeholder.
    final Matcher m = REPLACEMENT_REGEX.matcher(CONFIGURATION_PROFILE_TEMPLATE);
    final StringBuffer result = new StringBuffer();
    while (m.find())
    {
      // Trimmed and lowercased so "% App-URL %" would still match the "app-url" key.
      final String key = m.group(1).trim().toLowerCase();

      String value = replacements.get(key);
      if (value == null)
      {
        // An unknown key is written back as a placeholder (in its trimmed, lowercased form) rather
        // than removed.
        value = "%" + key + "%";
      }
      // Special handling because only '\' and '$' need to be "correctly"
      // escaped.
      if (value.indexOf('\\') >= 0)
      {
        // appendReplacement treats backslash and dollar specially, so both are escaped to stay
        // literal; backslashes go first so the ones added before dollars are not doubled, e.g.
        // "a$1" becomes "a\$1", not a group reference.
        value = value.replaceAll("\\\\", "\\\\\\\\");
      }
      if (value.indexOf('$') >= 0)
      {
        value = value.replaceAll("\\$", "\\\\\\$");

      }

      m.appendReplacement(result, value);

    }
    m.appendTail(result);

    return result.toString();
  }

  private static String encodeImageAsBase64(final File imageFile)
      throws IOException
  {
    // Reads the whole image into memory before encoding.
    final byte[] imgFileBytes = Files.toByteArray(imageFile);
    final String imgBase64 = new String(Base64.encodeBase64(imgFileBytes),
        Charsets.UTF_8.name());
    return imgBase64;
  }

  private Locale getUserLocale()
  {
    // Reads a "locale" request attribute, unlike getMessages, which uses the request's
    // Accept-Language locale.
    return (Locale) _httpRequest.getAttribute("locale");
  }

  // The explicit (String[]) null cast keeps javac from passing an empty
  // String[] as the varargs argument.
  private String getMessage(String key)
  {
    return format(key, (String[]) null);
  }

  private String format(String key, @Nullable String... args)
  {
    return Messages.getString(MobileReleaseContentResource.class,
        getUserLocale(), MobileReleaseContentResource.class.getSimpleName()
            + "." + key, args);
  }

  private File getResourceAsFile(String resourcePath)
  {
    // Resolves "/" to the docroot's directory on disk and joins the resource path beneath it.
    final String docroot = _servletContext.getRealPath("/");
    final File resourceFile = new File(docroot, resourcePath);

    return resourceFile;
  }

  private ConfigManager getConfigManager()
  {
    // Looks up the Spring context and the "configManager" bean on each call, not caching them.
    final WebApplicationContext ctx = WebApplicationContextUtils
        .getWebApplicationContext(_servletContext);

    final ConfigManager configManager = (ConfigManager) ctx
        .getBean("configManager");

    return configManager;
  }

}
