/*
 * Reads page counters from a copier's built-in web interface. A session cookie is taken from a
 * per-address cache or fetched from the root page. That cookie is then sent with a request for the
 * counter page, whose write_value entries are scraped into an array aligned with the requested
 * codes. If the first pass is incomplete and a cookie was obtained, a fresh cookie is fetched and
 * the page read once more. The result is all or nothing: null, or an empty Vector, means the
 * counts couldn't all be read.
 */
package biz.brarorex.pcng.ext.device.copicode;

import biz.brarorex.pcng.util.io.IOUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopiCodeUtils {

    private static final Logger logger = LoggerFactory.getLogger(CopiCodeUtils.class);

    private static final int URL_CONNECT_TIMEOUT_MS = 5000;
    private static final int URL_READ_TIMEOUT_MS = 5000;

    /**
     * This map holds the cookie per device address and is shared by all callers. An entry is
     * removed when fetching a fresh cookie throws.
     */
    private static final Map<String, String> DEVICE_COOKIE_MAP = Collections.synchronizedMap(new HashMap<>());

    public static Vector<Integer> extractCanonPageCounts(final String canonIP, final Vector<Integer> codesIn) {
        // Each element is unboxed into a plain array. A null element throws here, outside the
        // array overload's catch.
        final int[] codes = new int[codesIn.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = codesIn.get(i);
        }

        final int[] counts = extractCanonPageCounts(canonIP, codes);

        final Vector<Integer> r;
        // A failed or empty read becomes an empty Vector rather than null.
        if (counts == null) {
            r = new Vector<Integer>(0);
        } else {
            r = new Vector<Integer>(counts.length);
            for (final int count : counts) {
                r.add(count);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Canon page counts - IP: {}, Codes: {}, Values: {}", canonIP, codesIn, r);
        }

        return r;
    }

    public static int[] extractCanonPageCounts(final String canonIP, final int[] codes) {
        try {
            if (codes.length == 0) {
                return null;
            }

            final int[] counts = new int[codes.length];
            int numParsedCounts = -1;

            String cookie = getCookie(canonIP, true);
            String canonPage = readPage(canonIP, cookie);
            numParsedCounts = parsePage(canonPage, codes, counts);

            // The retry happens only when a cookie was obtained, so a device that gave no cookie
            // is not asked again. The counts array is reused, keeping values from the first pass
            // until they are overwritten. For example, with codes {101, 102} where only 101 is
            // found, 1 differs from 2, so the page is read again.
            if (cookie != null &&
                numParsedCounts != codes.length) {

                // Old cookie may have expired.  Re-read cookie and try again
                cookie = getCookie(canonIP, false);
                canonPage = readPage(canonIP, cookie);
                numParsedCounts = parsePage(canonPage, codes, counts);
            }

            // A partial match returns null even though some counts were filled in.
            return numParsedCounts == codes.length ? counts : null;

        } catch (Exception e) {
            logger.error("Error occurred getting page counts from canon copier: {}. {}", canonIP, e.getMessage(), e);
            return null;
        }
    }

    private static String getCookie(final String canonIP, final boolean useCache) {
        if (useCache) {
            final String cookie = DEVICE_COOKIE_MAP.get(canonIP);
            if (cookie != null) {
                return cookie;
            }
        }

        try {
            // Asking for a header sends the request. Only the Set-Cookie header is used, and the
            // body is never read.
            final URL url = new URL("http://" + canonIP + "/");
            final URLConnection urlc = url.openConnection();
            urlc.setConnectTimeout(URL_CONNECT_TIMEOUT_MS);
            urlc.setReadTimeout(URL_READ_TIMEOUT_MS);

            final String cookie = urlc.getHeaderField("Set-Cookie");
            // An empty header value is returned to the caller but not cached; a missing header
            // returns null.
            if (cookie != null &&
                !cookie.isEmpty()) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Retrieved cookie for canon copier: {}", canonIP);
                }

                DEVICE_COOKIE_MAP.put(canonIP, cookie);
            }

            return cookie;
        } catch (Exception e) {
            logger.debug("Unable to retrieve cookie from Canon copier: {}. {}", canonIP, e.getMessage(), e);
            DEVICE_COOKIE_MAP.remove(canonIP);
            return null;
        }
    }

    private static String readPage(final String canonIP, final String cookie) {
        // Without a cookie the page isn't requested, and the null result makes parsePage report 0
        // matches.
        if (cookie == null) {
            return null;
        }
        try {
            // The response is decoded as UTF-8 and read up to 16000 chars per call until end of
            // stream.
            final char[] buffer = new char[16000];
            final StringBuilder sb = new StringBuilder(buffer.length);

            if (logger.isDebugEnabled()) {
                logger.debug("Retrieving copy count page from canon copier: {}", canonIP);
            }

            final URL url = new URL("http://" + canonIP + "/dcounter.cgi");
            final URLConnection urlc = url.openConnection();
            urlc.setConnectTimeout(URL_CONNECT_TIMEOUT_MS);
            urlc.setReadTimeout(URL_READ_TIMEOUT_MS);
            urlc.setRequestProperty("Cookie", cookie);

            final Reader r = new InputStreamReader(urlc.getInputStream(), StandardCharsets.UTF_8);
            try {
                int charsRead = 0;
                while ((charsRead = r.read(buffer)) >= 0) {
                    sb.append(buffer, 0, charsRead);
                }
            } finally {
                IOUtils.closeQuietly(r);
            }

            final String result = sb.toString();
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieved canon page. Size: {}", result.length());
            }

            return result;
        } catch (Exception e) {
            logger.debug("Unable to read page from canon copier: {}. {}", canonIP, e.getMessage(), e);
            return null;
        }
    }

    private static int parsePage(final String canonPage, final int[] codes, final int[] counts) {

        if (canonPage == null) {
            return 0;
        }

        final String startHTML = "write_value(\"";
        final int startHTMLLength = startHTML.length();
        final String endHTML = ");";

        // The scan looks for entries shaped like write_value("code", value). For each entry, pos
        // moves past the closing ");" before any parsing, so the continue statements below skip a
        // bad entry without looping on it.
        int pos = canonPage.indexOf(startHTML);
        int end;
        int mid, code, val;
        int numValues = 0;
        String line;

        while (pos > 0) {
            end = canonPage.indexOf(endHTML, pos);
            line = canonPage.substring(pos + startHTMLLength, end);
            pos = canonPage.indexOf(startHTML, end);

            // For the entry write_value("101", 2345); the line is 101", 2345 and mid is 3. The
            // code parses as 101, and the text after the quote and comma trims to 2345.
            mid = line.indexOf("\",");

            code = -1;
            val = -1;

            try {
                code = Integer.parseInt(line.substring(0, mid));
            } catch (NumberFormatException nfe) {
                logger.debug("Unable to parse code in canon page: {}", line);
                continue;
            }

            try {
                val = Integer.parseInt(line.substring(mid + 2).trim());
            } catch (NumberFormatException nfe) {
                logger.debug("Unable to parse value in canon page: {}", line);
                continue;
            }

            // Only the first index holding a matching code receives the value. Entries for codes
            // that weren't requested are ignored and not counted.
            for (int i = 0; i < codes.length; i++) {
                if (codes[i] == code) {
                    counts[i] = val;
                    ++numValues;
                    break;
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Canon counts: {} Codes: {}Codes parsed: {}", Arrays.toString(counts), Arrays.toString(codes), numValues);
        }

        return numValues;
    }
}
