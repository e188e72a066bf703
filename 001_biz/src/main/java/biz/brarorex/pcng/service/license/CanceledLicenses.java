package biz.brarorex.pcng.service.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unique IDs of licenses that were cancelled after they were issued. A license whose ID is listed
 * counts as cancelled whatever its own content says. The list is read once from the class-relative
 * resource "canceled-licenses.txt" (one ID a line, "#" starts a comment); without that resource it
 * is empty.
 */
public final class CanceledLicenses {

    private static final Logger logger = LoggerFactory.getLogger(CanceledLicenses.class);

    private static final String RESOURCE = "canceled-licenses.txt";

    private static final Set<String> IDS = load();

    private CanceledLicenses() {
    }

    /**
     * @return the cancelled licenses' unique IDs, read-only
     */
    public static Set<String> get() {
        return IDS;
    }

    private static Set<String> load() {
        final Set<String> ids = new HashSet<>();
        try (InputStream in = CanceledLicenses.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return Collections.emptySet();
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                final String id = line.split("#", 2)[0].trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        } catch (IOException e) {
            logger.error("Cannot read the list of cancelled licenses", e);
        }
        return Collections.unmodifiableSet(ids);
    }
}
