/*
 * Runs the transaction-type summary for shared accounts only. It inherits the parent's CSV
 * converter and parameters and builds the filter the same way, then forces the personal-or-shared
 * setting to SHARED. It also drops the account-type parameter, because that choice is fixed.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;

public class SharedAccountTransactionSummaryByTransactionType extends TransactionSummaryByTransactionType {

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                AccountTransactionFilter f = getTransactionsFilter(params);
                // This is set after getTransactionsFilter has built the filter, so it overrides
                // whatever the incoming filter held for this setting.
                f.setPersonalOrShared(PersonalOrSharedEnum.SHARED);
                return getAccountManager().getTransactionSummaryByTransactionType(f);
            }
        };
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return removeReportParam(super.getParamDefinitions(), "account-type");
    }

    @Override
    public ReportID getReportID() {
        return ReportID.SHARED_ACCOUNT_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE;
    }
}
