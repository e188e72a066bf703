/*
 * Loads one scan-to-binary properties file into immutable settings for a binary target. The four
 * field label and default value settings become empty strings when absent; every other setting
 * stays null. A relative binary path is resolved against the server's scan-to-binary home
 * directory. The storage provider ID is that resolved path with a fixed prefix, and it is only
 * built when a binary is configured.
 */
package biz.brarorex.pcng.service.scan.binary;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanBinaryConfig {

  private static final Logger logger = LoggerFactory.getLogger(ScanBinaryConfig.class);

  /**
   * Property keys read by the constructor, one for each stored setting except the derived storage
   * provider ID.
   */
  public static final String BINARY = "scan.binary-file";
  public static final String PROVIDER_NAME = "scan.provider-name";
  public static final String PROVIDER_DESTINATION = "scan.provider-destination";
  public static final String FIELD_1_LABEL = "scan.field-1-label";
  public static final String FIELD_1_DEFAULT_VALUE = "scan.field-1-default-value";
  public static final String FIELD_2_LABEL = "scan.field-2-label";
  public static final String FIELD_2_DEFAULT_VALUE = "scan.field-2-default-value";
  public static final String ORGANIZATION_ID = "scan.organization-id";

  /**
   * Prepended to the resolved binary path to form the storage provider ID, e.g. binary "tool.exe"
   * with home "/opt/s2b" on a '/' system gives "s2b:/opt/s2b/tool.exe".
   */
  public static final String PROVIDER_PREFIX = "s2b:";

  private final String binary;
  private final String providerName;
  private final String storageProviderID;
  private final String storageProviderDestination;
  private final String field1Label;
  private final String field1DefaultValue;
  private final String field2Label;
  private final String field2DefaultValue;
  private final String organizationId;

  /**
   * An IOException from loading the file propagates to the caller, so no partially built instance
   * exists.
   */
  public ScanBinaryConfig(File propFile) throws IOException {
    String propFilePath = propFile.getAbsolutePath();
    Properties scanBinaryProps = ConfigFile.load(propFilePath);

    binary = scanBinaryProps.getProperty(BINARY);
    providerName = scanBinaryProps.getProperty(PROVIDER_NAME);
    storageProviderDestination = scanBinaryProps.getProperty(PROVIDER_DESTINATION);
    // Absent field settings become "" so callers can display them without null checks.
    field1Label = scanBinaryProps.getProperty(FIELD_1_LABEL) == null
        ? ""
        : scanBinaryProps.getProperty(FIELD_1_LABEL);
    field1DefaultValue = scanBinaryProps.getProperty(FIELD_1_DEFAULT_VALUE) == null
        ? ""
        : scanBinaryProps.getProperty(FIELD_1_DEFAULT_VALUE);
    field2Label = scanBinaryProps.getProperty(FIELD_2_LABEL) == null
        ? ""
        : scanBinaryProps.getProperty(FIELD_2_LABEL);
    field2DefaultValue = scanBinaryProps.getProperty(FIELD_2_DEFAULT_VALUE) == null
        ? ""
        : scanBinaryProps.getProperty(FIELD_2_DEFAULT_VALUE);
    organizationId = scanBinaryProps.getProperty(ORGANIZATION_ID);
    // a missing binary setting is reported by the caller, so don't resolve its link here
    storageProviderID = binary == null ? null : PROVIDER_PREFIX + getBinaryLink();
  }

  public String getBinary() {
    return binary;
  }

  /**
   * Strips both directory and extension, e.g. "/opt/s2b/tool.exe" gives "tool"; like every
   * getBinaryLink caller it needs a non-null binary.
   */
  public String getBinaryBaseName() {
    File binaryFile = new File(getBinaryLink());
    return FilenameUtils.getBaseName(binaryFile.getName());
  }

  /**
   * Checks the resolved path on disk at every call, so the result can change between calls.
   */
  public Boolean binaryExists() {
    File binaryFile = new File(getBinaryLink());
    return binaryFile.exists();
  }

  public String getProviderName() {
    return providerName;
  }

  public String getStorageProviderID() {
    return storageProviderID;
  }

  public String getStorageProviderDestination() {
    return storageProviderDestination;
  }

  public String getField1Label() {
    return field1Label;
  }

  public String getField1DefaultValue() {
    return field1DefaultValue;
  }

  public String getField2Label() {
    return field2Label;
  }

  public String getField2DefaultValue() {
    return field2DefaultValue;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  /**
   * Binary must be non-null; an absolute path is returned unchanged, otherwise it is joined to the
   * home directory with the platform separator.
   */
  public String getBinaryLink() {
    if (Paths.get(binary).isAbsolute()) {
      return binary;
    } else {
      return ServerConfig.getInstance().getScanToBinaryHomeDir() + File.separator + binary;
    }
  }
}
