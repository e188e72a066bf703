/*
 * Abstract ReportsBase subtype that wraps sort settings in a DataParams and reads one
 * configuration flag.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.reports.DataParams;

public abstract class ReportsUser extends ReportsBase {
    public DataParams getSortParams(String sortCol, boolean sortDesc) {
        return new DataParams(sortCol, sortDesc);
    }

    public boolean isMultipleAccountsEnabled() {
        // Looks the flag up again through the inherited configuration manager on every call.
        return getConfigManager().getBoolean("multi-personal-accounts.enable");
    }
}
