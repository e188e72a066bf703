/*
 * Serves PNG images from the configured custom reports directory over GET, taking the relative
 * file path from the request path info. A request that fails the name check, names no regular
 * file, or names an unreadable one gets the same 404 response.
 */
package biz.brarorex.pcng.web

import biz.brarorex.pcng.server.ServerConfig
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet
import java.io.File
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus

class CustomReportExampleServlet : AutoWiringHttpServlet() {

  private val logger = KotlinLogging.logger {}

  @Autowired private lateinit var serverConfig: ServerConfig

  override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
    val pathInfo = request.pathInfo.orEmpty()
    // For path info "/sub/chart.png" this gives "sub/chart.png"; if there is no slash, the whole
    // string is kept.
    val fileName = pathInfo.substringAfter('/')
    // only PNG files inside the custom reports directory are served
    if (!fileName.endsWith(".png", ignoreCase = true) || fileName.split('/', '\\').contains("..")) {
      response.sendError(HttpStatus.NOT_FOUND.value())
      return
    }
    val file = File(serverConfig.customReportsPath, fileName)
    if (!file.isFile) {
      response.sendError(HttpStatus.NOT_FOUND.value())
      return
    }
    if (!file.canRead()) {
      logger.debug { "Unable to read custom report example file: $file" }
      response.sendError(HttpStatus.NOT_FOUND.value())
      return
    }
    response.contentType = "image/png"
    // The file stream is closed after copying, but the response output stream is left open.
    file.inputStream().use { inputStream ->
      inputStream.copyTo(response.outputStream)
    }
  }

}
