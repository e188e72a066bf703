/*
 * Generates a stored custom report on request: it looks the template up by id, loads and compiles
 * the JRXML, fills it against a JDBC connection from the data source, and exports the result as
 * HTML, PDF or CSV into the caller's stream. Outcomes come back as a sealed Result rather than as
 * exceptions, but only JRException is mapped; other exceptions reach the caller. The Jasper
 * context is built once, when the service is constructed, and every fill shares it. It uses a file
 * repository rooted at the configured custom reports path.
 */
package biz.brarorex.pcng.service.customreports

import biz.brarorex.pcng.server.ServerConfig
import biz.brarorex.pcng.web.CustomReportServlet
import java.io.OutputStream
import java.util.Base64
import java.util.Collections
import javax.sql.DataSource
import mu.KotlinLogging
import net.sf.jasperreports.engine.JRAbstractExporter
import net.sf.jasperreports.engine.JRException
import net.sf.jasperreports.engine.JasperCompileManager
import net.sf.jasperreports.engine.JasperFillManager
import net.sf.jasperreports.engine.JasperPrint
import net.sf.jasperreports.engine.JasperReport
import net.sf.jasperreports.engine.JasperReportsContext
import net.sf.jasperreports.engine.SimpleJasperReportsContext
import net.sf.jasperreports.engine.export.HtmlExporter
import net.sf.jasperreports.engine.export.HtmlResourceHandler
import net.sf.jasperreports.engine.export.JRCsvExporter
import net.sf.jasperreports.engine.export.JRPdfExporter
import net.sf.jasperreports.engine.xml.JRXmlLoader
import net.sf.jasperreports.export.SimpleExporterInput
import net.sf.jasperreports.export.SimpleHtmlExporterOutput
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput
import net.sf.jasperreports.export.SimpleWriterExporterOutput
import net.sf.jasperreports.repo.FileRepositoryPersistenceServiceFactory
import net.sf.jasperreports.repo.FileRepositoryService
import net.sf.jasperreports.repo.PersistenceServiceFactory
import net.sf.jasperreports.repo.RepositoryService
import org.springframework.stereotype.Service

@Service
class RunCustomReportService(
    serverConfig: ServerConfig,
    private val customReportRepository: CustomReportRepository,
    private val dataSource: DataSource,
) {
    private val log = KotlinLogging.logger { }

    /**
     * Built once per service instance from the constructor's config, so a change to
     * customReportsPath only takes effect in a new instance.
     */
    private val jasperReportsContext = serverConfig.configureJasperReportsContext()

    operator fun invoke(
        requestedReport: CustomReportServlet.RequestedReport,
        output: OutputStream,
    ): Result {
        log.debug { """Запрос генерации отчета (${requestedReport})""" }

        // A missing id turns into null through orElse and is reported as ReportNotFound instead of
        // being thrown.
        val report = customReportRepository.find(requestedReport.id).orElse(null)

        if (report == null) {
            log.warn {
                """
            Запрошен отчет по кастомному шаблону, но отчет не найден 
            в БД (${requestedReport})
            """.trimIndent()
            }
            return Result.ReportNotFound
        }

        // Declared lateinit because it is assigned inside the try; the catch always returns, so it
        // is initialized whenever execution reaches the fill below.
        lateinit var compiledReport: JasperReport

        try {
            // The template is parsed and compiled again on every request. A load or compile
            // failure maps to ReportTemplateIsNotValid, which keeps template errors apart from
            // fill and export errors.
            val reportDesign = JRXmlLoader.load(report.template)
            compiledReport = JasperCompileManager.compileReport(reportDesign)
        } catch (e: JRException) {
            log.warn {
                "`${report.template.name}` is not a valid Jasper report template. Details: ${e.details()}"
            }

            return Result.ReportTemplateIsNotValid(
                report = report,
                details = e.details()
            )
        }

        return try {
            // A date range of from/to becomes the parameters DATE_FROM and DATE_TO; with no range,
            // no parameter map is passed at all.
            val params: Map<String, Any>? =
                requestedReport.dateRange?.let {
                    mapOf("DATE_FROM" to it.from, "DATE_TO" to it.to)
                }

            // The filled print is fully materialized, so the connection can be released afterwards
            val generatedReport: JasperPrint =
                dataSource.connection.use { connection ->
                    JasperFillManager
                        .getInstance(jasperReportsContext)
                        .fill(compiledReport, params, connection)
                }

            // The when is exhaustive over the enum, so adding an export type requires a new branch
            // here.
            val exporter = when (requestedReport.exportType) {
                CustomReportServlet.ExportType.HTML -> generatedReport.configureHtmlExporter(output)
                CustomReportServlet.ExportType.PDF -> generatedReport.configurePdfExporter(output)
                CustomReportServlet.ExportType.CSV -> generatedReport.configureCsvExporter(output)
            }

            // The exporter writes straight into the caller's output stream, so nothing is buffered
            // in this method.
            exporter.exportReport()

            log.debug { """Отчет (${requestedReport}) сгенерирован успешно""" }

            Result.Success
        } catch (e: JRException) {
            log.warn(e) {
                "An error occurred while generating report for `${report.template.name}`. Details: ${e.details()}"
            }

            Result.ReportFailed(
                report = report,
                details = e.details(),
            )
        }
    }

    /**
     * Written as an extension on ServerConfig so that customReportsPath is read directly from the
     * injected config.
     */
    private fun ServerConfig.configureJasperReportsContext(): JasperReportsContext {
        val jasperReportsContext =
            SimpleJasperReportsContext().apply {
                val fileRepository =
                    FileRepositoryService(
                        this,
                        customReportsPath,
                        false,
                    )

                // The repository service and the persistence factory are registered as a pair, so
                // that resources found under the file repository's root can also be loaded through
                // it.
                setExtensions(
                    RepositoryService::class.java,
                    Collections.singletonList(fileRepository)
                )

                setExtensions(
                    PersistenceServiceFactory::class.java,
                    Collections.singletonList(
                        FileRepositoryPersistenceServiceFactory.getInstance()
                    )
                )
            }

        return jasperReportsContext
    }

    /**
     * Falls back to toString when the exception has no message, so the details passed on are never
     * null.
     */
    private fun JRException.details() =
        message ?: toString()

    private fun JasperPrint.configureHtmlExporter(
        output: OutputStream
    ): JRAbstractExporter<*, *, *, *> {
        // Images are inlined as data URIs, so the HTML output stands alone and needs no separate
        // image endpoint.
        val exporterOutput = SimpleHtmlExporterOutput(output).apply {
            setImageHandler(Base64Images())
        }

        return HtmlExporter().apply {
            setExporterInput(SimpleExporterInput(this@configureHtmlExporter))
            setExporterOutput(exporterOutput)
        }
    }

    private fun JasperPrint.configurePdfExporter(
        output: OutputStream
    ): JRAbstractExporter<*, *, *, *> =
        JRPdfExporter().apply {
            setExporterInput(SimpleExporterInput(this@configurePdfExporter))
            setExporterOutput(SimpleOutputStreamExporterOutput(output))
        }

    private fun JasperPrint.configureCsvExporter(
        output: OutputStream
    ): JRAbstractExporter<*, *, *, *> =
        JRCsvExporter().apply {
            setExporterInput(SimpleExporterInput(this@configureCsvExporter))
            setExporterOutput(SimpleWriterExporterOutput(output))
        }

    /**
     * Success and ReportNotFound carry no data. The two failure variants carry the found report
     * and the Jasper message, so the caller can tell a bad template from a failed run.
     */
    sealed class Result {
        object Success : Result()

        object ReportNotFound : Result()

        class ReportTemplateIsNotValid(
            val report: CustomReport,
            val details: String,
        ) : Result()

        class ReportFailed(
            val report: CustomReport,
            val details: String,
        ) : Result()
    }

    /**
     * handleResource stores each image as a data URI under its id, and getResourcePath later
     * returns that URI, or null for an unknown id. For example, 3 image bytes encode to 4 Base64
     * characters after the prefix. A new instance is created for each HTML export, so the map is
     * never shared between requests.
     */
    private class Base64Images : HtmlResourceHandler {
        private val images = mutableMapOf<String, String>()

        override fun getResourcePath(id: String): String? =
            images[id]

        override fun handleResource(
            id: String,
            data: ByteArray,
        ) {
            val encodedImage = Base64.getEncoder().encodeToString(data)
            images[id] = "data:image/png;base64,$encodedImage"
        }
    }
}
