/*
 * Summarises personal-account transactions per group, user and transaction type, putting credits
 * and debits side by side in one row. The data provider builds a transaction filter from the
 * request parameters and restricts it to personal accounts. It fetches summary rows from the
 * account manager, each holding one credit-or-debit total, and folds consecutive rows with the
 * same group, username, full name and type into a single 8-element row. The CSV converter writes
 * those rows and adds a ninth column, net, computed as the sum of the credit and debit totals.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupUserTransactionSummaryByTransactionType extends BaseReportDefinition {

	@Override
	public ReportID getReportID() {
		return ReportID.GROUP_USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE;
	}
	
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // The filter is built from the request parameters by the base class and then
                // forced to personal accounts, overriding anything the parameters said.
                AccountTransactionFilter f = getTransactionsFilter(params);
                f.setPersonalOrShared(PersonalOrSharedEnum.PERSONAL);
                // Each source row is [group, username, full name, transaction type, isCredit flag,
                // total, count].
                List<Object[]> oldRows = getAccountManager().getTransactionSummaryByGroupByUserByTransactionType(f);
                List<Object[]> newRows = new ArrayList<Object[]>();
                // A blank starting row that is never added to the output; the first source row
                // with a non-null group differs from it and starts a real row.
                Object[] newRow = new Object[8];
                for (Object[] oldRow: oldRows) {
                    // Start a new row whenever group, username, full name or tx type changes
                    boolean addedNewRow = false;
                    // Only adjacent rows are merged, so the source list must be ordered by these
                    // four keys for a credit row and a debit row with the same key to land
                    // together. The transaction type is compared by reference, not with equals.
                    if (!StringUtils.equals((String) newRow[0], (String) oldRow[0])
                            || !StringUtils.equals((String) newRow[1], (String) oldRow[1])
                            || !StringUtils.equals((String) newRow[2], (String) oldRow[2])
                            || newRow[3] != oldRow[3]) {
                        // Keeps the four key values; slots 4 to 7 start null and are filled below.
                        newRow = new Object[] { oldRow[0], oldRow[1], oldRow[2], oldRow[3], null, null, null, null };
                        addedNewRow = true;
                    }
                    if (addedNewRow) {
                        // The list holds a reference to the row, so credit or debit values filled
                        // in later iterations still appear in the output.
                        newRows.add(newRow);
                    }
                    // Credit totals go into slots 4 and 5, debit totals into 6 and 7. For example,
                    // (G, u, U, T, true, 5.0, 2) followed by (G, u, U, T, false, 3.0, 1) yields
                    // [G, u, U, T, 5.0, 2, 3.0, 1]. A key with only one side leaves the other pair
                    // null.
                    if ((Boolean) oldRow[4]) { // is credit ?
                        newRow[4] = oldRow[5];
                        newRow[5] = oldRow[6];
                    } else {
                        newRow[6] = oldRow[5];
                        newRow[7] = oldRow[6];
                    }
                }
                return newRows;
            }
        };
    }
    
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                // Nine columns against eight row slots; the last, net, is computed in convert.
                return new String[] { "group", "username", "full-name", "transaction-type", "credit",
                        "num-credits", "debit", "num-debits", "net", };
            }

            @SuppressWarnings("unchecked")
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {
                    Object[] row = rows.next();
                    // Either total may be null when the key had only credits or only debits; the
                    // net column goes through helper.nullSafeAdd for that reason.
                    Number credit = (Number) row[4];
                    Number debit = (Number) row[6];
                    w.write(helper.groupName((String) row[0]));
                    w.write((String) row[1]);
                    w.write((String) row[2]);
                    // Slot 3 holds the transaction type object carried over from the source row,
                    // and only its name is written.
                    w.write(((AccountTransactionType) row[3]).getName());
                    w.writeCost(credit);
                    w.writeInteger((Number) row[5]);
                    w.writeCost(debit);
                    w.writeInteger((Long) row[7]);
                    // Net is the plain sum of the two totals as stored, with no sign applied here.
                    w.writeCost(helper.nullSafeAdd(credit, debit));
                    w.newRecord();
                }
            }
        };
    }
    
    public ParamDefinition[] getParamDefinitions() {
        // @formatter:off
        return new ParamDefinition[] {
                new ParamDefinition("filter", AccountTransactionFilter.class, false),
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("account-id", Long.class, false),
                new ParamDefinition("user-list", String.class, true),
                new ParamDefinition("personal-account-type", AccountTypeEnum.class, true),
                new ParamDefinition("transacted-by", String.class, true),
                new ParamDefinition("transaction-type", AccountTransactionType.class, true),
                new ParamDefinition("transaction-comment", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("ext-device-id", Long.class, false),
        };
        // @formatter:on
    }
    
    @Override
    public String getJasperTemplateName() {
        // Name of the Jasper template that renders the same 8-element rows.
        return "group_user_transaction_summary_by_transaction_type";
    }

    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }
}
