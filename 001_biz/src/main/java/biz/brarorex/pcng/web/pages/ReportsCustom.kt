/*
 * Lists the configured custom reports on a Tapestry page and, when one is chosen, sends the
 * browser to a servlet URL that produces it. pageBeginRender fills customReportsDesc1 and
 * customReports from the repository. generateReport later turns a hex index from the request into
 * one of those reports, resolves the export type and an optional date range, then hands off to
 * redirect. redirect encodes everything into the URL path. The index only picks the intended
 * report if customReports holds the same list, in the same order, as when the link was rendered.
 */
package biz.brarorex.pcng.web.pages

import biz.brarorex.pcng.domain.ReportPeriodEnum
import biz.brarorex.pcng.server.ServerConfig
import biz.brarorex.pcng.service.customreports.CustomReport
import biz.brarorex.pcng.service.customreports.CustomReportRepository
import biz.brarorex.pcng.util.ApplicationException
import biz.brarorex.pcng.web.CustomReportServlet
import biz.brarorex.pcng.web.encodeRequestedReport
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel

import java.time.Instant
import java.util.Date

import mu.KotlinLogging

import org.apache.tapestry.IRequestCycle
import org.apache.tapestry.event.PageEvent
import org.apache.tapestry.event.PageRenderListener

abstract class ReportsCustom : ReportsBase(), PageRenderListener {

    private val logger = KotlinLogging.logger {}

    abstract val customReportRepository: CustomReportRepository

    abstract val serverConfig : ServerConfig

    abstract var customReportsDesc1: String

    abstract var customReports: List<CustomReport>

    abstract val reportExportType: String

    abstract val selectedReportPeriod: ReportPeriodEnum

    override fun pageBeginRender(pageEvent: PageEvent) {
        // Skipped while rewinding, so the message formatting and repository query run only on a
        // real render pass.
        if (!requestCycle.isRewinding) {
            customReportsDesc1 = messages.format("custom-reports-desc1", serverConfig.customReportsPath)
            customReports = customReportRepository.findAll()
        }
    }

    fun reportPeriodModel(): LocalizedEnumPropertySelectionModel {
        // ADHOC is removed, so the period picker offers only the other predefined periods.
        val listERPEs = ReportPeriodEnum.getEnumList() - ReportPeriodEnum.ADHOC
        return LocalizedEnumPropertySelectionModel(listERPEs, locale, false)
    }

    fun generateReport(cycle: IRequestCycle) {
        // The first service parameter holds the report's index as a hex string
        val selectedReportIndex = Integer.parseInt(cycle.serviceParameters[0].toString(), 16)
        // For example, parameter "1a" parses to 26 and selects the 27th report. A non-hex value
        // throws NumberFormatException, and an index past the end throws
        // IndexOutOfBoundsException.
        val selectedReport = customReports[selectedReportIndex]
        logger.debug { "Generating report (service params): $selectedReportIndex :  $selectedReport" }

        // An unrecognised export type name is rethrown as an ApplicationException that quotes the
        // bad value.
        val exportType = try {
            CustomReportServlet.ExportType.valueOf(reportExportType)
        } catch (ex: IllegalArgumentException) {
            throw ApplicationException("Unknown report export type: `$reportExportType`")
        }

        val dateRange = if (selectedReport.parameters.dateRangeSupported) {
            val fromDate = selectedReportPeriod.fromDate
            // A period with no end date runs up to the current instant.
            val toDate = selectedReportPeriod.toDate ?: Date.from(Instant.now())
            CustomReportServlet.DateRange(fromDate, toDate)
        } else {
            null
        }

        redirect(cycle, selectedReport, exportType, dateRange)
    }

    fun redirect(cycle: IRequestCycle, report: CustomReport, exportType: CustomReportServlet.ExportType, dateRange: CustomReportServlet.DateRange?) {
        val params = CustomReportServlet.RequestedReport(report.id, report.name, exportType, dateRange)
        // The report id, name, export type and range travel in the URL itself, so the servlet
        // needs no page or session state to build the report.
        val redirectUrl = "/custom-report/" + encodeRequestedReport(params)
        logger.debug { "Redirecting to: $params :  $redirectUrl" }
        val requestContext = cycle.requestContext
        requestContext.response.sendRedirect(redirectUrl)
    }

}
