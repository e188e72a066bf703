/*
 * Stores scan-action capture definitions as JSON files named by scan action ID in one directory,
 * and serves reads through a Caffeine loading cache that uses this same object as its loader. A
 * read goes from loadCaptureDefinition to the cache, then to load and fromDefinitionFile, which
 * parses the ID's .json file with the shared ObjectMapper. Saves and deletes change the file first
 * and then invalidate the cached entry, so the next read parses the file again. The constructor
 * resolves the directory and creates it, and fails with an IOException if it cannot.
 */
package biz.brarorex.pcng.service.scan;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.ScanActionTemplate;
import com.papercut.server.lang.scan.template.ScanActionTemplateManager;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingScanActionTemplateManager implements ScanActionTemplateManager, CacheLoader<Long, Capture> {
    private static final Logger logger = LoggerFactory.getLogger(CachingScanActionTemplateManager.class);

    private static final String DEFAULT_TEMPLATE_DATA_DIRECTORY = "scan-action-capture-templates";
    private static final String TEMPLATE_FILE_SUFFIX = ".json";

    private final File templateDir;
    private final ObjectMapper objectMapper;
    private final LoadingCache<Long, Capture> cache;

    public CachingScanActionTemplateManager(ConfigManager configManager, ServerConfig serverConfig, ObjectMapper objectMapper) throws IOException {
        this.objectMapper = objectMapper;
        // The cache is built with this as its loader before templateDir is set, which works
        // because no load runs until a caller asks for a key after construction. It holds at most
        // 10,000 definitions, and an entry written over an hour ago is reloaded from disk on its
        // next access while the old value is still returned.
        this.cache = Caffeine
                .newBuilder()
                .maximumSize(10_000)
                .refreshAfterWrite(1, TimeUnit.HOURS)
                .build(this);

        // A non-blank scan-templates.path setting is used as given; a blank one falls back to
        // scan-action-capture-templates under the server data path.
        templateDir = Optional
                .of(configManager.getString("scan-templates.path"))
                .filter(StringUtils::isNotBlank)
                .map(File::new)
                .orElseGet(() -> new File(serverConfig.getDataPath(), DEFAULT_TEMPLATE_DATA_DIRECTORY));

        // mkdirs also creates missing parent directories; a directory that already exists is
        // reused as it is.
        if (!templateDir.exists() && !templateDir.mkdirs()) {
            logger.error("Failed to create scan template data store directory: {}", templateDir);
            throw new IOException("Can't create scan template data store on path: " + templateDir);
        }

    }

    public CachingScanActionTemplateManager(ConfigManager configManager, ServerConfig serverConfig) throws IOException {
        this(configManager, serverConfig, new ObjectMapper());
    }

    /**
     * Reads a whole template straight from the given file, with no cache involved.
     */
    public ScanActionTemplate fromTemplate(File templateFile) throws IOException {
        return objectMapper.readValue(templateFile, ScanActionTemplate.class);
    }

    @Nullable
    private Capture fromDefinitionFile(File definitionFile) throws IOException {
        try {
            return objectMapper.readValue(definitionFile, Capture.class);
        } catch (IOException e) {
            // Logged here with the file name so the failure can be traced, then rethrown unchanged
            // to the cache.
            logger.error("Error loading scan capture definition file {}", definitionFile, e);
            throw e;
        }
    }

    private ScanActionTemplate fromTemplate(InputStream templateInputStream) throws IOException {
        return objectMapper.readValue(templateInputStream, ScanActionTemplate.class);
    }

    @Override
    public Capture loadCaptureDefinition(long scanActionId) throws Exception {
        // Caffeine does not store a null from the loader and returns null from get, which this
        // turns into an IOException naming the ID.
        return Optional.ofNullable(cache.get(scanActionId))
                    .orElseThrow(() -> new IOException("Cannot find template for scan action ID " + scanActionId));
    }

    private File getCaptureDefinitionFile(long scanActionId) {
        // For ID 42 this is the file 42.json inside templateDir.
        return new File(templateDir, scanActionId + TEMPLATE_FILE_SUFFIX);
    }

    @Override
    public void saveCaptureDefinition(long scanActionId, Capture captureDefinition) throws IOException {
        // Writing before invalidating means any reload after the invalidate reads the new file.
        objectMapper.writeValue(getCaptureDefinitionFile(scanActionId), captureDefinition);
        cache.invalidate(scanActionId);
    }

    @Override
    public void deleteCaptureDefinition(long scanActionId) throws IOException {
        final File definitionFile = getCaptureDefinitionFile(scanActionId);
        // A missing file is not an error, so deleting twice works; the cache entry is dropped
        // either way.
        if(definitionFile.exists()) {
            Files.delete(definitionFile.toPath());
        }
        cache.invalidate(scanActionId);
    }

    @Override
    @Nullable
    public Capture load(@Nonnull Long key) throws Exception {
        return fromDefinitionFile(getCaptureDefinitionFile(key));
    }
}
