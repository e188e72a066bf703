/*
 * Reads meter counts from a Canon copier's web interface. It gets a session cookie from the root
 * page, fetches dcounter.cgi with that cookie, and scans the page for write_value("code", value);
 * calls. Cookies are cached per IP in a synchronized map shared by all callers. If a page yields
 * the wrong number of matches, a fresh cookie is fetched and the page is read once more. Every
 * network or parse failure ends in a null or empty result, never an exception to the caller.
 */
package biz.brarorex.pcng.ext.device.copicode;

import biz.brarorex.pcng.util.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopiCodeUtils {

    private static final Log logger = LogFactory.getLog(biz.brarorex.pcng.ext.device.copicode.CopiCodeUtils.class);

    private static final int URL_CONNECT_TIMEOUT_MS = 5000;
    private static final int URL_READ_TIMEOUT_MS = 5000;

    /**
     * Entries are added when the root page returns a non-empty Set-Cookie, and removed when
     * fetching one fails.
     */
    private static Map<String, String> DEVICE_COOKIE_MAP = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Conveneince wrapper
     */
    public static Vector<Integer> extractCanonPageCounts(String canonIP, Vector<Integer> codesIn) {

        int[] codes = new int[codesIn.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = codesIn.get(i);
        }

        int[] counts = extractCanonPageCounts(canonIP, codes);

        Vector<Integer> r;
        // Both an empty code list and a failed read end up as an empty Vector here.
        if (counts == null) {
            r = new Vector<Integer>(0);
        } else {
            r = new Vector<Integer>(counts.length);
            for (int i = 0; i < counts.length; i++) {
                r.add(counts[i]);
            }
        }

        if (logger.isDebugEnabled()) logger.debug("Canon page counts - IP: " + canonIP + ", Codes: " + codesIn + ", Values: " + r);
        return r;
    }

    /**
     * Extracts page count values from canon copier for the desired codes.
     *
     * @param codes an int array of desired codes
     * @return an array of values (at least the size of the codes param)
     *         UNLESS there is a problem getting the page counts in which case
     *         it will return null.
     */
    public static int[] extractCanonPageCounts(String canonIP, int[] codes) {

        try {
            // An empty code list returns null, the same as a failure.
            if (codes.length == 0) return null;

            int[] counts = new int[codes.length];
            // Slots for codes not found on the page stay 0.
            int numParsedCounts = -1;
            String cookie = getCookie(canonIP, true);
            String canonPage = readPage(canonIP, cookie);
            numParsedCounts = parsePage(canonPage, codes, counts);

            // The first attempt may use a cached cookie. A mismatch retries once with a fresh one,
            // reusing counts so that matched slots are overwritten. A code appearing twice on the
            // page counts twice, so 3 matches for 2 codes also fails the equality.
            if (cookie != null && numParsedCounts != codes.length) {
                cookie = getCookie(canonIP, false);
                canonPage = readPage(canonIP, cookie);
                numParsedCounts = parsePage(canonPage, codes, counts);
            }

            if (numParsedCounts == codes.length) {
                return counts;
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.error("Error occurred getting page counts from canon copier: " + canonIP + ". " + e.getMessage(), e);
        }
        return null;
    }

    private static String getCookie(String canonIP, boolean useCache) {
        // With useCache false, the cache is bypassed but still refreshed below.
        if (useCache) {
            String cookie = DEVICE_COOKIE_MAP.get(canonIP);
            if (cookie != null) {
                return cookie;
            }
        }

        try {
            URL url = new URL("http://" + canonIP +"/");
            URLConnection urlc = url.openConnection();
            urlc.setConnectTimeout(URL_CONNECT_TIMEOUT_MS);
            urlc.setReadTimeout(URL_READ_TIMEOUT_MS);
            // The whole header value, attributes included, is what readPage later sends back as
            // the Cookie header.
            String cookie = urlc.getHeaderField("Set-Cookie");
            // An empty cookie is not cached but is still returned, and readPage only rejects null.
            if (cookie != null && cookie.length() > 0) {
                if (logger.isDebugEnabled()) logger.debug("Retrieved cookie for canon copier: " + canonIP);
                DEVICE_COOKIE_MAP.put(canonIP, cookie);
            }
            return cookie;

        } catch (Exception e) {
            logger.debug("Unable to retrieve cookie from Canon copier: " + canonIP + ". " + e.getMessage(), e);
            DEVICE_COOKIE_MAP.remove(canonIP);
            return null;
        }
    }

    private static String readPage(String canonIP, String cookie) {

        // No cookie means no page, and parsePage counts a null page as zero matches.
        if (cookie == null) {
            return null;
        }

        try {
            // The page is read in 16000-character chunks; the builder grows beyond that as needed.
            char[] buffer = new char[16000];
            StringBuilder sb = new StringBuilder(buffer.length);

            if (logger.isDebugEnabled()) logger.debug("Retrieving copy count page from canon copier: " + canonIP);

            URL url = new URL("http://" + canonIP +"/dcounter.cgi");
            URLConnection urlc = url.openConnection();
            urlc.setConnectTimeout(URL_CONNECT_TIMEOUT_MS);
            urlc.setReadTimeout(URL_READ_TIMEOUT_MS);
            urlc.setRequestProperty("Cookie", cookie);
            Reader r = new InputStreamReader(urlc.getInputStream(), "UTF-8");
            try {
                int charsRead = 0;
                while ((charsRead = r.read(buffer)) >= 0) {
                    sb.append(buffer, 0, charsRead);
                }
            } finally {
                IOUtils.closeQuietly(r);
            }

            String result = sb.toString();
            if (logger.isDebugEnabled()) logger.debug("Retrieved canon page. Size: " + result.length());
            return result;

        } catch (Exception e) {
            logger.debug("Unable to read page from canon copier: " + canonIP + ". " + e.getMessage(), e);
            return null;
        }
    }

    private static int parsePage(String canonPage, int[] codes, int[] counts) {

        if (canonPage == null) {
            return 0;
        }

        // For example, write_value("101", 12345); gives line = 101", 12345. Then mid = 3, code =
        // 101, and the text after mid + 2, trimmed, gives the value 12345.
        String startHTML = "write_value(\"";
        int startHTMLLength = startHTML.length();
        String endHTML = ");";

        int pos = canonPage.indexOf(startHTML);
        int numValues = 0;

        while (pos > 0) {
            int end = canonPage.indexOf(endHTML, pos);
            String line = canonPage.substring(pos + startHTMLLength, end);
            // pos moves past this entry before parsing, so the continue statements below still
            // advance the loop.
            pos = canonPage.indexOf(startHTML, end);

            int mid = line.indexOf("\",");
            int code = -1, val = -1;

            try {
                code = Integer.parseInt(line.substring(0, mid));
            } catch (NumberFormatException nfe) {
                logger.debug("Unable to parse code in canon page: " + line);
                continue;
            }
            try {
                val = Integer.parseInt(line.substring(mid + 2).trim());
            } catch (NumberFormatException nfe) {
                logger.debug("Unable to parse value in canon page: " + line);
                continue;
            }

            // If a code is listed twice in codes, only its first slot is filled and counted.
            for (int i = 0; i < codes.length; i++) {
                if (codes[i] == code) {
                    counts[i] = val;
                    numValues++;
                    break;
                }
            }
        }

        if (logger.isDebugEnabled()) logger.debug("Canon counts: " + Arrays.toString(counts) + " Codes: " + Arrays.toString(codes) + "Codes parsed: " + numValues);
        return numValues;
    }

    /**
     * Parses a saved copy of the counter page for four codes and prints the counts found.
     */
    public static void main(String[] args) throws IOException {
        String s = IOUtils.readFile(new File("C:\\temp\\New Type dCounter.txt"), Charset.forName("UTF-8"));
        int[] counts = new int[4];
        parsePage(s, new int[] { 101, 230, 321, 322 }, counts);
        System.out.println(Arrays.toString(counts));
    }
}
