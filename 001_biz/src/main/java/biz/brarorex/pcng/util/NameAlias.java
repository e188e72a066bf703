package biz.brarorex.pcng.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Sometimes, you have different names which refer to the same thing - typically because of different user naming conventions. 
 * This class facilitates management of these aliases.
 *
 *
 */
public class NameAlias {
	private static final Logger logger = LoggerFactory.getLogger(NameAlias.class);

	private static final int CHECK_FOR_CHANGES_PERIOD_MS = 10000; // check the mapping file for changes at most every 10 secs
	
	@Nullable
	private Map<String, String> _cachedMapping;
	
	private long _lastModifiedTime = -1;
	private long _lastCheckTime = -1;
	private final File _mappingFile;
	
	private final boolean _caseSensitive;

	public NameAlias(File mappingFile, boolean caseSensitive) {
		_mappingFile = mappingFile;
		_caseSensitive = caseSensitive;
		loadMappingDataIfRequired();
	}
	
	private void loadMappingDataIfRequired() {
		
		// Throttles file checks to one per 10 seconds. The initial -1 makes the first call, from
		// the constructor, always check.
		if (_lastCheckTime + CHECK_FOR_CHANGES_PERIOD_MS > System.currentTimeMillis()) {
			return;
		}
		
		_lastCheckTime = System.currentTimeMillis();
		
		if (!_mappingFile.exists()) {
			// With no file every lookup returns null until the file appears again.
			_cachedMapping = null;
			_lastModifiedTime = -1;
			return;
		}

		long lastModified = _mappingFile.lastModified();

		// Reloads only when the file's modification time is newer than the last successful load.
		if (lastModified <= _lastModifiedTime) {
			return;
		}
		
		logger.debug("Mapping file modified, so need to reload.");
		
		
		try (final FileInputStream fstream = new FileInputStream(_mappingFile); final BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
			String strLine;

			// The old map is replaced before reading. An exception mid-file leaves a partial map
			// in place.
			_cachedMapping = new HashMap<>();
			
			while ((strLine = br.readLine()) != null)   {
				// Column 1 alias, column 2 = name
				if (strLine.startsWith("#") || StringUtils.isBlank(strLine)) {
					// comment or blank line
					continue;
				}
				
				// Split line on either tab = : symbols.
				String[] columns = strLine.split("\t|=|:"); 
				// Lines with no tab, '=' or ':' are skipped. "a:b:c" maps a to b and ignores c.
				if (columns.length < 2) {
					logger.warn("Bad data in alias file: {}", strLine);
					continue;
				}

				//Ignore any additional columns.
				String alias = StringUtils.trimToNull(columns[0]);
				String name = StringUtils.trimToNull(columns[1]);
				
				if (alias == null || name == null) {
					continue; 
				}
				
				if (!_caseSensitive) {
					alias = alias.toLowerCase();
				}
				
				// When an alias appears more than once, the later line wins.
				_cachedMapping.put(alias, name);
			}
			
			// Set only after a complete read, so a failed load is retried on the next check.
			_lastModifiedTime = lastModified;

		} catch (Exception e) { //NOSONAR
			logger.error("Strange IO error raised when trying to load name aliases file: {}", _mappingFile.getAbsolutePath(), e);
		}
	}

	/**
	 * If there is an alias, this method returns the name that the alias refers to.
	 * 
	 * @param alias - name to check for
	 * @return null if an alias was not found for that name
	 */
	@Nullable
	public synchronized String lookupNameByAlias(@Nullable final String alias) {
		// see if mapping has been changed.
		this.loadMappingDataIfRequired();
		
		if (_cachedMapping == null) {
			return null;
		}

		if (StringUtils.isBlank(alias)) {
			return null;
		}

		if (!_caseSensitive) {
			// Lower-cased the same way as the stored aliases, so both sides match.
			return _cachedMapping.get(alias.toLowerCase());
		} 
		
		return _cachedMapping.get(alias);
	}
	
}
