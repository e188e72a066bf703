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

/**
 * The power user way to tweak and manage the system.
 */
public abstract class ConfigEditor extends BasePaperCutPage {

  /**
   * Keys this page refuses to update; they name external programs, script switches and sandbox
   * settings. Both branches of doConfigEdit and doAddNew check it, by exact name. Set.of rejects a
   * duplicate entry with an exception when the page is created.
   */
  private final Set<String> _readOnlyProperties =
      Set.of(
          "auth.source.custom-program",
          "user-source.custom-program",
          "notify.custom-program",
          "user-lookup.custom-program",
          "print-and-device.script.enabled",
          "print.script.sandboxed",
          "device.script.sandboxed",
          "system.scan.email.split-attachments.command");

  @SuppressWarnings("NonConstantLogger")
  protected static final Logger logger = LoggerFactory.getLogger(ConfigEditor.class);

  public abstract String getQuickFindName();

  public abstract void setQuickFindName(String quickFindName);

  public abstract String getQuickFindButton();

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract ConfigManager.ConfigEntryValue getConfigEntryValue();

  public abstract ConfigManager.ConfigEntryValue getConfigEntryRemove();

  public abstract String getNewKeyName();

  public abstract String getNewKeyValue();

  private ConfigTableModel _tableModel;

  /**
   * If the "Clear" button is pressed when doing a Quick Find, set the search term to empty, else
   * just let it refresh accordingly.
   *
   * @param cycle Request Cycle.
   */
  public void doQuickFind(IRequestCycle cycle) {
    String name;
    // Constant-first equals, so a null button value keeps the typed search term.
    if ("CLEAR".equals(getQuickFindButton())) {
      name = "";
    } else {
      name = getQuickFindName();
    }
    setQuickFindName(name);
  }

  /**
   * We have a handler for edited and remove config entries.
   *
   * @param cycle Request cycle.
   */
  public void doConfigEdit(IRequestCycle cycle) {
    if (isDemoMode()) {
      addWarningMessage("These settings will not be modified in demo mode.");
      return;
    }
    // An update takes precedence: if both an edited and a removed entry arrive in one submit, only
    // the update runs.
    if (getConfigEntryValue() != null) { // its an update
      final ConfigManager.ConfigEntryValue cev = getConfigEntryValue();
      final String p = cev.getPropertyName();
      if (_readOnlyProperties.contains(p)) {
        addErrorMessage(format("read-only-error", p));
        return;
      }
      final String v = cev.getValue();
      // The masked form is computed once and used for both the debug log and the application log,
      // while the unmasked value is what gets stored.
      final String logValue = getExposedValue(p, v);
      if (logger.isDebugEnabled()) {
        logger.debug("Updating config entry:  name:{} value:{}", p, logValue);
      }
      getConfigManager().setString(p, v);

      getApplicationLogManager()
          .logInfo(
              getClass(),
              "ConfigEditor.config-key-update",
              new String[] {p, logValue, getPaperCutVisit().getUserName()});

      addStatusMessage("Successfully updated key value.");
    } else if (getConfigEntryRemove() != null) { // its a delete
      final ConfigManager.ConfigEntryValue cev = getConfigEntryRemove();
      final String p = cev.getPropertyName();
      if (_readOnlyProperties.contains(p)) {
        addErrorMessage(format("read-only-error", p));
        return;
      }
      final String v = cev.getValue();
      if (logger.isDebugEnabled()) {
        logger.debug("Removing config entry:  name:{} value:{}", cev.getPropertyName(), getExposedValue(p, v));
      }
      getConfigManager().deleteProperty(cev.getPropertyName());

      getApplicationLogManager()
          .logInfo(
              getClass(),
              "ConfigEditor.config-key-update",
              new String[] {cev.getPropertyName(), "", getPaperCutVisit().getUserName()});

      addStatusMessage("Successfully removed key value.");
    } else {
      logger.debug("No action to perform on form submit!");
    }
  }

  /**
   * Handle adding a new key/value pair.
   *
   * @param cycle Request cycle.
   */
  public void doAddNew(IRequestCycle cycle) {
    if (isDemoMode()) {
      addWarningMessage("These settings will not be modified in demo mode.");
      return;
    }
    // A blank or whitespace-only key name is ignored, with no message.
    if (StringUtils.isNotBlank(getNewKeyName())) {
      // An existing key is never overwritten from here, and the user gets a status message
      // instead. Values of existing keys change only through doConfigEdit.
      if (_readOnlyProperties.contains(getNewKeyName())) {
        addErrorMessage(format("read-only-error", getNewKeyName()));
      } else if (getConfigManager().propertyExists(getNewKeyName())) {
        addStatusMessage("Not Saved. A key by that name already existed.");
      } else {
        getConfigManager().setString(getNewKeyName(), getNewKeyValue());
        addStatusMessage("New key added.");

        getApplicationLogManager()
            .logInfo(
                getClass(),
                "ConfigEditor.config-key-update",
                new String[] {
                  getNewKeyName(),
                  getExposedValue(getNewKeyName(), getNewKeyValue()),
                  getPaperCutVisit().getUserName()
                });
      }
    }
  }

  /**
   * Return the given settings value, but mask any likely secret values.
   *
   * @param propertyName Property name.
   * @param value Value of the property.
   * @return For most, just return the value. For sensitive properties, return '****'.
   */
  public String getExposedValue(String propertyName, String value) {
    // ConfigProperty decides sensitivity from the name and value. Masked output is always the
    // fixed "****", whatever the real length.
    return new ConfigProperty(propertyName, value).isSensitiveProperty() ? "****" : value;
  }

  /**
   * Return true if this is a sensitive property and we should use a password field to display.
   *
   * @param configEntry Config entry value object.
   * @return True or False.
   */
  public boolean usePasswordField(ConfigManager.ConfigEntryValue configEntry) {
    return new ConfigProperty(configEntry.getPropertyName(), configEntry.getValue())
        .isSensitiveProperty();
  }

  /**
   * JavaBeans property to return the Table Model.
   *
   * @return Configuration Table Model.
   */
  public ConfigTableModel getTableModel() {
    // Created once per page instance, so the cached row count survives between calls on the same
    // page.
    if (_tableModel == null) {
      _tableModel = new ConfigTableModel();
    }
    return _tableModel;
  }

  /**
   * Just load and reset the page. Handy for clearing any edits.
   */
  public void loadPage() {
    getRequestCycle().activate(this);
  }

  /**
   * Class to handle the display of the configuration list in a table format.
   */
  protected class ConfigTableModel implements IBasicTableModel {

    /**
     * -1 means not counted yet; getRowCount fills it and each page fetch clears it again.
     */
    private int _recordCount = -1;

    @Override
    public int getRowCount() {
      if (_recordCount < 0) {
        // Counts with the same quick-find filter that findProperties uses, so paging stays
        // consistent with the rows shown.
        _recordCount = getConfigManager().countProperties(getQuickFindName());
      }
      return _recordCount;
    }

    public Iterator<ConfigManager.ConfigEntryValue> getCurrentPageRows(
        int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
      // Null when no column is sorted; passed to findProperties unchanged.
      final String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();

      // reset count so it is regenerated
      _recordCount = -1;

      return getConfigManager()
          .findProperties(getQuickFindName(), sortColumn, bSortOrder, nFirst, nPageSize)
          .iterator();
    }
  }
}
