/*
 * Serves the iOS web client: the HTML page for iPad and iPhone paths, a downloadable configuration
 * profile per device, and a JavaScript object of localized page messages. The profile is an XML
 * plist template built once at class load with %key% placeholders. Each profile request builds a
 * replacement map from shared defaults, then overrides the app URL and icon for its device, and
 * formatConfigurationProfile fills the template. The page methods can first redirect to HTTPS when
 * configuration asks for it. Page and icon files are read from the servlet docroot on each
 * request.
 */
package biz.brarorex.pcng.web.client;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.JerseyCacheFilterFactory;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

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

@Path("")
@DefaultAnnotation(Nonnull.class)
public class WebClientContentResource {

	private static final Log logger = LogFactory.getLog(WebClientContentResource.class);

	protected static final String PATH_CLIENT = "/webclient";
	
	/**
	 * Assigned once in the static initializer below and only read afterwards.
	 */
	private static final String CONFIGURATION_PROFILE_TEMPLATE;
	
	/**
	 * These keys are lower case because formatConfigurationProfile trims and lower-cases each
	 * placeholder name before looking it up in the replacement map.
	 */
	private static final String CP_REPLACEMENT_KEY_APP_URL = "app-url";
	private static final String CP_REPLACEMENT_KEY_DESCRIPTION = "description";
	private static final String CP_REPLACEMENT_KEY_DISPLAY_NAME = "display-name";
	private static final String CP_REPLACEMENT_KEY_CLIP_ICON_BASE64 = "clip-icon-base64";
	private static final String CP_REPLACEMENT_KEY_CLIP_LABEL = "clip-label";
	private static final String CP_REPLACEMENT_KEY_IDENTIFIER = "identifier";

	/**
	 * Group 1 captures the non-empty text between two percent signs with no percent inside, so
	 * "%app-url%" yields "app-url".
	 */
	private static final Pattern REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");

	@Context private ServletContext _servletContext;
	@Context private HttpServletRequest _httpRequest;

	
	static {
		// Lines are joined with the platform line separator, so line endings in the served profile
		// follow the server's operating system.
		StringBuilder result = new StringBuilder();
		String lf = SystemUtils.LINE_SEPARATOR;
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(lf);
		result.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
		result.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append(lf);

		result.append("<plist version=\"1.0\">").append(lf);
		result.append("<dict>").append(lf);
		result.append("\t<key>PayloadContent</key>").append(lf);
		result.append("\t<array>").append(lf);
		result.append("\t\t<dict>").append(lf);
		result.append("\t\t\t<key>FullScreen</key>").append(lf);
		result.append("\t\t\t<true/>").append(lf);
		result.append("\t\t\t<key>Icon</key>").append(lf);
		result.append("\t\t\t<data>%").append(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64).append("%</data>").append(lf);
		result.append("\t\t\t<key>Precomposed</key>").append(lf);
		result.append("\t\t\t<true/>").append(lf);
		result.append("\t\t\t<key>IsRemovable</key>").append(lf);
		result.append("\t\t\t<true/>").append(lf);
		result.append("\t\t\t<key>Label</key>").append(lf);
		result.append("\t\t\t<string>%").append(CP_REPLACEMENT_KEY_CLIP_LABEL).append("%</string>").append(lf);
		result.append("\t\t\t<key>PayloadIdentifier</key>").append(lf);
		// The regex matches only "%identifier%", so the ".webclip" suffix stays: "com.X.webclient"
		// becomes "com.X.webclient.webclip".
		result.append("\t\t\t<string>%").append(CP_REPLACEMENT_KEY_IDENTIFIER).append("%.webclip</string>").append(lf);
		result.append("\t\t\t<key>PayloadType</key>").append(lf);
		result.append("\t\t\t<string>com.apple.webClip.managed</string>").append(lf);
		result.append("\t\t\t<key>PayloadUUID</key>").append(lf);
		// Literal in the template, so every profile served carries the same payload UUID.
		result.append("\t\t\t<string>FF6D830A-2C70-48BB-B51A-5CD11808FDF1</string>").append(lf);
		result.append("\t\t\t<key>PayloadVersion</key>").append(lf);
		result.append("\t\t\t<integer>1</integer>").append(lf);
		result.append("\t\t\t<key>URL</key>").append(lf);
		result.append("\t\t\t<string>%").append(CP_REPLACEMENT_KEY_APP_URL).append("%</string>").append(lf);
		result.append("\t\t</dict>").append(lf);
		result.append("\t</array>").append(lf);
		result.append("\t<key>PayloadDescription</key>").append(lf);
		result.append("\t<string>%").append(CP_REPLACEMENT_KEY_DESCRIPTION).append("%</string>").append(lf);
		result.append("\t<key>PayloadDisplayName</key>").append(lf);
		result.append("\t<string>%").append(CP_REPLACEMENT_KEY_DISPLAY_NAME).append("%</string>").append(lf);
		result.append("\t<key>PayloadIdentifier</key>").append(lf);
		result.append("\t<string>%").append(CP_REPLACEMENT_KEY_IDENTIFIER).append("%</string>").append(lf);
		result.append("\t<key>PayloadRemovalDisallowed</key>").append(lf);
		result.append("\t<false/>").append(lf);
		result.append("\t<key>PayloadType</key>").append(lf);
		result.append("\t<string>Configuration</string>").append(lf);
		result.append("\t<key>PayloadUUID</key>").append(lf);
		result.append("\t<string>77604CEC-A702-49DE-9B29-962C10307013</string>").append(lf);
		result.append("\t<key>PayloadVersion</key>").append(lf);
		result.append("\t<integer>1</integer>").append(lf);
		result.append("</dict>").append(lf);
		result.append("</plist>").append(lf);

		CONFIGURATION_PROFILE_TEMPLATE = result.toString();
	}
	
	/** Serves up iPad Web Client page.
	 * 
	 * @throws IOException
	 * @throws URISyntaxException 
	 */
	@GET
	@Path("ipad")
	@Produces({MediaType.TEXT_HTML})
	@JerseyCacheFilterFactory.CacheControlHeader("max-age=600,public")
	public Response getIPadAppPage() throws IOException, URISyntaxException {
		
		//check if we are configured to require secure connection for client, if we are, then check if this request is on an insecure
		//port, if so, redirect to secure port for requested client page...
		if (getConfigManager().getBoolean("client.config.use-ssl", false) && 
				!"https".equalsIgnoreCase(_httpRequest.getScheme())) {
			String securePort = String.valueOf(ServerConfig.getInstance().getServerSslPort());
			String serverName = _httpRequest.getServerName();
			String requestURI = _httpRequest.getRequestURI();
			
			StringBuilder sb = new StringBuilder("https://");
			sb.append(serverName).append(':').append(securePort).append(requestURI);
			
			// seeOther builds a 303 response, so the browser repeats the request as a GET on the
			// HTTPS URL.
			return Response.seeOther(new URI(sb.toString())).build();
		}

		// Read from disk on every request that is not redirected, so edits to the file show
		// without a restart.
		File page = getResourceAsFile("/webclient/index.html");
		String pageString = Files.toString(page, Charsets.UTF_8);
		
		// Fill in the cache serial placeholder of the page.
		pageString = pageString.replace("[cache-serial]", ApplicationInfo.getInstance().getCacheSerial());
		
		return Response.ok(pageString, MediaType.TEXT_HTML_TYPE).build();
	}
	
	/** Serves up iPhone Web Client page.
	 * 
	 * @throws IOException
	 * @throws URISyntaxException 
	 */
	@GET
	@Path("iphone")
	@Produces({MediaType.TEXT_HTML})
	@JerseyCacheFilterFactory.CacheControlHeader("max-age=600,public")
	public Response getIPhoneAppPage() throws IOException, URISyntaxException {
		
		//check if we are configured to require secure connection for client, if we are, then check if this request is on an insecure
		//port, if so, redirect to secure port for requested client page...
		if (getConfigManager().getBoolean("client.config.use-ssl", false) && 
				!"https".equalsIgnoreCase(_httpRequest.getScheme())) {
			// Same HTTPS redirect logic as the iPad page, using the same config key and port.
			String securePort = String.valueOf(ServerConfig.getInstance().getServerSslPort());
			String serverName = _httpRequest.getServerName();
			String requestURI = _httpRequest.getRequestURI();
			
			StringBuilder sb = new StringBuilder("https://");
			sb.append(serverName).append(':').append(securePort).append(requestURI);
			
			return Response.seeOther(new URI(sb.toString())).build();
		}

		// Serves the same index.html file as the iPad page.
		File page = getResourceAsFile("/webclient/index.html");
		String pageString = Files.toString(page, Charsets.UTF_8);
		
		// Fill in the cache serial placeholder of the page.
		pageString = pageString.replace("[cache-serial]", ApplicationInfo.getInstance().getCacheSerial());
		
		return Response.ok(pageString, MediaType.TEXT_HTML_TYPE).build();
	}

	@GET
	@Path("install/ipad")
	@Produces({"application/x-apple-aspen-config"})
	public String getIPadConfigurationProfile() {
		if (logger.isDebugEnabled()) logger.debug("Serving iPad Configuration Profile to " + _httpRequest.getRemoteAddr());
		
		// The request URL with its path replaced through WebUtils.replacePathInURI by "/ipad",
		// keeping the scheme, host and port the profile was fetched on.
		String appURL = createAppURLBasedOnRequest(_httpRequest, "/ipad").toString();
	
		File imgFile;
		// A custom icon, when present, takes precedence over the bundled default under the
		// docroot.
		if (CustomContent.hasWebClientIcon72x72())
			imgFile = CustomContent.getWebClientIcon72x72File();
		else
			imgFile = getResourceAsFile("/images/icons/72x72/web-client.png");
		
		String imgBase64;
		try {
			imgBase64 = encodeImageAsBase64(imgFile);
		} catch (IOException ioe) {
			// On a read failure the icon data becomes empty, and the profile is still served.
			imgBase64 = "";
			logger.error("Couldn't read Web Client custom icon file (72x72)");
		}

		// Defaults include an app-url built for "/webclient"; the put after this call must follow
		// it so the device URL overwrites that default.
		Map<String, String> replacements = getDefaultConfigurationProfileReplacements(_httpRequest);
		replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
		replacements.put(CP_REPLACEMENT_KEY_CLIP_ICON_BASE64, imgBase64);

		String profile = formatConfigurationProfile(replacements);
		return profile;
	}

	@GET
	@Path("install/iphone")
	@Produces({"application/x-apple-aspen-config"})
	public String getIPhoneConfigurationProfile() {
		if (logger.isDebugEnabled()) logger.debug("Serving iPhone Configuration Profile to " + _httpRequest.getRemoteAddr());
		
		String appURL = createAppURLBasedOnRequest(_httpRequest, "/iphone").toString();
	
		File imgFile;
		if (CustomContent.hasWebClientIcon114x114())
			imgFile = CustomContent.getWebClientIcon114x114File();
		else
			imgFile = getResourceAsFile("/images/icons/114x114/web-client.png");
		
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

		String profile = formatConfigurationProfile(replacements);
		return profile;
	}
	
	@GET
	@Path("messages.js")
	@Produces({"text/javascript"})
	@JerseyCacheFilterFactory.CacheControlHeader("max-age=31536000,public")
	public String getMessages() {
		StringBuilder response = new StringBuilder();
		response.append("messages={");
		// Uses the request's Accept-Language locale from getLocale, not the "locale" attribute
		// that getUserLocale reads for profile text.
		ResourceBundle messages = Messages.loadBundle(this.getClass(), _httpRequest.getLocale());
		Enumeration<String> keys = messages.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Only keys with the "page." prefix are exported, with the prefix stripped, so
			// "page.title" becomes the property "title".
			if (!key.startsWith("page.")) continue;

			// "messages={" is 10 characters and each entry adds at least four, so the length
			// passes 12 only after the first entry. The separator therefore goes between entries,
			// never before the first.
			if (response.length() > 12) response.append(",\r\n");
			String subKey = key.substring("page.".length());
			// Backslashes are doubled before quotes are escaped. Otherwise the backslash added
			// before each quote would be doubled too. Example: it's becomes it\'s inside the
			// single-quoted JavaScript string.
			String escapedMessage = messages.getString(key).replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
			response.append(subKey).append(":'").append(escapedMessage).append("'");
		}
		// Produces, for example, messages={a:'x',\r\nb:'y'}; with no trailing comma.
		response.append("};");
		return response.toString();
	}
	
	
	/** Gets default replacement values for configuration profile in relation to web client.
	 * 
	 * @param request
	 * @return new map that can be safely modified by callers.
	 */
	private Map<String,String> getDefaultConfigurationProfileReplacements(HttpServletRequest request) {

		ApplicationInfo ai = ApplicationInfo.getInstance();

		String appURL = createAppURLBasedOnRequest(request, "/webclient").toString();
		String description = getMessage("cp.description");
		String displayName = getMessage("cp.display-name");
		// The brand is inserted as returned; this value also prefixes the web clip identifier in
		// the template.
		String identifier = "com." + ai.getApplicationBrand() + ".webclient";

		Map<String,String> replacements = Maps.newHashMap();
		replacements.put(CP_REPLACEMENT_KEY_APP_URL, appURL);
		replacements.put(CP_REPLACEMENT_KEY_DESCRIPTION, description);
		replacements.put(CP_REPLACEMENT_KEY_DISPLAY_NAME, displayName);
		// The web clip label on the home screen reuses the localized display name.
		replacements.put(CP_REPLACEMENT_KEY_CLIP_LABEL, displayName);
		replacements.put(CP_REPLACEMENT_KEY_IDENTIFIER, identifier);

		return replacements;
	}
	
	private static URI createAppURLBasedOnRequest(HttpServletRequest request, String appPath) {
		// getRequestURL gives scheme, host, port and path without the query string, so no query
		// parameters reach the built URL.
		URI requestURL = URI.create(request.getRequestURL().toString());
		URI appURL = WebUtils.replacePathInURI(requestURL, appPath);
		return appURL;
	}
	
	private static String formatConfigurationProfile(Map<String,String> replacements) {
		// Walks each %key% placeholder in order. Any key missing from the map is written back
		// unchanged as %key%, so unknown placeholders survive into the output.
		Matcher m = REPLACEMENT_REGEX.matcher(CONFIGURATION_PROFILE_TEMPLATE);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			// Trimming and lower-casing let "% APP-URL %" match the "app-url" entry.
			String key = m.group(1).trim().toLowerCase();
			String value = replacements.get(key);
			if (value == null) value = '%' + key + '%';
			// This must run before the dollar step, whose inserted backslashes must stay single;
			// appendReplacement treats both characters specially.
			if (value.indexOf('\\') >= 0) {
				// \ replaced with \\, so that backslash does not have special meaning
				value = value.replaceAll("\\\\", "\\\\\\\\");
			}
			if (value.indexOf('$') >= 0) {
				// $ replaced with \$, so that dollar does not have special meaning
				value = value.replaceAll("\\$", "\\\\\\$");
			}
			m.appendReplacement(result, value);
		}
		// Copies the template text after the last placeholder, including the closing plist tags.
		m.appendTail(result);
		return result.toString();
	}

	private static String encodeImageAsBase64(File imageFile) throws IOException {
		byte[] imgFileBytes = Files.toByteArray(imageFile);
		// Base64 output is plain ASCII, so decoding it as UTF-8 is exact. encodeBase64 does not
		// chunk, so the string has no line breaks inside the data element.
		String imgBase64 = new String(Base64.encodeBase64(imgFileBytes), Charsets.UTF_8.name());
		return imgBase64;
	}

	private Locale getUserLocale() {
		return (Locale) _httpRequest.getAttribute("locale");
	}

	private String getMessage(String key) {
		// Casting null to String[] passes a null array to the varargs parameter, not an array
		// holding one null.
		return format(key, (String[]) null);
	}

	private String format(String key, @Nullable String... args) {
		return Messages.getString(
				WebClientContentResource.class, getUserLocale(),
				"WebClientContentResource." + key, args);
	}
	
	private File getResourceAsFile(String resourcePath) {
		// getRealPath("/") gives the docroot on disk, and resourcePath is resolved beneath it,
		// such as "/webclient/index.html".
		String docroot = _servletContext.getRealPath("/");
		File resourceFile = new File(docroot, resourcePath);
		return resourceFile;
	}
	
	private ConfigManager getConfigManager() {
		WebApplicationContext ctx =
			WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		// Looked up by bean name on each call, not cached in a field.
		return (ConfigManager) ctx.getBean("configManager");
	}
}
