/*
 * Gathers the settings, page count and queue priority of one document processing scan job so that
 * jobs can be ordered against each other. Construction opens every source file as a PDF to total
 * its pages, resolves the DPI and copies the optional processing options from the job's settings.
 * compareTo ranks jobs by getPriority, which depends on the current time, then by creation time.
 * The retry count lives in an AtomicInteger, with isRetryable checked around incrementRetryCount.
 */
package biz.brarorex.pcng.service.scan.ocr

import biz.brarorex.pcng.domain.ScanJob
import biz.brarorex.pcng.service.ConfigManager
import biz.brarorex.pcng.service.JobDefinition
import biz.brarorex.pcng.service.scan.ocr.options.CompressImages
import biz.brarorex.pcng.service.scan.ocr.options.Deskew
import biz.brarorex.pcng.service.scan.ocr.options.Despeckle
import biz.brarorex.pcng.service.scan.ocr.options.Ocr
import biz.brarorex.pcng.service.scan.ocr.options.RemoveBlankPages
import biz.brarorex.pcng.service.scan.ocr.options.SplitByPage
import biz.brarorex.pcng.service.scan.ocr.options.SplitBySize
import biz.brarorex.pcng.service.scan.ocr.options.SplitOnBlank

import com.lowagie.text.pdf.PdfReader
import com.papercut.server.lang.scan.FileTypeEnum

import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.ceil
import kotlin.math.pow

import mu.KLogger
import mu.KotlinLogging

class DocProcJobMetaData(
    var scanJob: ScanJob,
    var jobDefinition: JobDefinition,
    var languages: Set<String>,
    var timeoutSecs: Long,
    var configManager: ConfigManager
) : Comparable<DocProcJobMetaData> {
    private val logger: KLogger = KotlinLogging.logger {}
    val creationTime: Long = Instant.now().toEpochMilli()
    val dpi: String = getOcrDpi()
    val outputFileExtension: String = FileTypeEnum.getFileExtensionForType(scanJob.jobSettings.fileType)
    val filePaths: Set<String> = jobDefinition.pathAndContentTypeSources.keys
    /**
     * This must stay below filePaths, since countFilePages reads that field during construction
     * and would see null if it were declared later.
     */
    val pages: Int = countFilePages()
    val ocr: Ocr? = scanJob.docProcJobSettings?.ocr
    val blankPageThreshold: Double = configManager.getDoubleWithDefault("system.scan.docproc.blank-threshold", 0.9999995)
    val removeBlankPages: RemoveBlankPages? = scanJob.docProcJobSettings?.removeBlankPages
    val splitByPage: SplitByPage? = scanJob.docProcJobSettings?.splitByPage
    val splitOnBlank: SplitOnBlank? = scanJob.docProcJobSettings?.splitOnBlank
    val splitBySize: SplitBySize? = scanJob.docProcJobSettings?.splitBySize
    val despeckle: Despeckle? = scanJob.docProcJobSettings?.despeckle
    val deskew: Deskew? = scanJob.docProcJobSettings?.deskew
    val compressImages: CompressImages? = scanJob.docProcJobSettings?.compressImages

    private val retryCount = AtomicInteger(0)
    /**
     * Smaller values sort first; for example 1 page gives 50, 4 pages give 25 and 100 pages give
     * 5.
     */
    private val initPriority = calculatePriority(pages)
    /**
     * A job waits its page count times five seconds before its priority starts following the
     * queued time, e.g. 60 seconds for 12 pages.
     */
    private val queueingThreshold = pages * 5
    private val priorityThreshold = calculatePriority(1)
    private val retryThreshold = 5

    override fun compareTo(other: DocProcJobMetaData): Int = comparator.compare(this, other)

    // Ordered by priority, then newer jobs first
    private val comparator: Comparator<DocProcJobMetaData>
        get() = compareBy<DocProcJobMetaData> { it.getPriority() }
            .thenByDescending { it.creationTime }

    /**
     * Any failure opening or parsing a file propagates out of the constructor; with no files the
     * sum is 0.
     */
    private fun countFilePages(): Int {
        return filePaths
            .stream()
            .mapToInt { path: String ->
                FileInputStream(File(path)).use { inputStream ->
                    val reader = PdfReader(inputStream)
                    return@mapToInt reader.numberOfPages
                }
            }
            .sum()
    }

    private fun getOcrDpi(): String {
        var dpi = scanJob.jobSettings.dpi ?: ""

        if (dpi.isEmpty()) {
            logger.debug("DPI unspecified, defaulting to 300")
            dpi = "300"
        }
        return dpi
    }

    private fun calculatePriority(pages: Int): Int {
        // This is ceil(50 / sqrt(pages)); with 0 pages the power is infinite and toInt yields
        // Int.MAX_VALUE.
        return ceil(50 * pages.toDouble().pow(-0.5)).toInt()
    }

    private fun getQueuedSeconds(): Long {
        val nowMs = Instant.now().toEpochMilli()
        // Integer division truncates, so 1999 ms counts as 1 second.
        return (nowMs - creationTime) / 1_000
    }

    // After waiting longer than the queueing threshold, the priority grows with the time spent queued
    fun getPriority(): Int {
        val queuedSeconds = getQueuedSeconds()
        return if (queuedSeconds <= queueingThreshold) {
            // Past the threshold the value is queued seconds plus 50, e.g. 70 seconds queued gives
            // 120.
            initPriority
        } else (queuedSeconds + priorityThreshold).toInt()
    }

    fun isRetryable(): Boolean {
        // This is true for counts 0 to 4, so five increments use up the retries.
        return retryCount.get() < retryThreshold
    }

    fun incrementRetryCount(): Int = retryCount.getAndIncrement()
}
