package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.server.SecurityConfig;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Shares one TableOptionCsv per base file name across callers and rebuilds it when the resolved
 * path or file time changes.
 */
@Component
public class TableOptionCsvCache {

    private static final Logger logger = LoggerFactory.getLogger(TableOptionCsvCache.class);

    private final ConcurrentMap<String, TableOptionCsv> cache = new ConcurrentHashMap<>();

    // Relies on getValidPathForCsv to restrict which files can be accessed.
    public TableOptionCsv get(String baseFileName) {
        // Reduce the input to a single file name so it cannot refer to a parent directory.
        baseFileName = new File(baseFileName).getName();

        // 1. Check the cache first
        TableOptionCsv csv = cache.get(baseFileName);

        // 2. Resolve the validated path for the file name
        String fileName = SecurityConfig.getValidPathForCsv(baseFileName);

        // 3. Validate the cache entry against the validated path
        if (csv == null || !fileName.equals(csv.getFileName())) {
            // Cache miss or path mismatch.
            csv = new TableOptionCsv(fileName);
            // The key is the base name, but the entry records the resolved path, so a change in
            // how the name resolves forces a rebuild.
            cache.put(baseFileName, csv);
            return csv;
        }

        // 4. If the path is blank, return the cached entry
        if (StringUtils.isBlank(fileName)) {
            // An entry with a blank path always yields empty rows, so there is nothing to reload.
            return csv;
        }

        // 5. Reload the entry if the file has been modified
        long lastModified = new File(fileName).lastModified();

        // File.lastModified returns 0 for a missing or unreadable file; the existing entry is
        // kept.
        if (lastModified == 0L) {
            logger.debug("Unable to access CSV file: {}", fileName);
            return csv;
        }

        // Any difference in time triggers a rebuild, not just a newer one.
        if (lastModified != csv.getLastModified()) {
            csv = new TableOptionCsv(fileName);
            cache.put(baseFileName, csv);
        }
        return csv;
    }
}
