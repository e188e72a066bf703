/*
 * Runs an admin page that lists configuration properties, filtered by the quick-find name, and
 * lets the user edit, remove or add them. Each change handler checks page access first, then demo
 * mode, then whether the key is read-only. Only after those checks does it write through the
 * config manager, record an application-log entry with sensitive values masked, and add a status
 * message. The inner table model pages rows from the config manager using the same quick-find
 * name, and caches the row count only until the next page fetch.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ConfigProperty;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigEditor extends BasePaperCutPage {

  /**
   * Properties that can never be changed through the config editor.
   */
  private static final Set<String> READ_ONLY_PROPERTIES = Set.of(
      "auth.source.custom-program", "notify.custom-program",
      "user-source.custom-program", "user-lookup.custom-program",
      "device.script.sandboxed", "print.script.sandboxed", "print-and-device.script.enabled",
      "system.scan.email.split-attachments.command");

  protected static final Logger logger = LoggerFactory.getLogger(ConfigEditor.class);

  private ConfigTableModel _tableModel;

  public abstract String getQuickFindName();

  public abstract void setQuickFindName(String quickFindName);

  public abstract String getQuickFindButton();

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract ConfigManager.ConfigEntryValue getConfigEntryValue();

  public abstract ConfigManager.ConfigEntryValue getConfigEntryRemove();

  public abstract String getNewKeyName();

  public abstract String getNewKeyValue();

  public void doQuickFind(IRequestCycle cycle) {
    if (userDeniedPageAccess()) return;

    // Note it is fine to set the name property to ""
    String name = "CLEAR".equals(getQuickFindButton()) ? "" : getQuickFindName();

    // The table model passes this name to both countProperties and findProperties, so clearing it
    // widens both the count and the rows to the unfiltered list.
    setQuickFindName(name);
  }

  public void doConfigEdit(IRequestCycle cycle) {
    if (userDeniedPageAccess()) return;
    if (isDemoMode()) {
      addWarningMessage("These settings will not be modified in demo mode.");
      return;
    }

    // An edit takes precedence over a removal: if both entries are bound on the same submit, only
    // the edit branch runs.
    if (getConfigEntryValue() != null) {
      ConfigManager.ConfigEntryValue cev = getConfigEntryValue();
      String p = cev.getPropertyName();
      // Checked before any logging or writing, so a rejected key is neither changed nor recorded
      // in the application log.
      if (rejectReadOnlyProperty(p)) return;

      String v = cev.getValue();
      // Only the masked value is logged; the unmasked v is what is actually stored.
      String logValue = getExposedValue(p, v);
      if (logger.isDebugEnabled()) {
        logger.debug("Updating config entry:  name:" + p + " value:" + logValue);
      }

      getConfigManager().setString(p, v);

      getApplicationLogManager().logInfo(
          getClass(),
          "ConfigEditor.config-key-update",
          new String[] { p, logValue, getPaperCutVisit().getUserName() });
      addStatusMessage("Successfully updated key value.");

    } else if (getConfigEntryRemove() != null) {
      ConfigManager.ConfigEntryValue cev = getConfigEntryRemove();
      String p = cev.getPropertyName();
      String v = cev.getValue();
      if (rejectReadOnlyProperty(p)) return;

      if (logger.isDebugEnabled()) {
        logger.debug("Removing config entry:  name:" + cev.getPropertyName() + " value:"
            + getExposedValue(p, v));
      }
      getConfigManager().deleteProperty(cev.getPropertyName());

      // A removal is recorded under the same log key as an update, with an empty string in place
      // of the value.
      getApplicationLogManager().logInfo(
          getClass(),
          "ConfigEditor.config-key-update",
          new String[] { cev.getPropertyName(), "",
              getPaperCutVisit().getUserName() });
      addStatusMessage("Successfully removed key value.");

    } else {
      // This is not a logical code path.
      logger.debug("No action to perform on form submit!");
    }
  }

  public void doAddNew(IRequestCycle cycle) {
    if (userDeniedPageAccess()) return;
    if (isDemoMode()) {
      addWarningMessage("These settings will not be modified in demo mode.");
      return;
    }

    String propertyName = getNewKeyName();
    // A blank or null name does nothing and adds no message.
    if (StringUtils.isNotBlank(propertyName)) {
      if (rejectReadOnlyProperty(propertyName)) return;

      // Existing keys are never overwritten here; changing one goes through doConfigEdit instead.
      if (getConfigManager().propertyExists(propertyName)) {
        addStatusMessage("Not Saved. A key by that name already existed.");
      } else {
        getConfigManager().setString(propertyName, getNewKeyValue());
        addStatusMessage("New key added.");

        getApplicationLogManager().logInfo(
            getClass(),
            "ConfigEditor.config-key-update",
            new String[] { propertyName, getExposedValue(propertyName, getNewKeyValue()),
                getPaperCutVisit().getUserName() });
      }
    }
  }

  /**
   * Returns true after adding an error message and logging a warning, and every caller returns
   * immediately on true without touching the config.
   */
  boolean rejectReadOnlyProperty(String propertyName) {
    if (READ_ONLY_PROPERTIES.contains(propertyName)
        || getConfigManager().isKeyReadOnly(propertyName)) {
      logger.warn("Rejected config editor change of read-only property '{}'", propertyName);
      addErrorMessage(formatHtml("read-only-error", propertyName));
      return true;
    }
    return false;
  }

  public String getExposedValue(String propertyName, String value) {
    // Sensitivity is decided by ConfigProperty from the name and value, for example a sensitive
    // key with value "abc" yields "****", while any other key returns its value unchanged, null
    // included.
    return new ConfigProperty(propertyName, value).isSensitiveProperty() ? "****" : value;
  }

  public boolean usePasswordField(ConfigManager.ConfigEntryValue configEntry) {
    // Uses the same sensitivity test as getExposedValue, so values that are masked in logs also
    // render in a password field.
    return new ConfigProperty(configEntry.getPropertyName(), configEntry.getValue())
        .isSensitiveProperty();
  }

  public ConfigTableModel getTableModel() {
    // Created lazily and then kept for the life of this page instance.
    if (_tableModel == null) {
      _tableModel = new ConfigTableModel();
    }
    return _tableModel;
  }

  public void loadPage() {
    // Load the page
    getRequestCycle().activate(this);
  }

  protected class ConfigTableModel implements IBasicTableModel {
    /**
     * A negative value means the count is unknown and must be fetched again.
     */
    private int _recordCount = -1;

    public int getRowCount() {
      // The cached count lasts only until getCurrentPageRows resets it, so each request costs at
      // most one extra count query.
      if (_recordCount < 0) {
        _recordCount = getConfigManager().countProperties(getQuickFindName());
      }
      return _recordCount;
    }

    @SuppressWarnings("unchecked")
    public Iterator<ConfigManager.ConfigEntryValue> getCurrentPageRows(int nFirst, int nPageSize,
        ITableColumn objSortColumn, boolean bSortOrder) {
      // With no sort column, a null column name is passed through to findProperties.
      String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();

      // Set the record count to -1 so that this is recalculated on each
      // request. While it will take a little extra time, it ensures that
      // the counts remain up to date.
      _recordCount = -1;

      // nFirst is the index of the first row and nPageSize the row limit, for example nFirst 20
      // with nPageSize 10 requests the ten rows starting at index 20.
      return getConfigManager().findProperties(getQuickFindName(), sortColumn, bSortOrder, nFirst,
          nPageSize).iterator();
    }
  }

}
