package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ConfigProperty;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Extends the shared config manager with property search, observers and DB sync notifications.
 */
public interface ConfigManager extends com.papercut.server.lang.service.ConfigManager, DBSyncObserver {
  boolean isKeyHidden(String key);

  /**
   * A null searchText is allowed.
   */
  int countProperties(@Nullable String searchText);

  /**
   * Gets the last modification date of the given file.
   */
  long getFileModificationDate(String fileName);

  /**
   * Reads the given file, under the same directory as getFileModificationDate, as UTF-8 text.
   *
   * @return the file's content, or null if the file does not exist or is a directory
   */
  @Nullable
  String loadStringFromFile(String fileName);

  /**
   * Writes the text to the given file, under the same directory as loadStringFromFile, as UTF-8,
   * replacing any earlier content.
   */
  void saveStringToFile(String fileName, String data);

  Properties getProperties();

  Properties getNonSensitiveProperties();

  Properties getPropertiesWithPrefix(String prefix);

  /**
   * Returns one page of fetchRows entries starting at startRow. sortField may be null.
   */
  List<ConfigEntryValue> findProperties(
      String searchText,
      @Nullable String sortField,
      boolean ascending,
      int startRow,
      int fetchRows);

  /**
   * Signals absence with an empty Optional, whereas getConfigProperty returns null.
   */
  Optional<ConfigEntryValue> getProperty(String key);

  @Nullable
  ConfigProperty getConfigProperty(String key);

  Date getServerStartTime();

  Date getSecuredTimeStamp(String timestamp, String secret);

  void clearSecuredTimeStamp(String secret);

  void flushAndClearSession();

  @Nullable LicenseManager.License.OrganizationType getOrgType();
  void setOrgType(@Nullable LicenseManager.License.OrganizationType orgType);

  /**
   * The observer is registered per property key.
   */
  void addConfigUpdateObserver(String property, ConfigUpdateObserver observer, boolean run);
  boolean propertyHasConfigUpdateObserver(String property);

  /**
   * One property row. Name and value can be changed, but the creator and modifier fields are fixed
   * at construction. The value may be null.
   */
  class ConfigEntryValue {
    private String propertyName;
    private String value;
    private final String createdBy;
    private final Date createdDate;
    private final String modifiedBy;
    private final Date modifiedDate;

    public ConfigEntryValue(
        String propertyName,
        @Nullable String value,
        String createdBy,
        Date createdDate,
        String modifiedBy,
        Date modifiedDate) {
      this.propertyName = propertyName;
      this.value = value;
      this.createdBy = createdBy;
      this.createdDate = createdDate;
      this.modifiedBy = modifiedBy;
      this.modifiedDate = modifiedDate;
    }

    public String getPropertyName() {
      return propertyName;
    }

    public void setPropertyName(String propertyName) {
      this.propertyName = propertyName;
    }

    @Nullable
    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public String getCreatedBy() {
      return createdBy;
    }

    public Date getCreatedDate() {
      return createdDate;
    }

    public String getModifiedBy() {
      return modifiedBy;
    }

    public Date getModifiedDate() {
      return modifiedDate;
    }
  }
}
