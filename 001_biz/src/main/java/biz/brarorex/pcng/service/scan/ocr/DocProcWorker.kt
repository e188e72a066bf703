/*
 * Runs DocProc jobs against one server on a private single thread, so jobs given to one worker run
 * one at a time in submission order. submitDocProcJob checks the server's age, then queues
 * processDocProcJob. That method creates a job, uploads and downloads once per file path. When the
 * job ends, a success or failure event is published, and a failure also marks the server
 * unavailable.
 */
package biz.brarorex.pcng.service.scan.ocr

import biz.brarorex.pcng.delivery.CloudResumableUploader
import biz.brarorex.pcng.domain.ScanJob
import biz.brarorex.pcng.service.JobDefinition

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.util.concurrent.ThreadFactoryBuilder

import java.util.concurrent.Executors

import mu.KLogger
import mu.KotlinLogging

internal class DocProcWorker(val server: DocProcServer) : DocProcJobProcessor {

    private val logger: KLogger = KotlinLogging.logger {}

    private val docProcDownloader: DocProcDownloader = server.docProcDownloader
    private val applicationEventPublisher = server.applicationEventPublisher
    private val serverUrl = server.url

    /**
     * One thread per worker: queued jobs wait for the previous one to finish rather than running
     * in parallel.
     */
    private val jobProcessor = Executors.newSingleThreadExecutor(ThreadFactoryBuilder().setNameFormat("docproc-job-processor").build())

    /**
     * These overrides hand the server's client, uploader and mapper to the DocProcJobProcessor
     * contract.
     */
    override fun getDocProcClient(): RegionalDocProcClient = server.docProcClient

    override fun getDocProcUploader(): CloudResumableUploader = server.docProcUploader

    override fun getObjectMapper(): ObjectMapper = server.objectMapper

    /**
     * Carries the server URL plus the scan job and job definition taken from the metadata when the
     * event is built.
     */
    internal class DocProcSuccessEvent private constructor(val serverUrl: String,jobMetaData: DocProcJobMetaData) {
        val scanJob: ScanJob = jobMetaData.scanJob
        val jobDefinition: JobDefinition = jobMetaData.jobDefinition

        companion object {
            @JvmStatic
            fun with(serverUrl: String, jobMetaData: DocProcJobMetaData): DocProcSuccessEvent {
                return DocProcSuccessEvent(serverUrl , jobMetaData)
            }
        }
    }

    /**
     * Built only through with(); keeps the whole metadata and the throwable that ended the job.
     */
    internal class DocProcFailedEvent private constructor(val jobMetaData: DocProcJobMetaData, val error: Throwable) {

        companion object {
            @JvmStatic
            fun with(jobMetaData: DocProcJobMetaData, error: Throwable): DocProcFailedEvent {
                return DocProcFailedEvent(jobMetaData, error)
            }
        }
    }


    override fun toString(): String {
        return "DocProcWorker(serverUrl='$serverUrl')"
    }

    fun submitDocProcJob(jobMetaData: DocProcJobMetaData) {
        val scanJobId = jobMetaData.scanJob.jobId
        logger.info { "Sending scan job '$scanJobId' to DocProc server '$serverUrl'" }

        // Runs on the caller's thread before queuing, so its outcome reaches the caller rather
        // than the executor thread.
        server.checkIsServerTooOldForDocProc()

        jobProcessor.execute {
            try {
                processDocProcJob(jobMetaData)
                logger.debug { "DocProc finished, one more worker becomes available on server '$serverUrl', add it back to workers queue now... " }
                applicationEventPublisher.publishEvent(DocProcSuccessEvent.with(serverUrl,jobMetaData))
            } catch (e: DocProcException) {
                logger.debug { "Scan job '$scanJobId' failed on DocProc server '$serverUrl'." }
                server.markServerUnavailableAndScheduleRetry()
                applicationEventPublisher.publishEvent(DocProcFailedEvent.with(jobMetaData,e))
            }
        }
    }

    override fun processDocProcJob(jobMetaData: DocProcJobMetaData) {
        // Stays true once any file's create-job reply reports an outdated server, and is passed to
        // logIfOutdatedServer on every exit.
        var outdatedServer = false

        val scanJobId = jobMetaData.scanJob.jobId
        val username = jobMetaData.jobDefinition.userName
        val deviceName = jobMetaData.jobDefinition.deviceName

        // Each file gets its own DocProc job. For two paths, createJob, upload and download run
        // twice, each with a new docProcJobId.
        for (filePath in jobMetaData.filePaths) {
            try {
                val createJobResponse = createJob(jobMetaData)
                if (createJobResponse.isOutdatedServer) {
                    outdatedServer = true
                }

                // Refreshes the server's worker count from each create-job reply.
                server.updateNumberOfWorkers(createJobResponse.workers)

                val docProcJobId = createJobResponse.docProcJobId

                logger.info { "DocProc job '${docProcJobId}' returned from server '${serverUrl}'. Initial scan Job ID = '${scanJobId}'" }

                uploadFile(docProcJobId, filePath, createJobResponse.uploadUrl, username, deviceName)

                docProcDownloader.download(jobMetaData.scanJob, docProcJobId, filePath, username, deviceName)
            } catch (e: DocProcException) {
                logger.error("An error occurred during DocProc for scan job '$scanJobId'", e)
                server.logIfOutdatedServer(outdatedServer)
                throw e
            } catch (e: InterruptedException) {
                // Restores the interrupt flag before wrapping, so the executor thread still sees
                // the interruption after the failure event is published.
                Thread.currentThread().interrupt()
                server.logIfOutdatedServer(outdatedServer)
                throw DocProcException("Unexpected error occurred while performing DocProc for scan job '$scanJobId'", e)
            }

        }

        server.logIfOutdatedServer(outdatedServer)
    }
}
