/*
 * Builds the shared-account configuration report. The data provider fetches shared accounts that
 * match the caller's filter, using the requested sort and row limit. The CSV converter then writes
 * one record per account with its names, codes, invoicing and comment options, and the group and
 * user names linked to it. The report is flagged as not central-reports capable.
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
        return new ParamDefinition[] { new ParamDefinition("filter", SharedAccountFilter.class, false) };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // Passes the filter parameter and the request's sort column, direction and maximum
                // row count through unchanged; convert later casts this result to a List of
                // Account.
                return getAccountManager().findSharedAccounts((SharedAccountFilter) params.getParam("filter"), params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                // The order of these names must match the order of the write calls in convert, one
                // column each and eight in all.
                return new String[] { "shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name",
                        "shared-account-sub-code", "invoice-option", "comment-option", "groups", "users" };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

                List<Account> accounts = (List<Account>) data;
                for (Account a : accounts) {
                    w.write(a.getParentName());
                    // When PINs are hidden an empty string is still written, which keeps every
                    // record at eight fields.
                    w.write(helper.isPinVisible() ? a.getParentPin() : "");
                    w.write(a.getSubName());
                    w.write(helper.isPinVisible() ? a.getSubPin() : "");
                    w.write(helper.enumName(a.getInvoicing()));
                    w.write(helper.enumName(a.getComments()));
                    // Each account costs two more manager lookups, one for its groups and one for
                    // its users, so export time grows with the number of accounts.
                    w.write(a.getGroupNameList(getAccountManager().getGroupsForAccount(a), helper.getLocale()));
                    w.write(a.getUserNameList(getAccountManager().getUsersForAccount(a)));
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }
}
