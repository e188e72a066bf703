/*
 * Maps aliases to names using a text file that is reread when it changes. Each non-blank line not
 * starting with '#' holds an alias and a name separated by a tab, '=' or ':'. The constructor
 * loads the file once, and each lookup first calls the reload check. The check runs at most every
 * ten seconds and rereads only when the file's modification time has grown.
 */
package biz.brarorex.pcng.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NameAlias {

    private static final Log logger = LogFactory.getLog(NameAlias.class);
    private static final int CHECK_FOR_CHANGES_PERIOD_MS = 10000; // 10 Seconds
    @Nullable
    private Map<String, String> _cachedMapping;
    private long _lastModifiedTime = -1L;
    /**
     * Starting at -1 makes the first check always go ahead, since -1 + 10000 is below any current
     * time.
     */
    private long _lastCheckTime = -1L;

    private final File _mappingFile;
    private final boolean _caseSensitive;

    public NameAlias(File mappingFile, boolean caseSensitive) {
        _mappingFile = mappingFile;
        _caseSensitive = caseSensitive;
        loadMappingDataIfRequired();
    }

    private void loadMappingDataIfRequired() {
        // With a check at time t, calls before t + 10000 return without touching the file.
        if (_lastCheckTime + CHECK_FOR_CHANGES_PERIOD_MS > System.currentTimeMillis()) return;

        _lastCheckTime = System.currentTimeMillis();

        // A missing file clears the mapping and resets the timestamp, so a recreated file is
        // loaded on a later check.
        if (!_mappingFile.exists()) {
            _cachedMapping = null;
            _lastModifiedTime = -1L;
            return;
        }

        long lastModified = _mappingFile.lastModified();
        if (lastModified <= _lastModifiedTime) {
            return;
        }

        logger.debug("Mapping file modified, so need to reload.");

        // Open the file
        try (
                FileInputStream fstream = new FileInputStream(_mappingFile);
                BufferedReader br = new BufferedReader(new InputStreamReader(fstream))
        ) {
            _cachedMapping = new HashMap<>();
            String strLine;

            String alias;
            String name;
            // Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                // Ignore commented and blank lines
                if (strLine.startsWith("#") || org.apache.commons.lang.StringUtils.isBlank(strLine)) {
                    continue;
                }
                // "foo = bar" gives alias "foo" and name "bar"; "a=b=c" also yields "a" to "b",
                // because parts after the second are ignored.
                String[] temp = strLine.split("\t|=|:");
                if (temp.length >= 2) {
                    alias = org.apache.commons.lang.StringUtils.trimToNull(temp[0]);
                    name = org.apache.commons.lang.StringUtils.trimToNull(temp[1]);

                    if ((alias != null) && (name != null)) {
                        if (!_caseSensitive) {
                            alias = alias.toLowerCase();
                        }
                        _cachedMapping.put(alias, name);
                    }
                } else {
                    logger.warn("Bad data in alias file: " + strLine);
                }
            }

            // Set only after the whole file is read, so a failed read is retried on a later check.
            _lastModifiedTime = lastModified;

        } catch (Exception e) {
            logger.error("Strange IO error raised when trying to load name aliases file: " + _mappingFile.getAbsolutePath(), e);
        }
    }

    @Nullable
    public synchronized String lookupNameByAlias(@Nullable String alias) {
        loadMappingDataIfRequired();
        if (_cachedMapping == null) {
            return null;
        } else if (org.apache.commons.lang.StringUtils.isBlank(alias)) {
            return null;
        } else if (!_caseSensitive) {
            return _cachedMapping.get(alias.toLowerCase());
        } else {
            return _cachedMapping.get(alias);
        }
    }
}
