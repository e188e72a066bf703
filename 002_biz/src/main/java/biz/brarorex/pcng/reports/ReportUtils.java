/*
 * Provides static helpers for reporting: looking up parameter definitions, splitting CSV-style
 * filter values, compiling or loading JasperReports templates, filling and exporting reports, and
 * copying row limits and table sort state into data parameters. The main render path fills a
 * compiled report with parameters and a data source, asks the export type for an exporter, sets a
 * character encoding only when that exporter writes CSV, and then streams the output. Report
 * titles fall back to a localized message keyed by the report ID when the user gave none.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.io.IOUtils;

import com.lowagie.text.ExceptionConverter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.ITableSortingState;
import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

public final class ReportUtils {

  private static final Logger logger = LoggerFactory.getLogger(ReportUtils.class);

  /**
   * Excel-style parsing with surroundingSpacesNeedQuotes set, so unquoted spaces around a cell are
   * dropped when reading: the input a, b yields a and b.
   */
  private static final CsvPreference DEFAULT_CSV_PREFERENCE =
      new CsvPreference.Builder(CsvPreference.EXCEL_PREFERENCE)
          .surroundingSpacesNeedQuotes(true)
          .build();

  private ReportUtils() {}

  /**
   * Names must match exactly and case-sensitively; an empty array gives false.
   */
  public static boolean hasParam(ParamDefinition[] params, String paramName) {
    for (ParamDefinition param : params) {
      if (param.getName().equals(paramName)) {
        return true;
      }
    }

    return false;
  }

  public static List<String> createListFromReportParam(String params) {
    List<String> fieldList = new ArrayList<String>();
    try {
      // Every record in the input is flattened into one list, so a value spanning several lines
      // contributes all of its cells. For example, "a,b",c gives the two fields a,b and c.
      try (ICsvListReader reader = new CsvListReader(new StringReader(params), DEFAULT_CSV_PREFERENCE)) {
    	List<String> fields;
    	while ((fields = reader.read()) != null) {
	  	  for (String field : fields) {
	    	fieldList.add(field);
	      }
    	}
      }
    } catch (Exception e) {
      logger.error(
          "Filter value: '{}' might have a double quote missing. Data might not be accurate.",
          params);
      // In this fallback, used when parsing fails, for example on an unbalanced quote, the raw
      // string is split on every comma. Quotes and spaces are kept, and the list from
      // Arrays.asList has a fixed size.
      String[] fieldArray = params.split(",");
      fieldList = Arrays.asList(fieldArray);
    }
    return fieldList;
  }

  /**
   * The input order is kept; the list is sized for every parameter, though only user-entered ones
   * are added.
   */
  public static List<ParamDefinition> getUserEnteredParams(ParamDefinition[] params) {
    List<ParamDefinition> l = new ArrayList<ParamDefinition>(params.length);
    for (ParamDefinition def : params) {
      if (def.isUserEntered()) {
        l.add(def);
      }
    }
    return l;
  }

  /**
   * Returns the first definition whose name matches exactly, or null when none does.
   */
  public static ParamDefinition getParam(ParamDefinition[] params, String name) {
    for (ParamDefinition param : params) {
      if (param.getName().equals(name)) {
        return param;
      }
    }
    return null;
  }

  /** Render a filled out report using the supplied report exporter. */
  public static void render(JRExporter exporter, JasperPrint print, OutputStream outputStream)
      throws JRException {

    // Both parameters must be set before exportReport, which reads them to know what to write and
    // where to write it.
    exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
    try {
      exporter.exportReport();
    } catch (ExceptionConverter e) {
      // Only a PDF export wrapping a Jetty EofException, which is itself caused by a
      // SocketException, is swallowed; every other failure is rethrown unchanged.
      if (!(exporter instanceof JRPdfExporter)
          || !(e.getException() instanceof EofException)
          || !(e.getException().getCause() instanceof SocketException)) {
        throw e;
      }

      // The client may have gone away while the PDF was being written,
      // so we just log-and-continue
      logger.debug("Unexpected EOF when rendering PDF report.", e);
    }
  }

  public static void render(
      JasperReport report,
      ReportExportType exportType,
      JRDataSource dataSource,
      Map<String, Object> params,
      OutputStream outputStream,
      @Nullable Charset csvCharset)
      throws JRException {

    // Filling happens before the exporter is chosen, so fill errors surface as JRException for
    // every export type.
    JasperPrint print = JasperFillManager.fillReport(report, params, dataSource);

    JRExporter exporter = exportType.createExporter();
    // Only CSV exporters receive an encoding; a null csvCharset falls back to the JVM default
    // charset.
    if (exporter instanceof JRCsvExporter) {
      final Charset cs;
      if (csvCharset == null) {
        cs = Charset.defaultCharset();
      } else {
        cs = csvCharset;
      }
      logger.debug("Using charset: {} for CSV report.", cs.name());
      exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, cs.name());
    }
    ReportUtils.render(exporter, print, outputStream);
  }

  public static JasperReport compileReportFromStream(InputStream designXMLStream)
      throws JRException {

    JasperDesign design = JRXmlLoader.load(designXMLStream);
    return JasperCompileManager.compileReport(design);
  }

  public static JasperReport compileReportFromFile(String file)
      throws JRException, FileNotFoundException {

    // If the file is missing, FileNotFoundException is thrown before the try block, so there is
    // nothing to close. Otherwise the finally block closes the stream quietly, so a close error
    // never hides the compile result or its JRException.
    FileInputStream fin = new FileInputStream(file);
    try {
      return ReportUtils.compileReportFromStream(fin);
    } finally {
      IOUtils.closeQuietly(fin);
    }
  }

  public static JasperReport loadCompiledReportFromStream(InputStream compiledReportStream)
      throws JRException {

    // The cast requires the serialized object to be a JasperReport; any other type throws
    // ClassCastException.
    return (JasperReport) JRLoader.loadObject(compiledReportStream);
  }

  public static JasperReport loadCompiledReportFromFile(String file)
      throws JRException, FileNotFoundException {

    FileInputStream fin = new FileInputStream(file);
    try {
      return ReportUtils.loadCompiledReportFromStream(fin);
    } finally {
      IOUtils.closeQuietly(fin);
    }
  }

  public static void retrieveConfigParams(DataParams params, ConfigManager cm) {
    int maxRows = ReportUtils.getMaxRows(cm);
    params.setMaxRows(maxRows);
  }

  public static int getMaxRows(ConfigManager cm) {
    // The row cap comes from the reports.max-rows configuration entry.
    return cm.getInteger("reports.max-rows");
  }

  public static void retrieveSortParams(DataParams params, Table table) {
    params.setSortCol(ReportUtils.getSortCol(table));
    params.setSortDescending(ReportUtils.getSortDescending(table));
  }

  @Nullable
  public static String getSortCol(Table table) {
    // A table model with no sorting state yields a null column, and getSortDescending then returns
    // false.
    ITableSortingState sortState = table.getTableModel().getSortingState();
    if (sortState != null) {
      return sortState.getSortColumn();
    }
    return null;
  }

  public static boolean getSortDescending(Table table) {
    ITableSortingState sortState = table.getTableModel().getSortingState();
    // Here a true sort order is treated as descending; a missing sorting state counts as
    // ascending.
    return sortState != null && sortState.getSortOrder();
  }

  public static String getReportTitle(ReportID reportId, ReportParams reportParams, Locale locale) {
    String reportTitle = reportParams.getReportTitle();
    // StringUtils.isBlank treats null, empty and whitespace-only titles alike, so all three use
    // the default title.
    if (StringUtils.isBlank(reportTitle)) {
      reportTitle = getDefaultReportTitle(reportId, locale);
    }
    return reportTitle;
  }

  public static String getDefaultReportTitle(ReportID reportId, Locale locale) {
    // The message key is "Report." followed by the report ID's name, looked up in the given locale
    // with no format arguments.
    return Messages.getString(ReportUtils.class, locale, "Report." + reportId.getName(), new String[0]);
  }
}
