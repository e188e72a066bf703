/*
 * Produces a print usage summary per office, split by paper size and by duplex. getData makes one
 * query. combineData nests groupings, office, then paper size, then duplex, and sums the total
 * columns within each. The CSV converter writes one record per combination and derives grayscale
 * pages from the color and total counts.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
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

public class PrintSummaryByOfficeByJobType extends BaseReportDefinition
{
	@Override
	public CSVDataConverter getCsvDataConverter()
	{
		return new BaseCSVDataConvertor() {

			@Override
			public String[] getFieldNames()
			{
				return new String[] { "office", "paper-size", "duplex", "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost" };
			}

			@Override
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException
			{
				for (Iterator<Object[]> rows = ((List<Object[]>) data).iterator(); rows.hasNext();)
				{
					Object[] row = rows.next();

					if (StringUtils.isNotBlank((String) row[0]))
					{
						w.write((String) row[0]);
					}
					else
					{
						// Offices with a null or blank name fall back to the localized "no-office"
						// label.
						w.write(Messages.getString(ReportHelper.class, "no-office", new String[0]));
					}

					// Column 1 must hold a PaperSizeEnum; its name is written, not the constant
					// itself.
					w.write(((PaperSizeEnum) row[1]).getName());

					w.write((Boolean) row[2]);
					// Indexes follow the Column enum order: color pages at 6, total pages at 3,
					// jobs at 5 and cost at 4.
					w.writeInteger((Integer) row[6]);

					// Grayscale pages are computed from color pages and total pages, since the row
					// has no grayscale column.
					w.writeInteger(getGrayScalePagesForCSV((Integer) row[6], (Integer) row[3]));
					w.writeInteger((Integer) row[3]);
					w.writeInteger((Integer) row[5]);

					w.writeCost((Number) row[4]);

					w.newRecord();
				}
			}
		};
	}

	/**
	 * The constant order mirrors the row layout read by the converter. For example,
	 * sumOfTotalColorPages sits sixth from zero, and the converter reads color pages from row[6].
	 */
	enum Column {
		fieldValue, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages
	};

	@SuppressWarnings({ "unchecked" })
	@Override
	public DataProvider getDataProvider()
	{
		return new DataProvider() {

			@Override
			public Object getData(DataParams params)
			{
				PrinterUsageLogFilter f = getPrintLogFilter(params);
				return getUsageLogManager().getPrintUsageSummaryByOfficeByJobType(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
			}

			@Override
			public Object combineData(List<Object> results)
			{
				Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

				// Three levels of grouping: office string, then paper size, then duplex flag. Rows
				// from different sources that share all three keys are summed into one, while an
				// office with both duplex and simplex jobs keeps two rows.
				return groupAndTransform(
						stringColumn(Column.fieldValue), 
						groupAndTransform(
								columnKey(Column.paperSize),
								groupAndAggregate(columnKey(Column.duplex), arraySums(new Column[] { Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages }))
								)
						).apply(resultLists);
			}
		};
	}

	@Override
	public String getJasperTemplateName()
	{
		return "print_office_summary_by_job_type";
	}

	@Override
	public ParamDefinition[] getParamDefinitions()
	{
		// Unlike the plain office summary, this report also accepts a user-name parameter.
		return new ParamDefinition[] { 
				new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
				ParamDefinition.newFromDate(),
				ParamDefinition.newToDate(),
				new ParamDefinition("office-list", String.class, true),
				new ParamDefinition("user-name", String.class, true), 
				new ParamDefinition("group-name", String.class, true),
				new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
				new ParamDefinition("job-type", PrintJobType.class, true),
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
		return ReportID.PRINT_SUMMARY_BY_OFFICE_BY_JOB_TYPE;
	}

	public boolean isCentralReportsCapable()
	{
		return true;
	}

}
