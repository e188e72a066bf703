/*
 * Lets an administrator browse, filter, edit, remove and add configuration properties. A
 * quick-find name filters the paged table, whose ConfigTableModel reads counts and rows from
 * ConfigManager, and form submits go to doConfigEdit or doAddNew. Writes are refused in demo mode
 * and for any key in the read-only set. Accepted writes go straight to ConfigManager, and each
 * change is recorded in the application log with the acting user, with sensitive values masked by
 * getExposedValue.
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

/**
 * ConfigEditor Page
 */

public abstract class ConfigEditor extends BasePaperCutPage {
    
    /**
     * Keys this page will not set, add or remove, whether or not they already exist. They cover custom
     * programs, script settings and an external command.
     */
    private final Set<String> _readOnlyProperties = Set.of(
            "auth.source.custom-program",
            "user-source.custom-program",
            "notify.custom-program",
            "user-lookup.custom-program",

            "print-and-device.script.enabled",
            "print.script.sandboxed",
            "device.script.sandboxed",
            "system.scan.email.split-attachments.command"
    );

    protected static final Logger logger = LoggerFactory.getLogger(ConfigEditor.class);
    
    public abstract String getQuickFindName();
    public abstract void setQuickFindName(String quickFindName);
    public abstract String getQuickFindButton();
    
    public abstract ApplicationLogManager getApplicationLogManager();
    
    public abstract ConfigManager.ConfigEntryValue getConfigEntryValue();
    public abstract ConfigManager.ConfigEntryValue getConfigEntryRemove();
    
    public abstract String getNewKeyName();
    public abstract String getNewKeyValue();
    
    /**
     * The CLEAR button empties the filter; any other submit sets it to the name already in the
     * field.
     */
    public void doQuickFind(IRequestCycle cycle) {
        final String name;
        if ("CLEAR".equals(getQuickFindButton())) {
            name = "";
        } else {
            name = getQuickFindName();
        }
        setQuickFindName(name);
    }

    /**
     * A submitted value entry takes priority: when both an edited value and a removal are present,
     * only the edit is applied.
     */
    public void doConfigEdit(IRequestCycle cycle) {
        
        if (isDemoMode()) {
            addWarningMessage("These settings will not be modified in demo mode.");
            return;
        }
        
        if (getConfigEntryValue() != null) {
            final ConfigManager.ConfigEntryValue cev = getConfigEntryValue();
            String p = cev.getPropertyName();
            if (_readOnlyProperties.contains(p)) {
                addErrorMessage(format("read-only-error", p));
                return;
            }
            
            final String v = cev.getValue();
            // The masked form goes to the debug log and the application log, while the real value
            // v is what gets stored.
            final String logValue = getExposedValue(p, v);
            
            if (logger.isDebugEnabled()) {
                logger.debug("Updating config entry:  name:" + p + " value:" + logValue);
            }
            getConfigManager().setString(p, v);
            
            getApplicationLogManager().logInfo(getClass(),
                    "ConfigEditor.config-key-update", p, logValue, getPaperCutVisit().getUserName());
            addStatusMessage("Successfully updated key value.");
        
        } else if (getConfigEntryRemove() != null) {
            final ConfigManager.ConfigEntryValue cev = getConfigEntryRemove();
            String p = cev.getPropertyName();
            if (_readOnlyProperties.contains(p)) {
                addErrorMessage(format("read-only-error", p));
                return;
            }
            final String v = cev.getValue();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Removing config entry:  name:" + cev.getPropertyName()
                        + " value:" + getExposedValue(p, v));
            }
            // Removal logs an empty value rather than the removed one, so the old value does not
            // reach the application log.
            getConfigManager().deleteProperty(cev.getPropertyName());
            
            getApplicationLogManager().logInfo(getClass(),
                    "ConfigEditor.config-key-update", cev.getPropertyName(),
                    "", getPaperCutVisit().getUserName());
            addStatusMessage("Successfully removed key value.");
        
        } else {
            logger.debug("No action to perform on form submit!");
        }
    }

    /**
     * A blank key name does nothing and shows no message; an existing key is not overwritten here,
     * only reported as not saved.
     */
    public void doAddNew(IRequestCycle cycle) {
        
        if (isDemoMode()) {
            addWarningMessage("These settings will not be modified in demo mode.");
            return;
        }
        
        if (StringUtils.isNotBlank(getNewKeyName())) {
            if (_readOnlyProperties.contains(getNewKeyName())) {
                addErrorMessage(format("read-only-error", getNewKeyName()));
                return;
            }
            if (getConfigManager().propertyExists(getNewKeyName())) {
                addStatusMessage("Not Saved. A key by that name already existed.");
            } else {
                getConfigManager().setString(getNewKeyName(), getNewKeyValue());
                addStatusMessage("New key added.");
                getApplicationLogManager().logInfo(getClass(),
                        "ConfigEditor.config-key-update", getNewKeyName(),
                        getExposedValue(getNewKeyName(), getNewKeyValue()), getPaperCutVisit().getUserName());
            }
        }
    }

    /**
     * ConfigProperty decides sensitivity from the name and value; a sensitive value is replaced by
     * four asterisks for logging.
     */
    public String getExposedValue(final String propertyName, final String value) {

        return new ConfigProperty(propertyName, value).isSensitiveProperty() ? "****" : value;
    }

    /**
     * True for exactly the rows whose value getExposedValue would mask.
     */
    public boolean usePasswordField(final ConfigManager.ConfigEntryValue configEntry) {

        return new ConfigProperty(configEntry.getPropertyName(), configEntry.getValue()).isSensitiveProperty();
    }

    /**
     * Created on first use by getTableModel and kept for the life of this page instance.
     */
    private ConfigTableModel _tableModel;
    
    public ConfigTableModel getTableModel() {
        if (_tableModel == null) {
            _tableModel = new ConfigTableModel();
        }
        return _tableModel;
    }
    
    /**
     * Re-activates this page in the current request cycle so it renders again.
     */
    public void loadPage() {
        getRequestCycle().activate(this);
    }

    /**
     * Reads the property list from ConfigManager one page at a time; both calls filter by the
     * current quick-find name.
     */
    protected class ConfigTableModel implements IBasicTableModel {
        
        /**
         * -1 means no count is cached; getRowCount fills it and getCurrentPageRows resets it.
         */
        private int _recordCount = -1;

        @Override
        public int getRowCount() {
            if (_recordCount < 0) {
                _recordCount = getConfigManager().countProperties(getQuickFindName());
            }
            return _recordCount;
        }

        public Iterator<ConfigManager.ConfigEntryValue> getCurrentPageRows(int nFirst, int nPageSize,
                ITableColumn objSortColumn, boolean bSortOrder) {
            
            // With no sort column, a null sort name is passed to findProperties.
            final String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
            // Dropping the cached count makes the next getRowCount query again, so a change of
            // filter or data since the last count is picked up.
            _recordCount = -1;
            return getConfigManager().findProperties(getQuickFindName(), sortColumn, bSortOrder, nFirst, nPageSize)
                    .iterator();
        }
    }
}
