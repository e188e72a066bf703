/*
 * Narrows the inherited transaction-summary-by-type report to personal accounts. It builds the
 * usual transaction filter from the params, forces it to personal, and removes the account-type
 * parameter.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;

public class UserTransactionSummaryByTransactionType extends TransactionSummaryByTransactionType {


    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {

                AccountTransactionFilter f = getTransactionsFilter(params);
                // This is set after the filter is built, so it overrides any account type that
                // came from the params.
                f.setPersonalOrShared(PersonalOrSharedEnum.PERSONAL);
                return getAccountManager().getTransactionSummaryByTransactionType(f);
            }
        };
    }

    public ParamDefinition[] getParamDefinitions() {
        // A chosen account type would be overwritten in getData, so the account-type parameter is
        // dropped from the inherited definitions.
        return removeReportParam(super.getParamDefinitions(), "account-type");
    }

    public ReportID getReportID() {
        return ReportID.USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE;
    }

}
