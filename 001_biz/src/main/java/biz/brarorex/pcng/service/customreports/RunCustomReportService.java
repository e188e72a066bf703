/*
 * Runs a stored custom report and writes it to a caller's stream. invoke looks the report up in
 * CustomReportRepository, then parses and compiles its JRXML template. It fills the report over a
 * DataSource connection with optional date parameters and exports it as HTML, PDF or CSV. Each
 * outcome comes back as a Result subtype rather than an exception, except SQL errors, which are
 * rethrown unchecked. The JasperReports context is built once in the constructor and shared by
 * every fill.
 */
package biz.brarorex.pcng.service.customreports;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.web.CustomReportServlet;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.HtmlResourceHandler;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.repo.FileRepositoryPersistenceServiceFactory;
import net.sf.jasperreports.repo.FileRepositoryService;
import net.sf.jasperreports.repo.PersistenceServiceFactory;
import net.sf.jasperreports.repo.RepositoryService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RunCustomReportService {
    private static final Logger logger = LoggerFactory.getLogger(RunCustomReportService.class);
    /**
     * Built once per service; its file repository is where fills resolve resources that the
     * templates refer to.
     */
    private final JasperReportsContext jasperReportsContext;
    private final CustomReportRepository customReportRepository;
    private final DataSource dataSource;

    @SuppressWarnings("ClassEscapesDefinedScope")
    public RunCustomReportService(ServerConfig serverConfig, CustomReportRepository customReportRepository, DataSource dataSource) {
        this.customReportRepository = customReportRepository;
        this.dataSource = dataSource;
        this.jasperReportsContext = configureJasperReportsContext(serverConfig);
    }

    /**
     * Writes the export to output but does not close it; closing stays with the caller.
     */
    public Result invoke(final CustomReportServlet.RequestedReport requestedReport, OutputStream output) {
        logger.debug("Requested report: {}", requestedReport);

        var report = customReportRepository.find(requestedReport.getId()).orElse(null);
        // An absent report yields the shared ReportNotFound instance, and nothing is written to
        // output.
        if (report == null) {
            logger.warn("Report requested by {} either does not exist or is not licensed.", requestedReport);
            return Result.ReportNotFound.getInstance();
        }

        JasperReport compiledDesign;
        try {
            // Parsing and compiling share one catch, so both malformed XML and a template that
            // fails to compile become ReportTemplateIsNotValid.
            JasperDesign design = JRXmlLoader.load(report.getTemplate());

            compiledDesign = JasperCompileManager.compileReport(design);
        } catch (JRException e) {
            logger.warn("`{}` is not a valid Jasper report template. Details: {}", report.getTemplate().getName(), details(e));
            return new Result.ReportTemplateIsNotValid(report, details(e));
        }

        try {
            // Stays null when no date range is given, so the template falls back on its own
            // parameter defaults. With a range, DATE_FROM and DATE_TO carry its two bounds.
            Map<String, Object> params = null;
            if (requestedReport.getDateRange() != null) {
                params = new HashMap<>();
                params.put("DATE_FROM", requestedReport.getDateRange().getFrom());
                params.put("DATE_TO", requestedReport.getDateRange().getTo());
            }
            JasperPrint generatedReport;
            // The connection is closed as soon as filling ends, because the filled JasperPrint
            // already holds everything the exporters need.
            try (Connection connection = dataSource.getConnection()) {
                generatedReport = JasperFillManager.getInstance(jasperReportsContext).fill(compiledDesign, params, connection);
            }

            // A switch expression must cover every export type, so adding a constant to the enum
            // breaks compilation until an exporter is chosen here.
            JRAbstractExporter<?, ?, ?, ?> exporter = switch (requestedReport.getExportType()) {
                case HTML -> configureHtmlExporter(generatedReport, output);
                case PDF -> configurePdfExporter(generatedReport, output);
                case CSV -> configureCsvExporter(generatedReport, output);
            };
            exporter.exportReport();

            logger.debug("Generated custom report: {}", requestedReport);
            return Result.Success.getInstance();
        } catch (JRException e) {
            logger.warn("An error occurred while generating report for `{}`. Details: {}", new Object[]{report.getTemplate().getName(), details(e), e});
            return new Result.ReportFailed(report, details(e));
        } catch (SQLException e) {
            // SQLException can only come from getting or closing the connection, and it is
            // rethrown unchecked instead of being reported as a Result.
            throw new RuntimeException(e);
        }
    }

    /**
     * Falls back to toString when the exception has no message, so the details text is never null.
     */
    private String details(JRException e) {
        return (e.getMessage() != null ? e.getMessage() : e.toString());
    }

    /**
     * Registers a file repository rooted at the custom reports path, plus the matching persistence
     * factory, as the only repository and persistence extensions of a fresh context. Files that
     * the templates refer to are therefore looked up under that path.
     */
    private JasperReportsContext configureJasperReportsContext(ServerConfig serverConfig) {
        var context = new SimpleJasperReportsContext();
        FileRepositoryService fileRepository = new FileRepositoryService(
                context,
                serverConfig.getCustomReportsPath(),
                false
        );
        context.setExtensions(RepositoryService.class, Collections.singletonList(fileRepository));
        context.setExtensions(PersistenceServiceFactory.class, Collections.singletonList(FileRepositoryPersistenceServiceFactory.getInstance()));
        return context;
    }

    /**
     * Images are routed through EmbeddedResourceHandler, so the page carries them inline and needs
     * no separate image URLs.
     */
    private JRAbstractExporter<?, ?, ?, ?> configureHtmlExporter(JasperPrint jasperPrint, OutputStream output) {
        var exporterOutput = new SimpleHtmlExporterOutput(output);
        exporterOutput.setImageHandler(new EmbeddedResourceHandler());

        HtmlExporter exporter = new HtmlExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        exporter.setExporterOutput(exporterOutput);
        return exporter;
    }

    private JRAbstractExporter<?, ?, ?, ?> configurePdfExporter(JasperPrint jasperPrint, OutputStream output) {
        JRPdfExporter exporter = new JRPdfExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(output));
        return exporter;
    }

    private JRAbstractExporter<?, ?, ?, ?> configureCsvExporter(JasperPrint jasperPrint, OutputStream output) {
        JRCsvExporter exporter = new JRCsvExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        // CSV is text, so the stream is wrapped as a writer output, unlike the byte output that
        // the PDF exporter uses.
        exporter.setExporterOutput(new SimpleWriterExporterOutput(output));
        return exporter;
    }

    /**
     * Stores each image the HTML exporter hands over and returns it later as that image's path. A
     * new handler is made for each HTML export, so images never carry over between reports.
     */
    private static final class EmbeddedResourceHandler implements HtmlResourceHandler {
        private final Map<String, String> images = new LinkedHashMap<>();

        @Override
        public @Nullable String getResourcePath(String id) {
            // Returns null for an id that handleResource has not yet seen.
            return images.get(id);
        }

        @Override
        public void handleResource(String id, byte[] data) {
            String encodedImage = Base64.getEncoder().encodeToString(data);
            // Encodes the bytes as a base64 data URI; the bytes 0x01 0x02 0x03, for example,
            // become "data:image/png;base64,AQID". Every image is labelled PNG.
            images.put(id, "data:image/png;base64," + encodedImage);
        }
    }

    @SuppressWarnings("ClassEscapesDefinedScope")
    public abstract static class Result {
        public static final class Success extends Result {
            public static final Success INSTANCE = new Success();

            public static Success getInstance() {
                return INSTANCE;
            }
        }

        public static final class ReportFailed extends Result {
            @NotNull
            private final CustomReport report;
            @NotNull
            private final String details;

            public ReportFailed(CustomReport report, String details) {
                this.report = report;
                this.details = details;
            }

            public CustomReport getReport() {
                return report;
            }

            public String getDetails() {
                return details;
            }
        }

        public static final class ReportNotFound extends Result {
            public static final ReportNotFound INSTANCE = new ReportNotFound();

            public static ReportNotFound getInstance() {
                return INSTANCE;
            }
        }

        public static final class ReportTemplateIsNotValid extends Result {
            private final CustomReport report;
            @NotNull
            private final String details;

            public CustomReport getReport() {
                return report;
            }

            public String getDetails() {
                return details;
            }

            public ReportTemplateIsNotValid(CustomReport report, String details) {
                this.report = report;
                this.details = details;
            }
        }
    }
}
