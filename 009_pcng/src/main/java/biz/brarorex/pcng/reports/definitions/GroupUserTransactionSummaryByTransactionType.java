/*
 * Summarizes personal account transactions by group, user and transaction type. getData asks the
 * account manager for summary rows that carry a credit-or-debit flag. It folds consecutive rows
 * sharing the first four columns into one eight-column row, with credit amount and count in
 * columns 4–5 and debit amount and count in columns 6–7. The CSV converter writes those rows and
 * adds a net column computed from credit and debit.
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
	
	public DataProvider getDataProvider() {
		return new DataProvider() {
			public Object getData(DataParams params) {
				// The filter is built from the report parameters, then narrowed to personal
				// transactions regardless of what those parameters requested.
				AccountTransactionFilter f = getTransactionsFilter(params);
				
				//only personal transactions
				f.setPersonalOrShared(PersonalOrSharedEnum.PERSONAL);

				List<Object[]> oldRows = 
					getAccountManager().getTransactionSummaryByGroupByUserByTransactionType(f);

				List<Object[]> newRows = new ArrayList<Object[]>();
				
				// Starts as an all-null placeholder, so the first real row almost always differs
				// from it and opens a new summary row.
				Object[] newRow = new Object[8];
				// Only adjacent rows are merged. If two rows for the same group, user, name and
				// type are not consecutive, they produce two separate summary rows.
				for (Object[] oldRow : oldRows) {
					boolean addedNewRow = false;

					//summary row should be updated when column[0 to 3] changed
					if (!StringUtils.equals((String) newRow[0], (String) oldRow[0])) {
						newRow = new Object[] {oldRow[0], oldRow[1], oldRow[2], oldRow[3], null, null, null, null};
						addedNewRow = true;
					} else if (!StringUtils.equals((String) newRow[1], (String) oldRow[1])) {
						newRow = new Object[] {oldRow[0], oldRow[1], oldRow[2], oldRow[3], null, null, null, null};
						addedNewRow = true;
					} else if (!StringUtils.equals((String) newRow[2], (String) oldRow[2])) {
						newRow = new Object[] {oldRow[0], oldRow[1], oldRow[2], oldRow[3], null, null, null, null};
						addedNewRow = true;
					} else if (newRow[3] != oldRow[3]) {
						newRow = new Object[] {oldRow[0], oldRow[1], oldRow[2], oldRow[3], null, null, null, null};
						addedNewRow = true;					
					}
					
					// The new array is added to the result before it is filled. The writes below,
					// and those from any following rows that match, update it in place through
					// that shared reference.
					if (addedNewRow) {
						newRows.add(newRow);
					}
					
					// A true flag routes the amount in column 5 and count in column 6 to the
					// credit slots, and false routes them to the debit slots. For example,
					// (G,u,n,T,true,A,2) followed by (G,u,n,T,false,B,1) becomes
					// (G,u,n,T,A,2,B,1).
					if ((Boolean) oldRow[4]) {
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

	@Override
	public CSVDataConverter getCsvDataConverter() {
		return new CSVDataConverter() {
			public String[] getFieldNames() {
				return new String[]{
						"group",
						"username",
						"full-name",
						"transaction-type",
						"credit", 
						"num-credits", 
						"debit",
						"num-debits",
						"net"
				};
			}


			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
				Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
				
				while (rows.hasNext()) {
					Object[] row = rows.next();
					// Either amount stays null when no row of that kind was merged in for this
					// group, user and type.
					Number credit = (Number) row[4];
					Number debit = (Number) row[6];

					w.write(helper.groupName((String) row[0]));
					w.write((String) row[1]);
					w.write((String) row[2]);
					// Column 3 holds the transaction type object, and its name is written.
					w.write(((AccountTransactionType) row[3]).getName());
					w.writeCost(credit);
					w.writeInteger((Integer)row[5]);
					w.writeCost(debit);
					w.writeInteger((Integer)row[7]);
					// The net column is derived here by adding the credit and debit amounts
					// through the helper, not taken from the data rows.
					w.writeCost(helper.nullSafeAdd(credit, debit));

					w.newRecord();
				}	
			}
		};
	}

	public ParamDefinition[] getParamDefinitions() {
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
				new ParamDefinition("ext-device-id", Long.class, false)
		};
	}


	public String getJasperTemplateName() {
		return "group_user_transaction_summary_by_transaction_type";
	}

	public ReportID getReportID() {
		return ReportID.GROUP_USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE;
	}

	public boolean isCentralReportsCapable() {
		return false;
	}
	
	
}
