/*
 * Defines the shared account configuration report. Its only parameter is a non-user-entered
 * "filter". The data provider asks the account manager for shared accounts matching that filter,
 * sorted by the table's sort state and capped at the configured row limit. The CSV converter
 * writes one record per account, in the column order of getFieldNames, and looks up each account's
 * groups and users along the way.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.List;

/**
 * Displays shared account configuration information.
 */
public class AccountConfigurationReport extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.ACCOUNT_CONFIGURATION;
    }

    @Override
    public String getJasperTemplateName() {
        return "account_configuration";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
            new ParamDefinition("filter", SharedAccountFilter.class, false),
            };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @SuppressWarnings("null")
            @Override
            public Object getData(DataParams params) {
            	// The filter is read from the "filter" parameter under the name
            	// getParamDefinitions declares. Here -1 sits in the argument before the row cap,
            	// the same pattern the other report definitions use.
            	List<Account> accountList = getAccountManager().findSharedAccounts(
                        (SharedAccountFilter) params.getParam("filter"), params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());
            	return accountList;
            }
        };
    }
    
    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // The order of these names must match the order of the write calls in convert,
                // because each write fills the next column.
                return new String[] {"shared-account-parent-name",
                                     "shared-account-parent-code",
                                     "shared-account-sub-name",
                                     "shared-account-sub-code",
                                     "invoice-option",
                                     "comment-option",
                                     "groups",
                                     "users"};
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                List<Account> accounts = (List<Account>) data;
                // The data is the List of Account returned by getData.
                for (Account a : accounts) {
                    w.write(a.getParentName());
                    // When PINs are hidden, the code columns are written as empty strings rather
                    // than skipped, so every record keeps eight fields.
                    w.write(helper.isPinVisible() ? a.getParentPin() : "");
                    w.write(a.getSubName());
                    w.write(helper.isPinVisible() ? a.getSubPin() : "");
                    // Invoice and comment options are written through helper.enumName rather than
                    // as raw enum values.
                    w.write(helper.enumName(a.getInvoicing()));
                    w.write(helper.enumName(a.getComments()));
                    // Each account triggers two more account-manager queries, one for groups and
                    // one for users. Export cost therefore grows with the number of rows.
                    w.write(a.getGroupNameList(getAccountManager().getGroupsForAccount(a), helper.getLocale()));
                    w.write(a.getUserNameList(getAccountManager().getUsersForAccount(a)));
                    // newRecord ends the current account's line after exactly eight writes.
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Returns a constant false, so this report never declares itself central-reports capable.
     */
    public boolean isCentralReportsCapable() {
        return false;
    }

}
