/*
 * Stateless static helpers used while running reports. They look up parameter definitions by name
 * and split comma-separated parameter strings. They also compile JRXML designs or load precompiled
 * templates, then fill a template and export it with settings suited to the exporter type. Other
 * helpers copy the configured row limit and the table's sort state into DataParams and resolve a
 * report title. A template from compileReportFrom* or loadCompiledReportFrom* is what the second
 * render overload expects. The only shared state is the class logger.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.ITableSortingState;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Report utility methods.
 */

public final class ReportUtils {

    private static final Log logger = LogFactory.getLog(ReportUtils.class);

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private ReportUtils() { }

    /**
     * Check if the report contains the specified parameter.
     * @param params Array of supported report parameters.
     * @param paramName The parameter to check against.
     * @return True if the parameter is supported by the report, otherwise false.
     */
    public static boolean hasParam(ParamDefinition[] params, String paramName) {
        // The scan compares names with case-sensitive equals. An empty array gives false.
        for (ParamDefinition param : params) {
            if (param.getName().equals(paramName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a List of String objects which have been passed in one String args params value.
     *
     * @param params - parameter string to split up
     * @return a list of string translated from a comma seperated String
     */
    public static List<String> createListFromReportParam(String params) {
        // Fields from every CSV record are flattened into one list. With Excel-style quoting, the
        // input a,"b,c" gives the two fields a and b,c.
        List<String> fieldList = new ArrayList<String>();
        @SuppressWarnings("resource")
        ICsvListReader reader = null;
        try {
            reader = new CsvListReader(new StringReader(params), CsvPreference.EXCEL_PREFERENCE);
            List<String> fields;
            while ((fields = reader.read()) != null) {
                for (String field : fields) {
                    fieldList.add(field);
                }
            }
        } catch (Exception e) {
            // On any parse failure, the fields already read are thrown away and the input is split
            // on bare commas instead. Quote characters then stay in the values, trailing empty
            // fields are dropped (so "a,b," gives [a, b]), and the list from Arrays.asList is
            // fixed-size.
            logger.error("Filter value: '" + params + "' might have a double quote missing. Data might not be accurate.");
            String[] fieldArray = params.split(",");
            fieldList = Arrays.asList(fieldArray);
        }
        return fieldList;
    }

    /**
     * Return a list of user entered report parameters.
     *
     * @param params - report parameter array to search
     * @return only paramters to the report that a user can enter eg. not a filter object
     */
    public static List<ParamDefinition> getUserEnteredParams(ParamDefinition[] params) {
        // Keeps the order of the input array. The capacity is the worst case, where every
        // definition is user-entered.
        List<ParamDefinition> l = new ArrayList<ParamDefinition>(params.length);
        for (ParamDefinition def : params) {
            if (def.isUserEntered()) {
                l.add(def);
            }
        }
        return l;
    }

    public static ParamDefinition getParam(ParamDefinition[] params, String name) {
        // Returns the first definition whose name matches exactly, or null when none does.
        for (ParamDefinition param : params) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }

    public static void render(JRExporter exporter, JasperPrint print, OutputStream outputStream) throws JRException {
        // Both the print and the stream must be set before exportReport runs. The stream is not
        // closed here, so the caller keeps ownership of it.
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
        exporter.exportReport();
    }

    public static void render(JasperReport report, ReportExportType exportType, JRDataSource dataSource,
                              Map<String, Object> params, OutputStream outputStream, Charset csvCharset) throws JRException {
        // Fills the compiled template with the parameter map and data source, then picks the
        // exporter that exportType supplies.
        JasperPrint print = JasperFillManager.fillReport(report, params, dataSource);
        JRExporter exporter = exportType.createExporter();
        //format output based on exporter type
        if (exporter instanceof JRCsvExporter) {
            Charset cs;
            // A null csvCharset falls back to the JVM default charset. The exporter is given the
            // charset name, not the Charset object.
            if (null == csvCharset) {
                cs = Charset.defaultCharset();
            } else {
                cs = csvCharset;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Using charset: " + cs.name() + " for CSV report.");
            }
            exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, cs.name());
        } else if (exporter instanceof JRHtmlExporter) {
            // Maps the Java logical font names to CSS font-family lists, so HTML output names
            // fonts a browser can resolve. Exporters that are neither CSV nor HTML get no extra
            // settings.
            Map<String, String> fontMap = new HashMap<String, String>();
            fontMap.put("SansSerif", "Arial, Verdana, Tahoma, sans-serif");
            fontMap.put("Serif", "Times New Roman, serif");
            fontMap.put("Monospaced", "Courier New, monospace");
            exporter.setParameter(JRExporterParameter.FONT_MAP, fontMap);
        }
        render(exporter, print, outputStream);
    }

    public static JasperReport compileReportFromStream(InputStream designXMLStream) throws JRException {
        // Parses the JRXML design from the stream, then compiles it into a runnable template.
        JasperDesign design = JRXmlLoader.load(designXMLStream);
        return JasperCompileManager.compileReport(design);
    }

    public static JasperReport compileReportFromFile(String file) throws JRException, FileNotFoundException {
        // If the file is missing, FileNotFoundException is thrown before the try, so there is
        // nothing to close. Once the stream is open, the finally block closes it even when
        // compilation throws.
        FileInputStream fin = new FileInputStream(file);
        try {
            return compileReportFromStream(fin);
        } finally {
            IOUtils.closeQuietly(fin);
        }
    }

    public static JasperReport loadCompiledReportFromStream(InputStream compiledReportStream) throws JRException {
        // Reads a serialized, precompiled template. An object of any other type fails the cast
        // with ClassCastException.
        return (JasperReport) JRLoader.loadObject(compiledReportStream);
    }

    public static JasperReport loadCompiledReportFromFile(String file) throws JRException, FileNotFoundException {
        FileInputStream fin = new FileInputStream(file);
        try {
            return loadCompiledReportFromStream(fin);
        } finally {
            IOUtils.closeQuietly(fin);
        }
    }

    /**
     * Retrieves configuration params and populates the params object.
     */
    public static void retrieveConfigParams(final DataParams params, ConfigManager cm) {
        // Only the row limit is copied from configuration into params.
        int maxRows = getMaxRows(cm);
        params.setMaxRows(maxRows);
    }

    public static int getMaxRows(ConfigManager cm) {
        // Reads the reports.max-rows setting. The report definitions pass this value to their
        // queries as the row cap.
        return cm.getInteger("reports.max-rows");
    }

    /**
     * Retrieves sort params from the table.
     */
    public static void retrieveSortParams(final DataParams params, final Table table) {
        params.setSortCol(getSortCol(table));
        params.setSortDescending(getSortDescending(table));
    }

    public static String getSortCol(final Table table) {
        // The sort column comes from the Tapestry table model. The result is null when the table
        // has no sorting state.
        final ITableSortingState sortState = table.getTableModel().getSortingState();
        if (null != sortState) {
            return sortState.getSortColumn();
        }
        return null;
    }

    public static boolean getSortDescending(final Table table) {
        // The table's sort order flag is used directly as "descending". With no sorting state the
        // result is false, meaning ascending.
        final ITableSortingState sortState = table.getTableModel().getSortingState();
        if (null != sortState) {
            return sortState.getSortOrder();
        }
        return false;
    }

    /**
     * Gets the report title from the supplied report and report params. If blank, the default title is returned.
     */
    public static String getReportTitle(final ReportID reportId, final ReportParams reportParams,
                                        final Locale locale) {
        String reportTitle = reportParams.getReportTitle();
        // isBlank treats null, empty and whitespace-only titles alike. A title of "  " therefore
        // falls back to the default.
        if (StringUtils.isBlank(reportTitle)) {
            reportTitle = getDefaultReportTitle(reportId, locale);
        }
        return reportTitle;
    }

    /**
     * Gets the default title for the supplied report.
     */
    public static String getDefaultReportTitle(final ReportID reportId, final Locale locale) {
        // The message key is built from the report's name, so a report named X looks up
        // "Report.X". An empty argument array is passed for message formatting.
        return Messages.getString(ReportUtils.class, locale, "Report." + reportId.getName(), new String[0]);
    }

}
