package biz.brarorex.pcng.ext.device.fx.aip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import jp.co.fujixerox.xcp.security.auth.callback.CredentialCallback;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Various static utility functions used by the XCP plugin.
 */
public class XCPUtils {

	private static final Logger logger = Logger.getLogger(XCPUtils.class.getName());

	public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	public static final String LOG_FILE = "papercut.log";

	// The URL to the local XCP JCPs web service interface
	public static final String XCP_DO_ACTION_URL = "http://localhost:8001/xcp/rpc/doAction";

	public static boolean isEmpty(String s) {
		// A string that is only whitespace counts as empty.
		return s == null || s.trim().length() == 0;
	}

	public static String defaultIfEmpty(String str, String def) {
		return isEmpty(str) ? def : str;
	}

	public static String toString(Object[] objects) {
		StringBuilder sb = new StringBuilder(100);
		sb.append('[');
		for (int i = 0; i < objects.length; i++) {
			sb.append(objects[i]);
			if (i + 1 < objects.length) {
				sb.append(", ");
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns the line-separator separated contents of the
	 * <code>InputStream</code>.
	 */
	public static String getString(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Decodes using the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			readLines(sb, 0, br);
		} finally {
			br.close();
		}
		return sb.toString();
	}

	public static void writeString(OutputStream os, String string) throws IOException {
		// Closing the PrintWriter also closes the given stream.
		Writer writer = new PrintWriter(os);
		try {
			writer.write(string);
		} finally {
			writer.close();
		}
	}

	/**
	 * Return the element 'key' values from the provided CredentialCallback
	 * array.
	 */
	public static String[] callbackNames(CredentialCallback[] callbacks) {
		String[] names = new String[callbacks.length];
		for (int i = 0; i < callbacks.length; i++) {
			names[i] = callbacks[i].getKey();
		}
		return names;
	}
	
	public static String left(String str, int len) {
		if (str == null) {
			return null;
		}

		// A negative len gives an empty string rather than an exception.
		if (len < 0) {
			return "";
		}

		if (str.length() <= len) {
			return str;
		}

		return str.substring(0, len);
	}
	
	/**
	 * Pads on the left and keeps the last min characters, so the result is always exactly min
	 * long. For example, leftPad("7", 3, '0') builds "0007" and cuts 1 character, giving "007".
	 */
	public static String leftPad(String s, int min, char pad) {
		StringBuilder padBuilder = new StringBuilder(16);
		for (int i = 0; i < min; i++) {
			padBuilder.append(pad);
		}
		// Keeps the last 'min' characters of the padded value
		return (padBuilder + s).substring(s.length());
	}

	public static String padInt(int val, int min) {
		return leftPad(String.valueOf(val), min, '0');
	}

	public static String padLong(long val, int min) {
		return leftPad(String.valueOf(val), min, '0');
	}

	static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * Convert an array of bytes to a hex display string.
	 */
	public static String bytesToHex(byte[] bytes, char byteSeparator) {
		// Three slots per byte: two hex digits and a separator. The last byte gets a space, which
		// trim() removes. For example, {0x0A, 0xFF} with ':' gives "0A:FF", and an empty array
		// gives "".
		char[] hexChars = new char[bytes.length * 3];
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns a signed byte into 0..255 so it can index HEX_CHARS. For example,
			// (byte)0xFF is -1, becomes 255 and prints "FF".
			int v = bytes[i] & 0xFF;
			hexChars[i * 3] = HEX_CHARS[v >>> 4];
			hexChars[i * 3 + 1] = HEX_CHARS[v & 0x0F];
			hexChars[i * 3 + 2] = (i < bytes.length - 1) ? byteSeparator : ' ';
		}
		return new String(hexChars).trim();
	}

	/**
	 * Convenience method to get the simple name of a class for display purposes
	 */
	public static String getSimpleName(Class cl) {
		if (cl != null) {
			String simpleClassName = cl.getName();
			return getSimpleClassName(simpleClassName);
		}
		return null;
	}

	/**
	 * Convenience method to get the simple name of a class name
	 * <p>
	 * Get the simple class name of java.lang.Object returns Object
	 */
	public static String getSimpleClassName(String className) {
		if (className != null) {
			int classNameSeparator = className.lastIndexOf('.');
			// With no '.', lastIndexOf gives -1 and the whole name is returned. Nested names keep
			// their '$' part.
			return className.substring(classNameSeparator + 1);
		}
		return null;
	}

	/**
	 * Synchronized on the class, so concurrent file reads run one at a time.
	 */
	public static synchronized int readTextFile(File file, StringBuilder lines, int maxLines) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		return readLines(lines, maxLines, reader);
	}

	/**
	 * Always closes the reader, even on error. A maxLines of zero or less reads to the end of
	 * input.
	 */
	static int readLines(StringBuilder lines, int maxLines, BufferedReader reader) throws IOException {
		int lineCount = 0;
		try {
			for (String line; (line = reader.readLine()) != null;) {
				line = trimNonAscii(line);
				lines.append(line).append(LINE_SEPARATOR);
				lineCount += 1;
				if (maxLines > 0 && lineCount == maxLines) {
					break;
				}
			}
		} finally {
			reader.close();
		}
		return lineCount;
	}

	/**
	 * Keeps only 0x20 to 0x7F, so tabs and other control characters are removed as well.
	 */
	private static final Pattern nonASCII = Pattern.compile("[^\\x20-\\x7f]");

	public static String trimNonAscii(String s) {
		if (s == null) {
			return null;
		}
		return nonASCII.matcher(s).replaceAll("");
	}

	/**
	 * intValue keeps only the low 32 bits. For example, 4294967297L becomes 1.
	 */
	public static Integer toInt(Long val) {
		return val == null ? null : new Integer(val.intValue());
	}

	/**
	 * Returns the plugin engine version System property, or an empty string.
	 */
	public static String getPluginEngineVersion() {
		return System.getProperty("jp.co.fujixerox.jcp.pluginengine.version", "");
	}

	public static String urlEncode(String data) {
		String result = null;
		try {
			// Returns null only if UTF-8 is unsupported, which Java requires to exist. Spaces
			// encode as '+'.
			result = URLEncoder.encode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.severe("URL encoding failed, data:" + data + ": " + e);
		}
		return result;
	}

	public static String urlDecode(String data) {
		String result = null;
		try {
			result = URLDecoder.decode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.severe("URL decoding failed, data:" + data + ": " + e);
		}
		return result;
	}

	/**
	 * Restores the interrupt flag so callers can still see the interruption.
	 */
	public static void sleepThread(long sleepMillis) {
		try {
			Thread.sleep(sleepMillis);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
	}

	public static String getHostname() {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			if (localHost == null) {
				return null;
			}
			return localHost.getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Returns the first non-loopback IP address of the local host name,
	 * falling back to the address the host name resolves to.
	 */
	public static String getIpAddress() {
		try {
			InetAddress addr = null;
			InetAddress[] addrs = InetAddress.getAllByName(getHostname());
			for (int i = 0; i < addrs.length; i++) {
				if (!addrs[i].isLoopbackAddress()) {
					addr = addrs[i];
					break;
				}
			}
			// Used only when every address found is a loopback address.
			if (addr == null) {
				addr = InetAddress.getByName(getHostname());
			}
			return addr.getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Ensure that all values of the <code>Properties</code> object are
	 * <code>String</code>s. Non <code>String</code> values will be converted
	 * to a <code>String</code> using the <code>Object.toString()</code> method.
	 */
	public static void sanitizePropertiesForPersistence(Properties properties) {
		for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
			// Properties does not accept null values, so value is never null here.
			Map.Entry e = (Map.Entry) it.next();
			Object value = e.getValue();
			if (!(value instanceof String)) {
				e.setValue(value.toString());
			}
		}
	}

	public static boolean getPropertyBool(Properties properties, String name, boolean def) {
		// Any value other than "true", ignoring case, reads as false.
		String propVal = properties.getProperty(name, Boolean.valueOf(def).toString());
		return Boolean.valueOf(propVal).booleanValue();
	}

	public static int getPropertyInt(Properties properties, String name, int def) {
		String propVal = properties.getProperty(name, Integer.toString(def));
		try {
			// Surrounding spaces are not trimmed, so " 5" falls back to def.
			return Integer.valueOf(propVal).intValue();
		} catch (NumberFormatException e) { // fall through
		}
		return def;
	}

	public static String xcpDoAction(String actionName, Map params) throws MalformedURLException, IOException {
		// A LinkedHashMap keeps "method" as the first pair in the POST body. A "method" key in
		// params replaces its value but not its position.
		Map actionData = new LinkedHashMap();
		actionData.put("method", actionName);
		if (params != null) {
			actionData.putAll(params);
		}
		return httpPost(new URL(XCP_DO_ACTION_URL), actionData);
	}

	/**
	 * Method to send a HTTP POST and return the response.
	 * <p />
	 * Params will be URL encoded and written to the POST body in standard
	 * <code>key1=val1&key2=val2...</code> format.
	 * 
	 * @param url
	 *            the URL to send the POST to
	 * @param params
	 *            URL encoded as the POST body
	 * @return response body as a String
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static String httpPost(URL url, Map params) throws MalformedURLException, IOException {
		logger.info("httpPost: url=" + url + ", params=" + params);

		StringBuilder requestBuilder = new StringBuilder(128);
		if (params != null) {
			for (Iterator iter = params.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				// Keys and values are cast to String. For example, {method=x, a=b c} becomes
				// "method=x&a=b+c".
				requestBuilder.append(urlEncode((String) entry.getKey())).append('=')
						.append(urlEncode((String) entry.getValue()));
				if (iter.hasNext()) {
					requestBuilder.append('&');
				}
			}
		}

		return httpPost(url, null, requestBuilder.toString());
	}

	/**
	 * Method to send a HTTP POST and return the response.
	 * 
	 * @param url
	 *            the URL to send the POST to
	 * @param headers
	 *            headers Map (may be null)
	 * @param payload
	 *            the body of the POST
	 * @return response body as a String
	 * @throws IOException
	 */
	public static String httpPost(URL url, Map headers, String payload) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			if (headers != null) {
				setHttpHeaders(connection, headers);
			}
			try {
				// Getting the output stream opens the connection, so the later connect() call does
				// nothing more. The body is always written before the response code is read.
				writeString(connection.getOutputStream(), payload);

				connection.connect();

				final int responseCode = connection.getResponseCode();
				final String responseMsg = connection.getResponseMessage();
				logger.info(connection.getRequestMethod() + ": " + url + " responseCode: " + responseCode + " - "
						+ responseMsg);

				return readResponseBody(connection, responseCode);
			} catch (IOException ex) {
				logger.severe("Failed sending request to: " + url + ": " + ex);
				throw ex;
			}
		} finally {
			// Runs on success and on failure, so the connection is released on every path.
			connection.disconnect();
		}
	}

	private static void setHttpHeaders(HttpURLConnection connection, Map headers) {
		for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// All keys and values must be Strings; the first entry that is not one throws.
			if (!(e.getKey() instanceof String) || !(e.getValue() instanceof String)) {
				throw new IllegalArgumentException("Headers map must contain String keys and values");
			}
			connection.setRequestProperty((String) e.getKey(), (String) e.getValue());
		}
	}

	private static String readResponseBody(final HttpURLConnection conn, final int responseCode)
			throws IOException {

		// At status 400 or above the body is read from the error stream, because getInputStream
		// throws there. A null error stream yields a null result.
		String responseBody = trimNonAscii(getString(responseCode >= 400 ? conn
				.getErrorStream() : conn.getInputStream()));
		return responseBody;
	}

	public static Properties parseConfigResponse(String contentType, String response) throws ParseException {
		final Properties properties = new Properties();

		logger.info("Parse as Content-Type: " + contentType + ": " + response);

		// A missing or blank Content-Type is parsed as JSON.
		if (!isEmpty(contentType) && !contentType.split(";")[0].trim().equalsIgnoreCase("application/json")) {
			throw new IllegalArgumentException("Unexpected Content-Type: " + contentType);
		}
		// The top-level JSON value must be an object, or the cast fails.
		JSONObject jo = (JSONObject) JSONValue.parseWithException(response);
		properties.putAll(jo);

		// Converts JSON numbers and booleans into Strings after the copy.
		sanitizePropertiesForPersistence(properties);

		return properties;
	}
	
	public static DateFormat getDateFormatter(String format, String timezoneOverride) {
		final DateFormat dateFormat = new SimpleDateFormat(format);
		TimeZone timeZone = null;
		// An unknown zone ID is mapped to GMT by TimeZone.getTimeZone, never to null.
		if (!isEmpty(timezoneOverride)) {
			timeZone = TimeZone.getTimeZone(timezoneOverride);
		}
		if (timeZone != null) {
			dateFormat.setTimeZone(timeZone);
		}
		return dateFormat;
	}

	public static boolean isEmulator() {
		final Properties properties = System.getProperties();
		// Returns true unless java.vendor or os.name matches its pattern. A missing property
		// counts as not matching.
		return !properties.getProperty("java.vendor", "").matches(".*Skelmir.*")
			&& !properties.getProperty("os.name", "").matches(".*VxWorks.*");
	}
}
