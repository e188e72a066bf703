/*
 * Lists account transactions. getData builds an AccountTransactionFilter from the parameters and
 * passes it to the account manager, along with the row limit and sort settings. The converter
 * implements CSVDataConverter directly and writes one eight-column record per transaction log.
 * This report reports that it cannot run as a central report.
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

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            @Override
            public String[] getFieldNames() {
                return new String[] {
                        "date", "account-type", "account", "amount", "balance", "transaction-type", "comment", "transacted-by",
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                List<AccountTransactionLog> rows = (List<AccountTransactionLog>) data;
                for (AccountTransactionLog log : rows) {
                    // Writes follow the header order. The amount goes through writeCost and the
                    // balance through writeBalance, so the writer formats them separately.
                    w.writeDateTime(log.getTransactionDate());
                    w.write(helper.formatAccountTypeName(log.getAccount().getAccountType()));
                    // The account name is resolved with the report locale, like the account type
                    // name on the line above.
                    w.write(log.getAccount().getDisplayName(helper.getLocale()));
                    w.writeCost(log.getAmount());
                    w.writeBalance(log.getBalance());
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
            @Override
            public Object getData(DataParams params) {
                AccountTransactionFilter f = getTransactionsFilter(params);
                // Unlike findPrinters, the -1 and row-limit arguments come before the sort column
                // and direction here.
                return getAccountManager().getTransactions(f, -1, params.getMaxRows(), params.getSortCol(),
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
        return new ParamDefinition[] {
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

    @Override
    public boolean isCentralReportsCapable() {
        // Returns false, unlike the other report definitions here, which return true.
        return false;
    }

}
