/*
 * Selects whether document processing runs in cloud or on-premises mode, read from configuration
 * by constant name.
 */
package biz.brarorex.pcng.service.scan.ocr

import biz.brarorex.pcng.service.ConfigManager

import mu.KLogger
import mu.KotlinLogging

enum class DocProcServerMode {
    CLOUD,
    ON_PREM;

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
        @JvmStatic
        fun readFromConfig(configManager: ConfigManager): DocProcServerMode {
            val value = configManager.getString("system.scan.ocr.mode")
            return try {
                // Matching is exact and case-sensitive; any unknown name falls back to CLOUD with
                // a warning.
                valueOf(value)
            } catch (e: IllegalArgumentException) {
                logger.warn { "Invalid DocProc server mode config value '$value', fall back to cloud" }
                CLOUD
            }
        }
    }
}
