/*
 * Produces the account transaction log report. The data provider builds an
 * AccountTransactionFilter from the request with getTransactionsFilter and asks the account
 * manager for matching transactions, applying the row limit and sort settings. The converter
 * writes one eight-cell record per transaction in the order of getFieldNames. It implements
 * CSVDataConverter directly rather than extending BaseCSVDataConvertor.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.AccountTransactionDirection;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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

public class TransactionLogs extends BaseReportDefinition {

    public TransactionLogs() {
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{
                        "date",
                        "account-type",
                        "account",
                        "amount",
                        "balance",
                        "transaction-type",
                        "comment",
                        "transacted-by"
                };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                List<AccountTransactionLog> rows = (List<AccountTransactionLog>) data;
                for (AccountTransactionLog log : rows) {
                    w.writeDateTime(log.getTransactionDate());
                    // Both this cell and the next one dereference the log's account, so every log
                    // row must carry an account. Its display name is rendered in the report
                    // helper's locale.
                    w.write(helper.formatAccountTypeName(log.getAccount().getAccountType()));
                    w.write(log.getAccount().getDisplayName(helper.getLocale()));
                    // The amount is written with writeCost and the running balance with
                    // writeBalance, so the two columns go through different writer methods.
                    w.writeCost(log.getAmount());
                    w.writeBalance(log.getBalance());
                    // Each log must carry a transaction type; its name, not the enum constant, is
                    // written.
                    w.write(log.getTransactionType().getName());
                    w.write(log.getComment());
                    w.write(log.getTransactedBy());
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                AccountTransactionFilter f = getTransactionsFilter(params);
                // As in the top-up card query, -1 and the row limit come before the sort column
                // and direction.
                return getAccountManager().getTransactions(f,
                        -1,
                        params.getMaxRows(),
                        params.getSortCol(),
                        params.getSortDescending());
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "transaction_logs";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The list matches the summary report's parameters, with one addition:
        // transaction-direction, which the summary does not offer.
        return new ParamDefinition[]{
                new ParamDefinition("filter", AccountTransactionFilter.class, false),
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("account-id", Long.class, false),
                new ParamDefinition("any-account-name", String.class, true),
                new ParamDefinition("account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("personal-account-type", AccountTypeEnum.class, true),
                new ParamDefinition("transacted-by", String.class, true),
                new ParamDefinition("transaction-direction", AccountTransactionDirection.class, true),
                new ParamDefinition("transaction-type", AccountTransactionType.class, true),
                new ParamDefinition("transaction-comment", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("ext-device-id", Long.class, false),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.TRANSACTION_LOGS;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }
}
