/*
 * Type-safe enumeration of three output formats, PDF, HTML and CSV. Each ties a name to a
 * JasperReports exporter class, MIME type, file extension and disposition type. Callers resolve a
 * constant by code with getEnum, call createExporter for an exporter, and use the other getters to
 * label the output. Lookup and listing go through LocalizedEnum with this class.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

/**
 *
 * ReportExportType.java<br>
 * <br>
 * This is the classic Joshua Bloch safe-typed enum pattern.<br>
 *
 */
public class ReportExportType extends LocalizedEnum
{
    private Class<? extends JRExporter> _exporterClass;
    private String                      _mimeType;
    private String                      _fileExtension;
    /**
     * Set to inline for PDF and HTML and to attachment for CSV; unlike the other fields, it can be
     * changed after construction.
     */
    private String                      _dispositionType;

    /**
     * PDF Exporter
     */
    public static final ReportExportType PDF  = new ReportExportType("PDF", JRPdfExporter.class, "application/pdf", ".pdf", "inline");

    /**
     * HTML Exporter
     */
    public static final ReportExportType HTML = new ReportExportType("HTML", JRHtmlExporter.class, "text/html", ".html", "inline");

    /**
     * CSV Exporter
     */
    public static final ReportExportType CSV  = new ReportExportType("CSV", JRCsvExporter.class, "application/csv", ".csv", "attachment");

    protected ReportExportType(final String name, final Class<? extends JRExporter> exporterClass, final String mimeType, final String extension, final String dispositionType)
    {
        super(name);

        _exporterClass = exporterClass;
        _mimeType = mimeType;
        _fileExtension = extension;
        _dispositionType = dispositionType;
    }

    /**
     * Builds a new exporter by reflection on each call, so callers never share one; any
     * instantiation failure becomes a RuntimeException naming this type.
     */
    public JRExporter createExporter()
    {
        JRExporter exporter;
        try
        {
            exporter = _exporterClass.newInstance();
        }
        catch (final Exception e)
        {
            throw new RuntimeException("Unable to create exporter class for: " + getName() + ".", e);
        }

        //
        // Fix html image alignment option.
        //
        if (exporter instanceof JRHtmlExporter)
        {
            // Turns off image-based alignment in HTML output; the other exporters are returned as
            // created.
            exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
        }

        return exporter;
    }

    public String getFileExtension()
    {
        return _fileExtension;
    }

    public String getMimeType()
    {
        return _mimeType;
    }

    public static ReportExportType getEnum(final String exportCode)
    {
        return (ReportExportType) LocalizedEnum.getEnum(ReportExportType.class, exportCode);
    }

    @SuppressWarnings("unchecked")
    public static List<ReportExportType> getEnumList()
    {
        return LocalizedEnum.getEnumList(ReportExportType.class);
    }

    public String getDispositionType()
    {
        return _dispositionType;
    }

    /**
     * Constants are shared singletons, so this changes the disposition for every user of that
     * constant, e.g. setting CSV to inline affects all CSV exports.
     */
    public void setDispositionType(final String dispositionType)
    {
        _dispositionType = dispositionType;
    }
}
