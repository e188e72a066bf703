/*
 * Builds a report that compares print usage per shared account across two date ranges. getData
 * runs the same account summary query twice on one filter, first with the period-1 dates and then
 * with the period-2 dates. It merges both result lists into AccountDataForTwoPeriods rows matched
 * by parent and sub account name, filling zeros for a period in which an account has no usage.
 * combineData merges lists from several results by summing the totals of rows with the same names.
 * The CSV converter writes one record per row, blanking the account codes unless PINs are visible.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.collect.Iterables;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Definition for print job report grouped by shared account - comparing two time period
 */
public class PrintSummaryByAccountPeriodComparison extends BaseReportDefinition {

	@Override
	public ReportID getReportID() {
		return ReportID.PRINT_SUMMARY_BY_ACCOUNT_PERIOD_COMPARISON;
	}

	@Override
	public String getJasperTemplateName() {
		return "print_account_summary_period_comparison";
	}

	/**
	 * The four period dates come first and the remaining entries are filter parameters; the whole
	 * array is passed through appendCustomPrinterFieldPrams before it is returned.
	 */
	@Override
	public ParamDefinition[] getParamDefinitions() {
		//@formatter:off

		ParamDefinition[] paramDefs = {
				new ParamDefinition("period-1-from-date", Date.class),  // MANDATORY PARAM
				new ParamDefinition("period-1-to-date", Date.class), // MANDATORY PARAM
				new ParamDefinition("period-2-from-date", Date.class),  // MANDATORY PARAM
				new ParamDefinition("period-2-to-date", Date.class), // MANDATORY PARAM
				new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
				new ParamDefinition("include-user-accounts", Boolean.class, false),
				new ParamDefinition("account-name", String.class, true),
				new ParamDefinition("full-account-code", String.class, true),
				new ParamDefinition("parent-account-name", String.class, true),
				new ParamDefinition("parent-account-code", String.class, true),
				new ParamDefinition("job-type", PrintJobType.class, true),
				new ParamDefinition("invoiced", InvoicedEnum.class, true),
				new ParamDefinition("group-name", String.class, true),
				new ParamDefinition("server-name", String.class, true),
				new ParamDefinition("printer-name", String.class, true),
				new ParamDefinition("printer-list", ArrayList.class, true),
				new ParamDefinition("printer-group", String.class, true),
				new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
		};

		return appendCustomPrinterFieldPrams(paramDefs);
	}

	@Override
	public DataProvider getDataProvider() {
		return new DataProvider() {

			@Override
			public Object getData(DataParams params) {

				// One filter object serves both queries: it is built once from the request
				// parameters, and only its date bounds change between the two runs, so the
				// period-1 query must run before those bounds are overwritten below.
				PrinterUsageLogFilter filter = getPrintLogFilterForSharedAccounts(params);
				if (params.paramExists("period-1-from-date")) {
					filter.setMinDate(params.getParamPeriodOneFromDate());
				}

				if (params.paramExists("period-1-to-date")) {
					// The end date is moved to the last second of that day so that usage logged at
					// any time on the final day still falls inside the range.
					filter.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodOneToDate()));
				}

				// Run query for first time period
				List<Object[]> accountDataPeriod1 = getUsageLogManager().getPrintUsageSummaryByAccount(
						filter,
						params.getSortCol(),
						params.getSortDescending(),
						-1,
						params.getMaxRows());

				// Row layout as read here: 0 parent name, 1 sub name, 2 parent code, 3 sub code, 4
				// pages, 6 cost, 8 jobs; the other indices are not read.
				List<AccountDataForTwoPeriods> accountData = new ArrayList<>();
				for (Object[] rowPeriod1 : accountDataPeriod1) {
					AccountDataForTwoPeriods accountDataRow = new AccountDataForTwoPeriods();
					accountDataRow.setSharedAccountParentName((String) rowPeriod1[0]);
					accountDataRow.setSharedAccountSubName((String) rowPeriod1[1]);
					accountDataRow.setSharedAccountParentCode((String) rowPeriod1[2]);
					accountDataRow.setSharedAccountSubCode((String) rowPeriod1[3]);
					accountDataRow.setTotalPagesPeriod1((Long) rowPeriod1[4]);
					accountDataRow.setTotalCostPeriod1((Double) rowPeriod1[6]);
					accountDataRow.setTotalJobsPeriod1((Long) rowPeriod1[8]);
					// Fill default values for second time period
					accountDataRow.setTotalPagesPeriod2(0L);
					accountDataRow.setTotalCostPeriod2(0.0);
					accountDataRow.setTotalJobsPeriod2(0L);
					// Defaulting period 2 to zero keeps every total non-null, which combineData
					// relies on when it calls longValue() on both periods' counts.
					accountData.add(accountDataRow);
				}

				// Modify filter for second time period
				if (params.paramExists("period-2-from-date")) {
					// If a period-2 date parameter is absent, the matching period-1 bound set
					// above stays on the filter for the second query.
					filter.setMinDate(params.getParamPeriodTwoFromDate());
				}

				if (params.paramExists("period-2-to-date")) {
					filter.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodTwoToDate()));
				}

				// Run query for second time period
				List<Object[]> accountDataPeriod2 = getUsageLogManager().getPrintUsageSummaryByAccount(
						filter,
						params.getSortCol(),
						params.getSortDescending(),
						-1,
						params.getMaxRows());

				// Each period-2 row is matched against the rows collected so far by parent and sub
				// name, ignoring case and account codes. A match receives the period-2 totals and
				// keeps its period-1 names and codes; otherwise a new row with zero period-1
				// totals is appended, and later period-2 rows can match it. Example:
				// 'Science'/'Lab' in period 1 and 'SCIENCE'/'lab' in period 2 become one row.
				for (Object[] rowPeriod2 : accountDataPeriod2) {

					// Get the account from previous query. If null is returned, then account does not exist in first time period
					AccountDataForTwoPeriods dataRow = getExistingAccountRow(accountData, (String) rowPeriod2[0], (String) rowPeriod2[1]);

					if (dataRow != null) {
						dataRow.setTotalPagesPeriod2((Long) rowPeriod2[4]);
						dataRow.setTotalCostPeriod2((Double) rowPeriod2[6]);
						dataRow.setTotalJobsPeriod2((Long) rowPeriod2[8]);
					} else {
						// If account does not exist in first time period, then create new row
						AccountDataForTwoPeriods newAccountRowData = new AccountDataForTwoPeriods();
						newAccountRowData.setSharedAccountParentName((String) rowPeriod2[0]);
						newAccountRowData.setSharedAccountSubName((String) rowPeriod2[1]);
						newAccountRowData.setSharedAccountParentCode((String) rowPeriod2[2]);
						newAccountRowData.setSharedAccountSubCode((String) rowPeriod2[3]);
						newAccountRowData.setTotalPagesPeriod2((Long) rowPeriod2[4]);
						newAccountRowData.setTotalCostPeriod2((Double) rowPeriod2[6]);
						newAccountRowData.setTotalJobsPeriod2((Long) rowPeriod2[8]);
						// Fill default values for first time period
						newAccountRowData.setTotalPagesPeriod1(0L);
						newAccountRowData.setTotalCostPeriod1(0.0);
						newAccountRowData.setTotalJobsPeriod1(0L);
						accountData.add(newAccountRowData);
					}
				}
				// Whatever order the two queries returned is replaced here, so the output is
				// always ordered by parent name and then sub name, ignoring case, regardless of
				// the requested sort column.
				accountData.sort((AccountDataForTwoPeriods account1, AccountDataForTwoPeriods account2) -> {
					int comp = account1.getSharedAccountParentName().compareToIgnoreCase(account2.getSharedAccountParentName());
					if (comp == 0) {
						return account1.getSharedAccountSubName().compareToIgnoreCase(account2.getSharedAccountSubName());
					}
					return comp;
				});

				return accountData;
			}

			/**
			 * Get the correct account from the second query.
			 * We have to make sure we are comparing the same accounts from separate results
			 * @return existing account, or null if it is a new account in the second results
			 */
			private AccountDataForTwoPeriods getExistingAccountRow(List<AccountDataForTwoPeriods> accountData, String parentAccountName, String subAccountName) {
				// This is a linear scan over every row collected so far, so the first row whose
				// two names both match, ignoring case, is returned.
				for (AccountDataForTwoPeriods accountDataRow : accountData) {
					if (parentAccountName.equalsIgnoreCase(accountDataRow.getSharedAccountParentName())
							&& subAccountName.equalsIgnoreCase(accountDataRow.getSharedAccountSubName())) {
						return accountDataRow;
					}
				}
				return null;
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object combineData(List<Object> results) {
				// Each result is cast to a List of AccountDataForTwoPeriods as produced by
				// getData, and Guava concatenates the lists into one iterable view before
				// grouping.
				Iterable<AccountDataForTwoPeriods> resultLists = Iterables.concat(results
						.stream()
						.map(o -> (List<AccountDataForTwoPeriods>) o)
						.collect(Collectors.toList()));

				// Rows are grouped by parent name and, within each group, aggregated by sub name.
				// The keys are the raw field values, not the case-insensitive match used in
				// getData.
				return groupAndTransform(
						account -> account._sharedAccountParentName,
						groupAndAggregate(
						(AccountDataForTwoPeriods account) -> account._sharedAccountSubName,
						(a, b) -> {
							// The merged row copies the names and codes of its first input and
							// sums all six totals; for example, period-1 pages of 10 and 5 give
							// 15. The counts go through longValue(), so a null total would throw a
							// NullPointerException here.
							AccountDataForTwoPeriods result = new AccountDataForTwoPeriods();
							result.setSharedAccountParentName(a.getSharedAccountParentName());
							result.setSharedAccountSubName(a.getSharedAccountSubName());
							result.setSharedAccountParentCode(a.getSharedAccountParentCode());
							result.setSharedAccountSubCode(a.getSharedAccountSubCode());
							result.setTotalPagesPeriod1(a.getTotalPagesPeriod1().longValue() + b.getTotalPagesPeriod1().longValue());
							result.setTotalCostPeriod1(a.getTotalCostPeriod1() + b.getTotalCostPeriod1());
							result.setTotalJobsPeriod1(a.getTotalJobsPeriod1().longValue() + b.getTotalJobsPeriod1().longValue());
							result.setTotalPagesPeriod2(a.getTotalPagesPeriod2().longValue() + b.getTotalPagesPeriod2().longValue());
							result.setTotalCostPeriod2(a.getTotalCostPeriod2() + b.getTotalCostPeriod2());
							result.setTotalJobsPeriod2(a.getTotalJobsPeriod2().longValue() + b.getTotalJobsPeriod2().longValue());
							return result;
						})).apply(resultLists);
			}
		};
	}

	@Override
	public boolean isCentralReportsCapable() {
		return true;
	}

	@Override
	public CSVDataConverter getCsvDataConverter() {
		return new CSVDataConverter() {

			@Override
			public String[] getFieldNames() {
				// These ten names match, in order, the ten values that convert writes for each
				// row.
				return new String[] {
						"shared-account-parent-name",
						"shared-account-parent-code",
						"shared-account-sub-name",
						"shared-account-sub-code",
						"period-1-total-pages",
						"period-1-total-jobs",
						"period-1-total-cost",
						"period-2-total-pages",
						"period-2-total-jobs",
						"period-2-total-cost"
				};
			}

			@Override
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

				@SuppressWarnings("unchecked")
				List<AccountDataForTwoPeriods> dataList = (List<AccountDataForTwoPeriods>) data;
				for (AccountDataForTwoPeriods aData : dataList) {

					w.write(aData.getSharedAccountParentName());
					// When PINs are hidden, the codes are replaced by empty strings, which keeps
					// every record at ten fields.
					w.write(helper.isPinVisible() ? aData.getSharedAccountParentCode() : "");
					w.write(aData.getSharedAccountSubName());
					w.write(helper.isPinVisible() ? aData.getSharedAccountSubCode() : "");

					// Totals go out as pages, jobs and cost for period 1 and then for period 2,
					// the order given by getFieldNames.
					w.writeInteger(aData.getTotalPagesPeriod1());
					w.writeInteger(aData.getTotalJobsPeriod1());
					w.writeCost(aData.getTotalCostPeriod1());
					w.writeInteger(aData.getTotalPagesPeriod2());
					w.writeInteger(aData.getTotalJobsPeriod2());
					w.writeCost(aData.getTotalCostPeriod2());

					w.newRecord();
				}
			}
		};
	}

	/**
	 * Holds one account's names, codes and both periods' totals. Pages and jobs are stored as
	 * Number and costs as primitive double, so only the counts can ever be null.
	 */
	public static class AccountDataForTwoPeriods {
		private String _sharedAccountParentName;
		private String _sharedAccountSubName;
		private String _sharedAccountParentCode;
		private String _sharedAccountSubCode;

		private double _totalCostPeriod1;
		private Number _totalPagesPeriod1;
		private Number _totalJobsPeriod1;
		private double _totalCostPeriod2;
		private Number _totalPagesPeriod2;
		private Number _totalJobsPeriod2;

		public double getTotalCostPeriod1() {
			return _totalCostPeriod1;
		}

		public void setTotalCostPeriod1(double totalCostPeriod1) {
			this._totalCostPeriod1 = totalCostPeriod1;
		}

		public Number getTotalPagesPeriod1() {
			return _totalPagesPeriod1;
		}

		public void setTotalPagesPeriod1(Number totalPagesPeriod1) {
			this._totalPagesPeriod1 = totalPagesPeriod1;
		}

		public Number getTotalJobsPeriod1() {
			return _totalJobsPeriod1;
		}

		public void setTotalJobsPeriod1(Number totalJobsPeriod1) {
			this._totalJobsPeriod1 = totalJobsPeriod1;
		}

		public double getTotalCostPeriod2() {
			return _totalCostPeriod2;
		}

		public void setTotalCostPeriod2(double totalCostPeriod2) {
			this._totalCostPeriod2 = totalCostPeriod2;
		}

		public Number getTotalPagesPeriod2() {
			return _totalPagesPeriod2;
		}

		public void setTotalPagesPeriod2(Number totalPagesPeriod2) {
			this._totalPagesPeriod2 = totalPagesPeriod2;
		}

		public Number getTotalJobsPeriod2() {
			return _totalJobsPeriod2;
		}

		public void setTotalJobsPeriod2(Number totalJobsPeriod2) {
			this._totalJobsPeriod2 = totalJobsPeriod2;
		}

		public String getSharedAccountParentName() {
			return _sharedAccountParentName;
		}

		public void setSharedAccountParentName(String sharedAccountParentName) {
			this._sharedAccountParentName = sharedAccountParentName;
		}

		public String getSharedAccountSubName() {
			return _sharedAccountSubName;
		}

		public void setSharedAccountSubName(String sharedAccountSubName) {
			this._sharedAccountSubName = sharedAccountSubName;
		}

		public String getSharedAccountParentCode() {
			return _sharedAccountParentCode;
		}

		public void setSharedAccountParentCode(String sharedAccountParentCode) {
			this._sharedAccountParentCode = sharedAccountParentCode;
		}

		public String getSharedAccountSubCode() {
			return _sharedAccountSubCode;
		}

		public void setSharedAccountSubCode(String sharedAccountSubCode) {
			this._sharedAccountSubCode = sharedAccountSubCode;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality covers all ten fields, both names and totals, and hashCode appends the same
			// fields in the same order, so equal rows hash alike. getData matches rows by name
			// only, not through equals.
			if (obj instanceof AccountDataForTwoPeriods) {
				final AccountDataForTwoPeriods rhs = (AccountDataForTwoPeriods) obj;
				return new EqualsBuilder()
						.append(this._sharedAccountParentName, rhs._sharedAccountParentName)
						.append(this._sharedAccountSubName, rhs._sharedAccountSubName)
						.append(this._sharedAccountParentCode, rhs._sharedAccountParentCode)
						.append(this._sharedAccountSubCode, rhs._sharedAccountSubCode)
						.append(this._totalCostPeriod1, rhs._totalCostPeriod1)
						.append(this._totalPagesPeriod1, rhs._totalPagesPeriod1)
						.append(this._totalJobsPeriod1, rhs._totalJobsPeriod1)
						.append(this._totalCostPeriod2, rhs._totalCostPeriod2)
						.append(this._totalPagesPeriod2, rhs._totalPagesPeriod2)
						.append(this._totalJobsPeriod2, rhs._totalJobsPeriod2)
						.isEquals();
			}
			return false;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder()
					.append(this._sharedAccountParentName)
					.append(this._sharedAccountSubName)
					.append(this._sharedAccountParentCode)
					.append(this._sharedAccountSubCode)
					.append(this._totalCostPeriod1)
					.append(this._totalPagesPeriod1)
					.append(this._totalJobsPeriod1)
					.append(this._totalCostPeriod2)
					.append(this._totalPagesPeriod2)
					.append(this._totalJobsPeriod2)
					.toHashCode();
		}
	}
}
