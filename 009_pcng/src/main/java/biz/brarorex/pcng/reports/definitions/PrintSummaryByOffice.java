/*
 * Produces a print usage summary with one row per office. getData makes a single office summary
 * query. combineData joins results from several sources, groups them by office, sums the total
 * columns and then rederives the averages. The CSV converter writes each office's color, grayscale
 * and total pages, its jobs and its costs, with per-job averages.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PrintSummaryByOffice extends BaseReportDefinition
{

	@Override
	public CSVDataConverter getCsvDataConverter()
	{
		return new BaseCSVDataConvertor() {

			@Override
			public String[] getFieldNames()
			{
				return new String[] { "office", "color-pages", "grayscale-pages", "total-pages", "total-jobs", "avg-pages", "total-cost", "avg-cost" };
			}

			@Override
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException
			{
				for (Iterator<Object[]> rows = ((List<Object[]>) data).iterator(); rows.hasNext();)
				{
					Object[] row = rows.next();

					// A null or blank office is written as the localized "no-office" text, so such
					// rows still get a readable label.
					if (StringUtils.isNotBlank((String) row[0]))
					{
						w.write((String) row[0]);
					}
					else
					{
						w.write(Messages.getString(ReportHelper.class, "no-office", new String[0]));
					}
					// Row indexes follow the Column enum order: color pages at 7, total pages at
					// 1, jobs at 5, total cost at 3 and average cost at 4.
					w.write(((Integer) row[7]).intValue());
					// Grayscale pages are not a column of their own; they are derived from the
					// color and total page counts.
					w.writeInteger(getGrayScalePagesForCSV((Integer) row[7], (Integer) row[1]));
					w.writeInteger((Integer) row[1]);
					w.writeInteger((Integer) row[5]);
					// Average pages are worked out again here from total pages and job count
					// rather than read from the row. For example, 30 pages over 4 jobs gives 7.5.
					// A zero job count makes this double division yield NaN or Infinity.
					Double avgPages = ((Number) row[1]).doubleValue() / ((Number) row[5]).doubleValue();
					// The average is rounded to one decimal place for output.
					w.write(helper.formatDouble(avgPages, 1));
					w.writeCost((Number) row[3]);
					w.writeCost((Number) row[4]);

					w.newRecord();
				}
			}
		};
	}

	/**
	 * The declaration order of these constants is the row layout that the converter indexes by
	 * number, so reordering them changes which value each CSV column reads.
	 */
	enum Column {
		fieldValue, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, sumOfTotalSheets, sumOfTotalColorPages
	};

	@SuppressWarnings("unchecked")
	@Override
	public DataProvider getDataProvider()
	{
		return new DataProvider() {

			@Override
			public Object getData(DataParams params)
			{
				PrinterUsageLogFilter f = getPrintLogFilter(params);
				return getUsageLogManager().getPrintUsageSummaryByOffice(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
			}

			@Override
			public Object combineData(List<Object> results)
			{
				Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

				// Office rows from all sources are grouped by office name, and the five total
				// columns are summed. Averages cannot be added across sources, so a second step
				// handles each average column together with the total and count columns listed
				// after it.
				return applyAndTransform(groupAndAggregate(stringColumn(Column.fieldValue), arraySums(new Column[] { Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalSheets, Column.sumOfTotalColorPages })),
						arrayAvgs(new Column[][] { { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog }, { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog } })
						).apply(resultLists);
			}
		};
	}

	@Override
	public String getJasperTemplateName()
	{
		return "print_office_summary";
	}

	@Override
	public ParamDefinition[] getParamDefinitions()
	{
		return new ParamDefinition[] { 
				ParamDefinition.newFromDate(),
				ParamDefinition.newToDate(),
				new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
				new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
				new ParamDefinition("job-type", PrintJobType.class, true),
				new ParamDefinition("office-list", String.class, true),
				new ParamDefinition("group-name", String.class, true),
				new ParamDefinition("server-name", String.class, true),
				new ParamDefinition("printer-name", String.class, true),
				new ParamDefinition("printer-list", ArrayList.class, true),
				new ParamDefinition("printer-group", String.class, true),
				new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true) 
		};
	}

	@Override
	public ReportID getReportID()
	{
		return ReportID.PRINT_SUMMARY_BY_OFFICE;
	}

	public boolean isCentralReportsCapable()
	{
		return true;
	}

}
