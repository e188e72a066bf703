/*
 * Defines three fixed export formats as shared constants of a LocalizedEnum subclass. Each
 * constant pairs a JasperReports exporter class with a MIME type, a file extension and a
 * disposition value. createExporter builds a new exporter on each call through reflection and adds
 * a footer only for HTML. getEnum and getEnumList look the constants up through LocalizedEnum.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

@SuppressWarnings("unchecked")
public class ReportExportType extends LocalizedEnum {
    private final Class<? extends JRExporter> _exporterClass;
    private final String _mimeType;
    private final String _fileExtension;
    /**
     * Left non-final so setDispositionType can change it. Because the constants are static, a
     * change affects every user of that constant.
     */
    private String _dispositionType;

    public static final ReportExportType PDF;
    public static final ReportExportType HTML;
    public static final ReportExportType CSV;

    static {
        // The values follow HTTP Content-Disposition: "inline" lets a browser show PDF and HTML in
        // place, and "attachment" makes CSV download as a file.
        PDF = new ReportExportType("PDF", JRPdfExporter.class, "application/pdf", ".pdf", "inline");
        HTML = new ReportExportType("HTML", HtmlExporter.class, "text/html", ".html", "inline");
        CSV = new ReportExportType("CSV", JRCsvExporter.class, "application/csv", ".csv",
                "attachment");
    }

    protected ReportExportType(final String name, final Class<? extends JRExporter> exporterClass,
            final String mimeType, final String extension, String dispositionType) {

        super(name);
        _exporterClass = exporterClass;
        _mimeType = mimeType;
        _fileExtension = extension;
        _dispositionType = dispositionType;
    }

    public JRExporter createExporter() {
        JRExporter exporter;
        try {
            // newInstance needs a public no-argument constructor. Any reflection failure is
            // rethrown as a RuntimeException that names the export type, such as "PDF".
            exporter = _exporterClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to create exporter class for: " + getName() + '.', e);
        }

        // HtmlExporter config (the successor of JRHtmlExporter; it lays out in HTML markup and
        // uses no spacer images, so IS_USING_IMAGES_TO_ALIGN no longer exists)
        if (exporter instanceof HtmlExporter) {
            // The footer links the fonts stylesheet and then closes a table cell, row, table, body
            // and html at the end of the exported page.
            exporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER,
                    "<link href=\"/css/reports/fonts.css\" rel=\"stylesheet\"></td>\n<td width=\"50%\">&nbsp;"
                            + "</td></tr>\n</table>\n</body>\n</html>\n");
        }

        return exporter;
    }

    public String getFileExtension() {
        return _fileExtension;
    }

    public String getMimeType() {
        return _mimeType;
    }

    public static ReportExportType getEnum(final String exportCode) {
        return (ReportExportType) LocalizedEnum.getEnum(ReportExportType.class, exportCode);
    }

    public static List<ReportExportType> getEnumList() {
        return LocalizedEnum.getEnumList(ReportExportType.class);
    }

    public String getDispositionType() {
        return _dispositionType;
    }

    /**
     * Mutates a shared constant, so setting HTML to "attachment" changes it for every later
     * caller.
     */
    public void setDispositionType(String dispositionType) {
        this._dispositionType = dispositionType;
    }
}
