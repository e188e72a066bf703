/*
 * Builds a per-printer usage report that sets two date ranges side by side. The data provider runs
 * the printer summary query twice with one shared filter. The first run is narrowed to period 1
 * and the second re-dated to period 2. Both result sets fold into PrinterDataForTwoPeriods rows,
 * matched by display name ignoring case, and a printer seen in only one period gets zeros for the
 * other. combineData merges such lists from several results by summing every counter, and the CSV
 * converter writes one record per row with the ten fields named in getFieldNames.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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
import com.google.common.collect.Lists;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Generates the ReportDefinition for a Printer Usage Report comparing two
 * periods.
 */
public class PrintSummaryByPrinterPeriodComparison extends BaseReportDefinition {

	@Override
	public ReportID getReportID() {
		return ReportID.PRINT_SUMMARY_BY_PRINTER_PERIOD_COMPARISON;
	}

	@Override
	public String getJasperTemplateName() {
		return "print_printer_summary_period_comparison";
	}

	@Override
	public ParamDefinition[] getParamDefinitions() {
        // The four period dates take the place of the single from/to pair used by
        // PrintSummaryByPrinterReport; the remaining filters are the same, and
        // appendCustomPrinterFieldPrams extends the array before it is returned.
        ParamDefinition[] paramDefs = {
                new ParamDefinition("period-1-from-date", Date.class),
                new ParamDefinition("period-1-to-date", Date.class),
                new ParamDefinition("period-2-from-date", Date.class),
                new ParamDefinition("period-2-to-date", Date.class),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("printer-location", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
        return appendCustomPrinterFieldPrams(paramDefs);
	}

	@Override
	public DataProvider getDataProvider() {
		return new DataProvider() {
			@Override
			public Object getData(DataParams params) {
				// This filter object is mutated in place below and only its min and max dates
				// change between the two queries, so whatever other criteria getPrintLogFilter set
				// apply equally to both periods.
				PrinterUsageLogFilter f = getPrintLogFilter(params);

				// If a period-1 date param is absent, the filter keeps whatever bound
				// getPrintLogFilter gave it.
				if (params.paramExists("period-1-from-date")) {
					f.setMinDate(params.getParamPeriodOneFromDate());
				}
				if (params.paramExists("period-1-to-date")) {
					// The period-1 to-date is passed through DateTimeUtils.getLastSecondOfDay
					// before it becomes the upper bound, and period 2 does the same.
					f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodOneToDate()));
				}
				// Each returned row is an Object[] read by position: 0 display name, 1 pages, 3
				// cost, 5 jobs, 6 server name, 7 printer name, 11 sheets, the layout
				// PrintSummaryByPrinterReport.Column names. Both queries get the same sort column,
				// direction, -1 argument and max-rows value, and each gets that limit separately.
				List<Object[]> printerDataPeriod1 = getUsageLogManager().getPrintUsageSummaryByPrinter(f,
						params.getSortCol(), params.getSortDescending(), -1,
						params.getMaxRows());
				// Rows are kept in a plain list keyed by display name, so every lookup scans it
				// from the start.
				List<PrinterDataForTwoPeriods> printerData = new ArrayList<>();
				for (Object[] rowPeriod1 : printerDataPeriod1) {
					// Display names that differ only in case fold into one row, and the first one
					// seen supplies the display, printer and server names; for example period-1
					// rows "Lab" with 10 pages and "lab" with 5 give one "Lab" row with 15 pages.
					PrinterDataForTwoPeriods dataRow = getExistingPrinterRow(printerData, (String) rowPeriod1[0]);
					if (dataRow == null) {
						PrinterDataForTwoPeriods printerDataRow = new PrinterDataForTwoPeriods();
						printerDataRow.setPrinterDisplayName((String) rowPeriod1[0]);
						printerDataRow.setPrinterName((String) rowPeriod1[7]);
						printerDataRow.setPrinterServerName((String) rowPeriod1[6]);
						printerDataRow.setTotalPagesPeriod1((Long) rowPeriod1[1]);
						printerDataRow.setTotalCostPeriod1((Double) rowPeriod1[3]);
						printerDataRow.setTotalJobsPeriod1((Long) rowPeriod1[5]);
						printerDataRow.setTotalSheetsPeriod1((Long) rowPeriod1[11]);
						//period 2 dummy entries are needed if there are no period 2 values.
						printerDataRow.setTotalPagesPeriod2(0l);
						printerDataRow.setTotalCostPeriod2(0d);
						printerDataRow.setTotalJobsPeriod2(0l);
						printerDataRow.setTotalSheetsPeriod2(0l);
						printerData.add(printerDataRow);
						
					} else {
						// A repeated display name within period 1 adds its counters to the
						// existing row instead of creating another.
						dataRow.setTotalPagesPeriod1(dataRow.getTotalPagesPeriod1().longValue() + (Long) rowPeriod1[1]);
						dataRow.setTotalCostPeriod1(dataRow.getTotalCostPeriod1() + (Double) rowPeriod1[3]);
						dataRow.setTotalJobsPeriod1(dataRow.getTotalJobsPeriod1().longValue() + (Long) rowPeriod1[5]);
						dataRow.setTotalSheetsPeriod1(dataRow.getTotalSheetsPeriod1().longValue() + (Long) rowPeriod1[11]);
					}
				}
				
				//printer-data period 1 has been collected. Now for period 2.
				if (params.paramExists("period-2-from-date")) {
					// The same filter object is re-dated; if a period-2 date param is absent, the
					// matching period-1 bound set above stays in force for this query.
					f.setMinDate(params.getParamPeriodTwoFromDate());
				}
				if (params.paramExists("period-2-to-date")) {
					f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodTwoToDate()));
				}
				
				// Apart from the changed dates, this second query uses exactly the same arguments
				// as the first.
				Iterator<Object[]> printerDataPeriod2 = getUsageLogManager().getPrintUsageSummaryByPrinter(f,
						params.getSortCol(), params.getSortDescending(), -1,
						params.getMaxRows()).iterator();
				
				while (printerDataPeriod2.hasNext()) {
					Object[] rowPeriod2 = printerDataPeriod2.next();
					// A printer already present from period 1, matched ignoring case, gets its
					// period-2 counters added to the zeros set earlier; "Lab" with 15 period-1
					// pages and a period-2 row of 8 pages ends with 15 and 8.
					PrinterDataForTwoPeriods dataRow = getExistingPrinterRow(printerData, (String) rowPeriod2[0]);
					if (dataRow == null) {
						//printer did not exist in earlier set so this one does not have the period1 values.
						PrinterDataForTwoPeriods newPrinterDataRow = new PrinterDataForTwoPeriods();
						newPrinterDataRow.setPrinterDisplayName((String) rowPeriod2[0]);
						newPrinterDataRow.setPrinterName((String) rowPeriod2[7]);
						newPrinterDataRow.setPrinterServerName((String) rowPeriod2[6]);
						newPrinterDataRow.setTotalPagesPeriod2((Long) rowPeriod2[1]);
						newPrinterDataRow.setTotalCostPeriod2((Double) rowPeriod2[3]);
						newPrinterDataRow.setTotalJobsPeriod2((Long) rowPeriod2[5]);
						newPrinterDataRow.setTotalSheetsPeriod2((Long) rowPeriod2[11]);
						//period 1 dummy entries are needed if there are no period 1 value.
						newPrinterDataRow.setTotalPagesPeriod1(0l);
						newPrinterDataRow.setTotalCostPeriod1(0d);
						newPrinterDataRow.setTotalJobsPeriod1(0l);
						newPrinterDataRow.setTotalSheetsPeriod1(0l);
						printerData.add(newPrinterDataRow);
					} else {
						// Adds to the 0 placeholders written for a period-1 printer, or to an
						// earlier period-2 row of the same name.
						dataRow.setTotalPagesPeriod2(dataRow.getTotalPagesPeriod2().longValue() + (Long) rowPeriod2[1]);
						dataRow.setTotalCostPeriod2(dataRow.getTotalCostPeriod2() + (Double) rowPeriod2[3]);
						dataRow.setTotalJobsPeriod2(dataRow.getTotalJobsPeriod2().longValue() + (Long) rowPeriod2[5]);
						dataRow.setTotalSheetsPeriod2(dataRow.getTotalSheetsPeriod2().longValue() + (Long) rowPeriod2[11]);
					}
				}
				//Sort by printer name in ascending order.
				Collections.sort(printerData, (PrinterDataForTwoPeriods printer1,
					PrinterDataForTwoPeriods printer2) -> printer1.getPrinterDisplayName()
						.compareToIgnoreCase(printer2.getPrinterDisplayName()));
				return printerData;
			}

			// Returns the first row whose display name equals the given name ignoring case, or
			// null when none does, in which case the caller creates a new row.
			private PrinterDataForTwoPeriods getExistingPrinterRow(List<PrinterDataForTwoPeriods> printerData,
					String printerDisplayName) {
				for (PrinterDataForTwoPeriods printerDataRow : printerData) {
					if (printerDisplayName.equalsIgnoreCase(printerDataRow.getPrinterDisplayName())) {
						return printerDataRow;
					}
				}
				return null;
			}
			


			@Override
            public Object combineData(List<Object> results) {                
				// Each result is cast to the list getData returns, and Guava chains all lists into
				// one lazily evaluated iterable without copying them.
				@SuppressWarnings("unchecked")
				Iterable<PrinterDataForTwoPeriods> resultLists = Iterables.concat(Lists.transform(results, o -> {
                    return (List<PrinterDataForTwoPeriods>) o;
                }));                
                // Groups on the raw _printerDisplayName field, without the case folding that
                // getExistingPrinterRow applies, and merges each pair of rows with the function
                // below.
                return this.<PrinterDataForTwoPeriods, String>groupAndAggregate(printer -> {
                    return printer._printerDisplayName;
                }, (a, b) -> {
                    // The merge builds a new row rather than editing a or b; names come from a and
                    // all eight counters are summed, so period-1 pages of 15 and 4 give 19. Every
                    // counter must be non-null here, which the zero placeholders in getData
                    // provide.
                    PrinterDataForTwoPeriods result  = new PrinterDataForTwoPeriods();                    
                    result.setPrinterDisplayName(a.getPrinterDisplayName());
                    result.setPrinterServerName(a.getPrinterServerName());
                    result.setPrinterName(a.getPrinterName());
                    result.setTotalPagesPeriod1(a.getTotalPagesPeriod1().longValue() + b.getTotalPagesPeriod1().longValue());
                    result.setTotalCostPeriod1(a.getTotalCostPeriod1() + b.getTotalCostPeriod1());
                    result.setTotalJobsPeriod1(a.getTotalJobsPeriod1().longValue() + b.getTotalJobsPeriod1().longValue());
                    result.setTotalSheetsPeriod1(a.getTotalSheetsPeriod1().longValue() + b.getTotalSheetsPeriod1().longValue());
                    
                    result.setTotalPagesPeriod2(a.getTotalPagesPeriod2().longValue() + b.getTotalPagesPeriod2().longValue());
                    result.setTotalCostPeriod2(a.getTotalCostPeriod2() + b.getTotalCostPeriod2());
                    result.setTotalJobsPeriod2(a.getTotalJobsPeriod2().longValue() + b.getTotalJobsPeriod2().longValue());
                    result.setTotalSheetsPeriod2(a.getTotalSheetsPeriod2().longValue() + b.getTotalSheetsPeriod2().longValue());
                    return result;
                }).apply(resultLists);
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
				// Header order follows the write order in convert: server, printer name, then
				// pages, jobs, cost and sheets for period 1 and again for period 2; the display
				// name is not exported.
				return new String[] { "printer-server", "printer-name", "period-1-total-pages", "period-1-total-jobs",
						"period-1-total-cost", "period-1-total-sheets", "period-2-total-pages", "period-2-total-jobs",
						"period-2-total-cost", "period-2-total-sheets" };
			}

			@Override
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
				@SuppressWarnings("unchecked")
				Iterator<PrinterDataForTwoPeriods> rows = ((List<PrinterDataForTwoPeriods>) data).iterator();
				while (rows.hasNext()) {
					PrinterDataForTwoPeriods pData = rows.next();
					w.write(pData.getPrinterServerName());
					w.write(pData.getPrinterName());
					// Counts go through writeInteger and costs through writeCost, so any change
					// must keep each value's writer and position in step with getFieldNames.
					w.writeInteger(pData.getTotalPagesPeriod1());
					w.writeInteger(pData.getTotalJobsPeriod1());
					w.writeCost(pData.getTotalCostPeriod1());
					w.writeInteger(pData.getTotalSheetsPeriod1());

					w.writeInteger(pData.getTotalPagesPeriod2());
					w.writeInteger(pData.getTotalJobsPeriod2());
					w.writeCost(pData.getTotalCostPeriod2());
					w.writeInteger(pData.getTotalSheetsPeriod2());
					w.newRecord();
				}
			}
		};
	}

	/**
	 * One output row holding printer names plus page, cost, job and sheet totals for both periods.
	 * Count fields are Number and start as null, while cost fields are double and start at 0. As a
	 * non-static inner class, each instance is tied to an enclosing report definition.
	 */
	public class PrinterDataForTwoPeriods {
		private String _printerDisplayName;
		private String _printerServerName;

		public String getPrinterDisplayName() {
			return _printerDisplayName;
		}

		public void setPrinterDisplayName(String printerDisplayName) {
			_printerDisplayName = printerDisplayName;
		}

		public String getPrinterServerName() {
			return _printerServerName;
		}

		public void setPrinterServerName(String printerServerName) {
			_printerServerName = printerServerName;
		}

		public String getPrinterName() {
			return _printerName;
		}

		public void setPrinterName(String printerName) {
			_printerName = printerName;
		}

		public double getTotalCostPeriod1() {
			return _totalCostPeriod1;
		}

		public void setTotalCostPeriod1(double totalCostPeriod1) {
			_totalCostPeriod1 = totalCostPeriod1;
		}

		public Number getTotalPagesPeriod1() {
			return _totalPagesPeriod1;
		}

		public void setTotalPagesPeriod1(Number totalPagesPeriod1) {
			_totalPagesPeriod1 = totalPagesPeriod1;
		}

		public Number getTotalJobsPeriod1() {
			return _totalJobsPeriod1;
		}

		public void setTotalJobsPeriod1(Number totalJobsPeriod1) {
			_totalJobsPeriod1 = totalJobsPeriod1;
		}

		public Number getTotalSheetsPeriod1() {
			return _totalSheetsPeriod1;
		}

		public void setTotalSheetsPeriod1(Number totalSheetsPeriod1) {
			_totalSheetsPeriod1 = totalSheetsPeriod1;
		}

		public double getTotalCostPeriod2() {
			return _totalCostPeriod2;
		}

		public void setTotalCostPeriod2(double totalCostPeriod2) {
			_totalCostPeriod2 = totalCostPeriod2;
		}

		public Number getTotalPagesPeriod2() {
			return _totalPagesPeriod2;
		}

		public void setTotalPagesPeriod2(Number totalPagesPeriod2) {
			_totalPagesPeriod2 = totalPagesPeriod2;
		}

		public Number getTotalJobsPeriod2() {
			return _totalJobsPeriod2;
		}

		public void setTotalJobsPeriod2(Number totalJobsPeriod2) {
			_totalJobsPeriod2 = totalJobsPeriod2;
		}

		public Number getTotalSheetsPeriod2() {
			return _totalSheetsPeriod2;
		}

		public void setTotalSheetsPeriod2(Number totalSheetsPeriod2) {
			_totalSheetsPeriod2 = totalSheetsPeriod2;
		}

		private String _printerName;
		private double _totalCostPeriod1;
		private Number _totalPagesPeriod1;
		private Number _totalJobsPeriod1;
		private Number _totalSheetsPeriod1;
		private double _totalCostPeriod2;
		private Number _totalPagesPeriod2;
		private Number _totalJobsPeriod2;
		private Number _totalSheetsPeriod2;

		@Override
		public boolean equals(Object obj) {
			// Equality covers every field, including all totals, so two rows for the same printer
			// with different counts are unequal; Number fields use their own equals, so a Long and
			// an Integer of the same value differ.
			if (obj instanceof PrinterDataForTwoPeriods) {
				PrinterDataForTwoPeriods rhs = (PrinterDataForTwoPeriods) obj;
				return new EqualsBuilder().append(_printerDisplayName, rhs._printerDisplayName)
						.append(_printerServerName, rhs._printerServerName).append(_printerName, rhs._printerName)
						.append(_totalCostPeriod1, rhs._totalCostPeriod1)
						.append(_totalPagesPeriod1, rhs._totalPagesPeriod1)
						.append(_totalJobsPeriod1, rhs._totalJobsPeriod1)
						.append(_totalSheetsPeriod1, rhs._totalSheetsPeriod1)
						.append(_totalCostPeriod2, rhs._totalCostPeriod2)
						.append(_totalPagesPeriod2, rhs._totalPagesPeriod2)
						.append(_totalJobsPeriod2, rhs._totalJobsPeriod2)
						.append(_totalSheetsPeriod2, rhs._totalSheetsPeriod2).isEquals();
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Built from the same eleven fields as equals, which keeps the hash code consistent
			// with it.
			return new HashCodeBuilder().append(_printerDisplayName).append(_printerServerName).append(_printerName)
					.append(_totalCostPeriod1).append(_totalPagesPeriod1).append(_totalJobsPeriod1)
					.append(_totalSheetsPeriod1).append(_totalCostPeriod2).append(_totalPagesPeriod2)
					.append(_totalJobsPeriod2).append(_totalSheetsPeriod2).toHashCode();
		}
	}
}
