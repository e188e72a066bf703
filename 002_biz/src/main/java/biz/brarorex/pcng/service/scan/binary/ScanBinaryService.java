/*
 * Finds scan-to-binary configurations by reading every file ending in .properties, in any letter
 * case, in the server's scan-to-binary home directory. It keeps only those that name a binary and
 * a provider and whose binary exists. Nothing is cached: every lookup, including the one for each
 * BIN scan action checked by isCLAScanActionValid, lists and parses the directory again. A lookup
 * by provider ID returns the first configuration whose normalised storage provider ID contains the
 * normalised requested ID.
 */
package biz.brarorex.pcng.service.scan.binary;

import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanBinaryService {

    private static final Logger logger = LoggerFactory.getLogger(ScanBinaryService.class);

    public List<ScanBinaryConfig> getScanBinaryConfigs() {
        return loadScanToBinarySettings(ServerConfig.getInstance().getScanToBinaryHomeDir());
    }

    /**
     * A blank or null ID returns null without touching the disk. Matching is by substring, not
     * equality: if normalisation yielded 'xdrive' for a stored ID and 'drive' for the request,
     * that configuration would match. The first hit in directory listing order wins.
     */
    public ScanBinaryConfig getScanBinaryConfig(@Nullable final String cloudProviderID) {
        if (StringUtils.isBlank(cloudProviderID)) {
            return null;
        }
        final List<ScanBinaryConfig> scanBinaryConfigs = loadScanToBinarySettings(ServerConfig.getInstance().getScanToBinaryHomeDir());
        return scanBinaryConfigs.stream()
                .filter(scanBinaryConfig -> ScanActionUtils.normaliseScanBinaryConfigStorageProviderID(scanBinaryConfig.getStorageProviderID()).contains(ScanActionUtils.normaliseScanBinaryConfigStorageProviderID(cloudProviderID)))
                .findFirst().orElse(null);
    }

    /**
     * Identifies binary scan actions which aren't valid, i.e. the binary configuration which the scan action
     * references is missing.
     *
     * @param sam manager providing all scan actions
     * @return false if at least one scan action is tied to a missing binary configuration i.e. invalid scan to binary, true -- otherwise.
     */
    public boolean isCLAScanActionValid(ScanActionManager sam) {
        // With no BIN actions the stream is empty and noneMatch returns true.
        return sam.getAllScanActions()
                .stream()
                .filter(scanAction -> ScanActionTypeEnum.BIN.equals(scanAction.getType()))
                .noneMatch(scanAction -> getScanBinaryConfig(ScanActionUtils.getBinFile(scanAction)) == null);

    }

    private List<ScanBinaryConfig> loadScanToBinarySettings(String scanBinaryHome) {
        File binFolder = new File(scanBinaryHome);
        // listFiles returns null when the path is missing or not a directory; ArrayUtils.isEmpty
        // treats that like an empty array, so the result is an empty list.
        File[] propertiesFiles = binFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".properties"));
        final List<ScanBinaryConfig> scanBinaryConfigs = new ArrayList<>();
        if (!ArrayUtils.isEmpty(propertiesFiles)) {
            // Each accepted file is parsed twice, once by the filter and once for the add, so its
            // debug log lines appear twice.
            Arrays.stream(propertiesFiles)
                    .filter(propFile -> getScanBinaryConfig(propFile) != null)
                    .forEach(propFile -> scanBinaryConfigs.add(getScanBinaryConfig(propFile)));
        }
        return scanBinaryConfigs;
    }

    private ScanBinaryConfig getScanBinaryConfig(File propFile) {
        try {
            ScanBinaryConfig s2bConfig = new ScanBinaryConfig(propFile);
            logger.debug("Scan to binary: Load properties files: {}", propFile.getAbsolutePath());
            if (s2bConfig.getBinary() == null || s2bConfig.getProviderName() == null) {
                logger.debug("Scan to binary: the Binary and/or cloud-provider-name not configured in the {} properties file.", propFile.getName());
                return null;
            }
            if (s2bConfig.binaryExists()) {
                return s2bConfig;
            } else {
                logger.debug("Scan to binary: Binary file does not exists: {}", s2bConfig.getBinaryLink());
            }
        } catch (IOException e) {
            logger.error(String.format("Scan to binary: Unable to load properties file: %s.", propFile.getName()), e);
        }
        return null;
    }
}
