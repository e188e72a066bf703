/*
 * Summarises account transactions by transaction type. The account manager returns one row per
 * type for a filter built from the request. The converter writes each row as the type name, the
 * credit total and count, the debit total and count, and a net amount. The shared-account summary
 * extends this class, keeping the converter and most parameters and replacing the data provider.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.AccountTransactionFilter;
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
import java.util.Iterator;
import java.util.List;

public class TransactionSummaryByTransactionType extends BaseReportDefinition {

    public TransactionSummaryByTransactionType() {
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{
                        "transaction-type",
                        "credit",
                        "num-credits",
                        "debit",
                        "num-debits",
                        "net"
                };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Each row is an Object array. Index 0 is the AccountTransactionType, 1 and 3 are
                // the credit and debit totals as Number, and 2 and 4 are the counts as Integer. A
                // row of a different shape fails with ClassCastException.
                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {
                    Object[] row = rows.next();
                    Number credit = (Number) row[1];
                    Number debit = (Number) row[3];

                    w.write(((AccountTransactionType) row[0]).getName());
                    w.writeCost(credit);
                    w.writeInteger((Integer) row[2]);
                    w.writeCost(debit);
                    w.writeInteger((Integer) row[4]);
                    // Net is credit plus debit, not credit minus debit. For example, a row with
                    // credit 50 and debit -20 gets a net cell of 30.
                    w.writeCost(helper.nullSafeAdd(credit, debit));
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
                // Only the filter is passed. No row limit or sort settings from params reach the
                // manager for this summary.
                return getAccountManager().getTransactionSummaryByTransactionType(f);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "transaction_summary_by_transaction_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // account-type is removed by name in the shared-account subclass, so renaming it here also
        // means updating that subclass.
        return new ParamDefinition[]{
                new ParamDefinition("filter", AccountTransactionFilter.class, false),
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("account-id", Long.class, false),
                new ParamDefinition("any-account-name", String.class, true),
                new ParamDefinition("account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("personal-account-type", AccountTypeEnum.class, true),
                new ParamDefinition("transacted-by", String.class, true),
                new ParamDefinition("transaction-type", AccountTransactionType.class, true),
                new ParamDefinition("transaction-comment", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("ext-device-id", Long.class, false),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }
}
