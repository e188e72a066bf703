/*
 * Loads a properties file from a path into a new Properties object. It fails early with
 * FileNotFoundException when the path is missing, is not a regular file, or cannot be read.
 */
package biz.brarorex.pcng.util

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Properties

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object ConfigFile {

    private val logger: Logger = LoggerFactory.getLogger(ConfigFile::class.java)

    @JvmStatic
    @Throws(IOException::class)
    fun load(configFilePath: String): Properties {
        val f = File(configFilePath)
        logger.debug("Loading config file: {}", f.path)
        // A directory path exists but is not a file, so both checks are needed before a stream is
        // opened.
        if (!(f.exists() && f.isFile))
            throw FileNotFoundException("PaperCut config file '$configFilePath' does not exist.")

        if (!f.canRead()) {
            throw FileNotFoundException(
                ("No permissions to read the config file '"
                        + configFilePath + "'. Check the file permissions.")
            )
        }

        val props = Properties()
        // use closes the stream even when loading throws.
        f.inputStream().use { fis -> PropertiesUtils.loadProperties(fis, props) }
        return props
    }
}
