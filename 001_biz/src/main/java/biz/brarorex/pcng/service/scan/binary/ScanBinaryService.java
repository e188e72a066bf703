/*
 * Finds scan-to-binary targets by listing the ".properties" files in the server's scan-to-binary
 * home directory. Each file becomes a ScanBinaryConfig, which is kept only when its binary and
 * provider name are set and the binary exists on disk. Every public lookup re-reads the directory
 * and keeps no cache.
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
   * A blank ID returns null without touching the directory. Otherwise the first config whose
   * normalised storage ID contains the normalised argument wins. This is a substring test, so a
   * short ID can match a longer one.
   */
  public ScanBinaryConfig getScanBinaryConfig(@Nullable String cloudProviderID) {
    if (StringUtils.isBlank(cloudProviderID)) {
      return null;
    }

    List<ScanBinaryConfig> scanBinaryConfigs =
        loadScanToBinarySettings(ServerConfig.getInstance().getScanToBinaryHomeDir());

    return scanBinaryConfigs.stream()
        .filter(
            scanBinaryConfig ->
                ScanActionUtils.normaliseScanBinaryConfigStorageProviderID(scanBinaryConfig.getStorageProviderID())
                    .contains(ScanActionUtils.normaliseScanBinaryConfigStorageProviderID(cloudProviderID)))
        .findFirst()
        .orElse(null);
  }

  /**
   * True when there are no BIN actions, or when every BIN action's file resolves to a loaded
   * config; each action triggers a fresh directory read.
   */
  public boolean isCLAScanActionValid(ScanActionManager sam) {
    return sam.getAllScanActions().stream()
        .filter(scanAction -> ScanActionTypeEnum.BIN.equals(scanAction.getType()))
        .noneMatch(scanAction -> getScanBinaryConfig(ScanActionUtils.getBinFile(scanAction)) == null);
  }

  private List<ScanBinaryConfig> loadScanToBinarySettings(String scanBinaryHome) {
    File binFolder = new File(scanBinaryHome);
    // The extension match ignores case; listFiles returns null for a missing or unreadable folder,
    // which the isEmpty check treats as no files.
    File[] propertiesFiles = binFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".properties"));
    List<ScanBinaryConfig> scanBinaryConfigs = new ArrayList<>();

    if (!ArrayUtils.isEmpty(propertiesFiles)) {
      // The filter and the add each build a config, so every accepted file is parsed twice.
      Arrays.stream(propertiesFiles)
          .filter(propFile -> getScanBinaryConfig(propFile) != null)
          .forEach(propFile -> scanBinaryConfigs.add(getScanBinaryConfig(propFile)));
    }

    return scanBinaryConfigs;
  }

  /**
   * Returns null instead of throwing for an unreadable file, missing settings or an absent binary,
   * so one bad file doesn't hide the others.
   */
  private ScanBinaryConfig getScanBinaryConfig(File propFile) {
    try {
      ScanBinaryConfig s2bConfig = new ScanBinaryConfig(propFile);
      logger.debug("Scan to binary: Load properties files: {}", propFile.getAbsolutePath());

      // Must run before binaryExists, because resolving the binary link needs a non-null binary.
      if (s2bConfig.getBinary() == null || s2bConfig.getProviderName() == null) {
        logger.debug(
            "Scan to binary: the Binary and/or cloud-provider-name not configured in the {} properties file.",
            propFile.getName());
        return null;
      }

      if (s2bConfig.binaryExists()) {
        return s2bConfig;
      } else {
        logger.debug("Scan to binary: Binary file does not exists: {}", s2bConfig.getBinaryLink());
        return null;
      }

    } catch (IOException e) {
      logger.error(
          "Scan to binary: Unable to load properties file: {}.", propFile.getName(), e);
      return null;
    }
  }


}
