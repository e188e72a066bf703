/*
 * Builds CustomReport entries from the .jrxml files in the configured custom reports directory,
 * rescanning the directory on every call. A file whose CustomReport construction throws
 * CustomReportIsNotValid or CustomReportContainsScriptlets is logged and skipped. A sibling PNG
 * with the same base name is attached as the example.
 */
package biz.brarorex.pcng.service.customreports

import biz.brarorex.pcng.server.ServerConfig
import mu.KLogger
import mu.KotlinLogging
import org.springframework.stereotype.Repository
import java.io.File
import java.io.FilenameFilter
import java.util.Optional

@Repository
class CustomReportRepository(
    @Suppress("SpringJavaInjectionPointsAutowiringInspection") private val serverConfig: ServerConfig
) {

    private val logger: KLogger = KotlinLogging.logger {}

    fun findAll(): List<CustomReport> = listReportFiles().mapNotNull(::parseReportFile)

    /**
     * The sequence stops parsing at the first match, so later invalid files log no warning. If two
     * files give the same id, the alphabetically first file name wins.
     */
    fun find(id: String): Optional<CustomReport> = listReportFiles()
        .asSequence()
        .mapNotNull(::parseReportFile)
        .firstOrNull { it.id == id }
        .also { if (it == null) logger.info { "Custom report `$id` has not been found." } }
        .let { Optional.ofNullable(it) }

    /**
     * listFiles returns null when the path is missing or not a directory, which becomes an empty
     * list. Sorting by name gives findAll and find a stable order, e.g. a.jrxml before b.jrxml.
     */
    private fun listReportFiles(): List<File> {
        // Only report template files are picked up from the custom reports directory.
        val reportFiles = File(serverConfig.customReportsPath)
            .listFiles(FilenameFilter { _, name -> name.endsWith(".jrxml") })
            ?.toList()
            ?.sortedBy { it.name }
            ?: emptyList()
        if (reportFiles.isEmpty()) {
            logger.trace { "No custom report template files have been found in `${serverConfig.customReportsPath}`." }
        } else {
            val reportFileNames = reportFiles.map { "`${it.name}`" }
            logger.trace { "Found custom report template files: ${reportFileNames.joinToString()}." }
        }
        return reportFiles
    }

    private fun parseReportFile(reportFile: File) =
        try {
            val example = findExample(reportFile)
            CustomReport(reportFile, example)

        } catch (ex: CustomReportIsNotValid) {
            logger.warn { "Custom report template `${reportFile.name}` is not valid: ${ex.message}" }
            null

        } catch (ex: CustomReportContainsScriptlets) {
            val srciptletList = ex.scriptletNames
            val scriptletNames = srciptletList.joinToString(
                prefix = "[", postfix = "]",
                transform = { "`$it`" }
            )
            logger.warn { "Custom report template `${reportFile.name}` contains scriptlets $scriptletNames and is ignored." }
            null
        }

    /**
     * For reports/sales.jrxml this checks reports/sales.png. A directory with that name is not
     * accepted.
     */
    private fun findExample(reportFile: File): File? =
        File(reportFile.parent, "${reportFile.nameWithoutExtension}.png")
            .let { if (it.isFile) it else null }

}
