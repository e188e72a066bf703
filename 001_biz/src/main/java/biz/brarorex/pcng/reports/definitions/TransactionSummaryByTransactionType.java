/*
 * Summarises account transactions grouped by transaction type. The data provider builds an
 * AccountTransactionFilter from the params with the inherited getTransactionsFilter and asks the
 * account manager for the summary rows. The converter expects each row as an Object array holding
 * the type, credit total, credit count, debit total and debit count. It writes those five values
 * and then a net column, which is credit plus debit.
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
import java.util.List;

public class TransactionSummaryByTransactionType extends BaseReportDefinition {
    
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(final DataParams params) {
                final AccountTransactionFilter filter = getTransactionsFilter(params);
                return getAccountManager().getTransactionSummaryByTransactionType(filter);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {

            @Override
            public String[] getFieldNames() {               
                return new String[] { "transaction-type", "credit", "num-credits", "debit", "num-debits", "net" };    
            }

            @Override
            public void convert(final Object data, final FieldWriter w, final ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                final List<Object[]> rows = (List<Object[]>) data;
                for(final Object[] row : rows) {
                    // Row layout is index 0 the type, 1 the credit total, 2 the number of credits,
                    // 3 the debit total and 4 the number of debits. The credit and debit totals
                    // are kept in locals because each is written and then added again for the net
                    // column.
                    final Number credit = (Number) row[1];
                    final Number debit = (Number) row[3];
                    

                    // The type is written by name, so row[0] must be an AccountTransactionType or
                    // the cast throws ClassCastException.
                    w.write(((AccountTransactionType) row[0]).getName());
                    w.writeCost(credit);
                    w.writeInteger((Number) row[2]);
                    w.writeCost(debit);
                    // Here row[4] is cast to Long, so the debit count must arrive as a Long, while
                    // the credit count only needs to be some Number.
                    w.writeInteger((Long) row[4]);
                    // Net is the helper's nullSafeAdd of the two totals, not plain arithmetic on
                    // the Numbers. If debits are held as negative amounts, a credit of 50 and a
                    // debit of -20 give a net of 30.
                    w.writeCost(helper.nullSafeAdd(credit, debit));
                    w.newRecord();
                }               
            }

        };
    }

    @Override
    public String getJasperTemplateName() {
        return "transaction_summary_by_transaction_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Declares the accepted parameters: an optional prebuilt filter, the date range from the
        // shared factory methods, and further criteria such as account, account type, transacting
        // user, transaction type, comment, group and external device.
        return new ParamDefinition[] { 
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

    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }
}
