/*
 * Builds a report that compares each printer's usage across two date ranges. getData queries the
 * usage summary twice with one shared filter: first it narrows the filter to period one, then to
 * period two. It merges the returned rows into PrinterDataForTwoPeriods objects, matching them by
 * display name with case ignored, and sorts the result by that name. combineData joins such lists
 * from several results and merges rows that share a display name, summing both periods' totals.
 * The CSV converter writes one record per merged row.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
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

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Provides data for printer comparison graph. Comparing two configurable periods.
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
    public ParamDefinition[]  getParamDefinitions() {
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
        // The array is not returned directly; it goes through appendCustomPrinterFieldPrams, and
        // that call's result is what callers receive.
        return appendCustomPrinterFieldPrams(paramDefs);
    }


    /**
    * One row of the report: the totals of a printer, identified by its display name, for period one and
    * for period two.
    */
    public class PrinterDataForTwoPeriods {
        /**
         * The display name is the merge key: getData compares it ignoring case, and combineData
         * groups on it.
         */
        private String _printerDisplayName;
        private String _printerServerName;
        private String _printerName;
        /**
         * Period-one totals stay zero for a printer that appears only in the period-two query.
         */
        private double _totalCostPeriod1;
        private int _totalPagesPeriod1;
        private int _totalJobsPeriod1;
        private int _totalSheetsPeriod1;
        /**
         * Period-two totals stay zero for a printer that appears only in the period-one query.
         */
        private double _totalCostPeriod2;
        private int _totalPagesPeriod2;
        private int _totalJobsPeriod2;
        private int _totalSheetsPeriod2;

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

        public int getTotalPagesPeriod1() {
            return _totalPagesPeriod1;
        }

        public void setTotalPagesPeriod1(int totalPagesPeriod1) {
            _totalPagesPeriod1 = totalPagesPeriod1;
        }

        public int getTotalJobsPeriod1() {
            return _totalJobsPeriod1;
        }

        public void setTotalJobsPeriod1(int totalJobsPeriod1) {
            _totalJobsPeriod1 = totalJobsPeriod1;
        }

        public int getTotalSheetsPeriod1() {
            return _totalSheetsPeriod1;
        }

        public void setTotalSheetsPeriod1(int totalSheetsPeriod1) {
            _totalSheetsPeriod1 = totalSheetsPeriod1;
        }

        public double getTotalCostPeriod2() {
            return _totalCostPeriod2;
        }

        public void setTotalCostPeriod2(double totalCostPeriod2) {
            _totalCostPeriod2 = totalCostPeriod2;
        }

        public int getTotalPagesPeriod2() {
            return _totalPagesPeriod2;
        }

        public void setTotalPagesPeriod2(int totalPagesPeriod2) {
            _totalPagesPeriod2 = totalPagesPeriod2;
        }

        public int getTotalJobsPeriod2() {
            return _totalJobsPeriod2;
        }

        public void setTotalJobsPeriod2(int totalJobsPeriod2) {
            _totalJobsPeriod2 = totalJobsPeriod2;
        }

        public int getTotalSheetsPeriod2() {
            return _totalSheetsPeriod2;
        }

        public void setTotalSheetsPeriod2(int totalSheetsPeriod2) {
            _totalSheetsPeriod2 = totalSheetsPeriod2;
        }

        /**
         * All eleven fields take part, so two rows for the same printer with different totals are
         * unequal; hashCode uses the same fields to stay consistent with this.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PrinterDataForTwoPeriods) {
                PrinterDataForTwoPeriods rhs = (PrinterDataForTwoPeriods) obj;
                return new EqualsBuilder().
                        append(_printerDisplayName, rhs._printerDisplayName).
                        append(_printerServerName, rhs._printerServerName).
                        append(_printerName, rhs._printerName).
                        append(_totalCostPeriod1, rhs._totalCostPeriod1).
                        append(_totalPagesPeriod1, rhs._totalPagesPeriod1).
                        append(_totalJobsPeriod1, rhs._totalJobsPeriod1).
                        append(_totalSheetsPeriod1, rhs._totalSheetsPeriod1).
                        append(_totalCostPeriod2, rhs._totalCostPeriod2).
                        append(_totalPagesPeriod2, rhs._totalPagesPeriod2).
                        append(_totalJobsPeriod2, rhs._totalJobsPeriod2).
                        append(_totalSheetsPeriod2, rhs._totalSheetsPeriod2).
                        isEquals();
            }
            return false;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().
                    append(_printerDisplayName).
                    append(_printerServerName).
                    append(_printerName).
                    append(_totalCostPeriod1).
                    append(_totalPagesPeriod1).
                    append(_totalJobsPeriod1).
                    append(_totalSheetsPeriod1).
                    append(_totalCostPeriod2).
                    append(_totalPagesPeriod2).
                    append(_totalJobsPeriod2).
                    append(_totalSheetsPeriod2).
                    toHashCode();
        }
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // This single filter object is mutated for both queries. If a period-two date
                // parameter is absent, the bound set for period one stays in effect for the second
                // query.
                PrinterUsageLogFilter f = getPrintLogFilter(params);

                if (params.paramExists("period-1-from-date")) {
                    f.setMinDate(params.getParamPeriodOneFromDate());
                }
                if (params.paramExists("period-1-to-date")) {
                    // The to-date goes through DateTimeUtils.getLastSecondOfDay before it becomes
                    // the max date, while the from-date is used unchanged.
                    f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodOneToDate()));
                }

                // Each returned row is read by position: 0 display name, 1 pages, 3 cost, 5 jobs,
                // 6 server, 7 printer name, 11 sheets. The sort column and direction are passed
                // through, but the merged list is sorted again by display name at the end.
                List<Object[]> printerDataPeriod1 = getUsageLogManager().getPrintUsageSummaryByPrinter(
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());

                List<PrinterDataForTwoPeriods> printerData= new ArrayList<PrinterDataForTwoPeriods>();

                // Rows whose display names differ only in case collapse into one entry. For
                // example, "HP1" with 10 pages and then "hp1" with 5 pages give one row named
                // "HP1" with 15 period-one pages, keeping the first row's server and printer name.
                for (Object[] rowPeriod1 : printerDataPeriod1) {
                    // The display name must be non-null here, because getExistingPrinterRow calls
                    // equalsIgnoreCase on it.
                    PrinterDataForTwoPeriods dataRow = getExistingPrinterRow(printerData, (String) rowPeriod1[0]);

                    if (dataRow == null) {
                        PrinterDataForTwoPeriods printerDataRow = new PrinterDataForTwoPeriods();
                        printerDataRow.setPrinterDisplayName((String) rowPeriod1[0]);
                        printerDataRow.setPrinterName((String) rowPeriod1[7]);
                        printerDataRow.setPrinterServerName((String) rowPeriod1[6]);
                        printerDataRow.setTotalPagesPeriod1((Integer) rowPeriod1[1]);
                        printerDataRow.setTotalCostPeriod1((Double) rowPeriod1[3]);
                        printerDataRow.setTotalJobsPeriod1((Integer) rowPeriod1[5]);
                        printerDataRow.setTotalSheetsPeriod1((Integer) rowPeriod1[11]);
                        printerDataRow.setTotalPagesPeriod2(0);
                        printerDataRow.setTotalCostPeriod2(0.0);
                        printerDataRow.setTotalJobsPeriod2(0);
                        printerDataRow.setTotalSheetsPeriod2(0);

                        printerData.add(printerDataRow);
                    } else {
                        dataRow.setTotalPagesPeriod1(dataRow.getTotalPagesPeriod1() + (Integer)rowPeriod1[1]);
                        dataRow.setTotalCostPeriod1(dataRow.getTotalCostPeriod1() + (Double) rowPeriod1[3]);
                        dataRow.setTotalJobsPeriod1(dataRow.getTotalJobsPeriod1() + (Integer) rowPeriod1[5]);
                        dataRow.setTotalSheetsPeriod1(dataRow.getTotalSheetsPeriod1() + (Integer) rowPeriod1[11]);
                    }
                }

                // Period two reuses the same filter, so only the date bounds change between the
                // two queries; every other criterion is identical.
                if (params.paramExists("period-2-from-date")) {
                    f.setMinDate(params.getParamPeriodTwoFromDate());
                }
                if (params.paramExists("period-2-to-date")) {
                    f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodTwoToDate()));
                }

                // The columns are read by the same positions as in the period-one query.
                Iterator<Object[]> printerDataPeriod2 = getUsageLogManager().getPrintUsageSummaryByPrinter(
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows()).iterator();

                while(printerDataPeriod2.hasNext()) {
                    Object[] rowPeriod2 = printerDataPeriod2.next();
                    PrinterDataForTwoPeriods dataRow = getExistingPrinterRow(printerData, (String) rowPeriod2[0]);

                    // A printer first seen in period two gets zero period-one totals. For example,
                    // printer "B" with 3 jobs only in period two ends up with 0 and 3 jobs.
                    if (dataRow == null) {
                        PrinterDataForTwoPeriods newPrinterDataRow = new PrinterDataForTwoPeriods();
                        newPrinterDataRow.setPrinterDisplayName((String) rowPeriod2[0]);
                        newPrinterDataRow.setPrinterName((String) rowPeriod2[7]);
                        newPrinterDataRow.setPrinterServerName((String) rowPeriod2[6]);
                        newPrinterDataRow.setTotalPagesPeriod2((Integer) rowPeriod2[1]);
                        newPrinterDataRow.setTotalCostPeriod2((Double) rowPeriod2[3]);
                        newPrinterDataRow.setTotalJobsPeriod2((Integer) rowPeriod2[5]);
                        newPrinterDataRow.setTotalSheetsPeriod2((Integer) rowPeriod2[11]);
                        newPrinterDataRow.setTotalPagesPeriod1(0);
                        newPrinterDataRow.setTotalCostPeriod1(0.0);
                        newPrinterDataRow.setTotalJobsPeriod1(0);
                        newPrinterDataRow.setTotalSheetsPeriod1(0);

                        printerData.add(newPrinterDataRow);
                    }
                    else {
                        dataRow.setTotalPagesPeriod2(dataRow.getTotalPagesPeriod2() + (Integer) rowPeriod2[1]);
                        dataRow.setTotalCostPeriod2(dataRow.getTotalCostPeriod2() + (Double) rowPeriod2[3]);
                        dataRow.setTotalJobsPeriod2(dataRow.getTotalJobsPeriod2() + (Integer) rowPeriod2[5]);
                        dataRow.setTotalSheetsPeriod2(dataRow.getTotalSheetsPeriod2() + (Integer) rowPeriod2[11]);
                    }
                }

                // The final order is alphabetical by display name, ignoring case, whatever sort
                // was requested from the queries.
                Collections.sort(printerData, new Comparator<PrinterDataForTwoPeriods>() {
                    public int compare(PrinterDataForTwoPeriods printer1, PrinterDataForTwoPeriods printer2) {
                        return printer1.getPrinterDisplayName().compareToIgnoreCase(printer2.getPrinterDisplayName());
                    }
                });

                return printerData;
            }

            /*
                Returns the row with the given display name (ignoring case), or null if there is none yet.
             */
            private PrinterDataForTwoPeriods getExistingPrinterRow(List<PrinterDataForTwoPeriods> printerData, String printerDisplayName) {
                // This is a linear scan over the rows built so far, so merging costs grows with
                // the square of the number of printers.
                for (PrinterDataForTwoPeriods printerDataRow : printerData) {
                    if (printerDisplayName.equalsIgnoreCase(printerDataRow.getPrinterDisplayName())) {
                        return printerDataRow;
                    }
                }
                return null;
            }

            @Override
            public Object combineData(List<Object> results) {
                // join all the results together
                Iterable<PrinterDataForTwoPeriods> resultLists = Iterables.concat(Lists.transform(results, new Function<Object, List<PrinterDataForTwoPeriods>>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public List<PrinterDataForTwoPeriods> apply(Object o) {
                        // Each element of results must be a List<PrinterDataForTwoPeriods>, as
                        // getData returns. Lists.transform applies this unchecked cast lazily, so
                        // a wrong type only fails once the elements are read.
                        return (List<PrinterDataForTwoPeriods>) o;
                    }
                }));

                // group by printer display name, aggregate data
                return groupAndAggregate(new Function<PrinterDataForTwoPeriods, String>() {
                            // The grouping key is the display name exactly as stored, without the
                            // case folding that getExistingPrinterRow applies.
                            @Override
                            public String apply(PrinterDataForTwoPeriods input) {
                                return input._printerDisplayName;
                            }
                         }, new Function2<PrinterDataForTwoPeriods, PrinterDataForTwoPeriods, PrinterDataForTwoPeriods>() {
                            // The merge builds a new row and leaves both inputs untouched. It
                            // keeps a's names and adds the eight totals; for example, period-one
                            // pages 10 and 4 with costs 1.5 and 0.5 give 14 pages and 2.0.
                            @Override
                            public PrinterDataForTwoPeriods apply(PrinterDataForTwoPeriods a, PrinterDataForTwoPeriods b) {
                               PrinterDataForTwoPeriods result = new PrinterDataForTwoPeriods();
                               result.setPrinterDisplayName(a.getPrinterDisplayName());
                               result.setPrinterServerName(a.getPrinterServerName());
                               result.setPrinterName(a.getPrinterName());
                               result.setTotalPagesPeriod1(a.getTotalPagesPeriod1() + b.getTotalPagesPeriod1());
                               result.setTotalCostPeriod1(a.getTotalCostPeriod1() + b.getTotalCostPeriod1());
                               result.setTotalJobsPeriod1(a.getTotalJobsPeriod1() + b.getTotalJobsPeriod1());
                               result.setTotalSheetsPeriod1(a.getTotalSheetsPeriod1() + b.getTotalSheetsPeriod1());

                               result.setTotalPagesPeriod2(a.getTotalPagesPeriod2() + b.getTotalPagesPeriod2());
                               result.setTotalCostPeriod2(a.getTotalCostPeriod2() + b.getTotalCostPeriod2());
                               result.setTotalJobsPeriod2(a.getTotalJobsPeriod2() + b.getTotalJobsPeriod2());
                               result.setTotalSheetsPeriod2(a.getTotalSheetsPeriod2() + b.getTotalSheetsPeriod2());

                               return result;
                            }
                }).apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
             @Override
             public String[] getFieldNames() {
                 return new String[]{
                     "printer-server",
                     "printer-name",
                     "period-1-total-pages",
                     "period-1-total-jobs",
                     "period-1-total-cost",
                     "period-1-total-sheets",
                     "period-2-total-pages",
                     "period-2-total-jobs",
                     "period-2-total-cost",
                     "period-2-total-sheets" 
                 };
             }

             @Override
             public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                 // data must be the List<PrinterDataForTwoPeriods> produced by getData or
                 // combineData. The writes follow getFieldNames in order: server, name, then
                 // pages, jobs, cost and sheets for period one and then for period two. The
                 // display name itself is not written.
                 for(Iterator<PrinterDataForTwoPeriods> rows = ((List<PrinterDataForTwoPeriods>)data).iterator(); rows.hasNext();) {
                     PrinterDataForTwoPeriods pData = rows.next();

                     w.write(pData.getPrinterServerName());      // printer server
                     w.write(pData.getPrinterName());            // printer name
                     w.writeInteger(pData.getTotalPagesPeriod1());
                     w.writeInteger(pData.getTotalJobsPeriod1());
                     w.writeCost(pData.getTotalCostPeriod1());
                     w.writeInteger(pData.getTotalSheetsPeriod1());
                     w.writeInteger(pData.getTotalPagesPeriod2());
                     w.writeInteger(pData.getTotalJobsPeriod2());
                     w.writeCost(pData.getTotalCostPeriod2());
                     w.writeInteger(pData.getTotalSheetsPeriod2());
                     // Ends the CSV record, so the next printer starts on a new line.
                     w.newRecord();
                 }
             }
        };
    }

    public boolean isCentralReportsCapable() {
        return true;
    }
}
