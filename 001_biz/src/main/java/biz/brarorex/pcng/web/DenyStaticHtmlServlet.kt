package biz.brarorex.pcng.web

import java.io.IOException
import javax.servlet.ServletException
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import mu.KotlinLogging
import org.eclipse.jetty.servlet.DefaultServlet

/**
 * This extension of the default servlet is used to prohibit .html static content.
 * We just don't want anyone to have access to .html content in our Jetty.
 */
class DenyStaticHtmlServlet : DefaultServlet() {
    private val logger = KotlinLogging.logger {}

    @Throws(ServletException::class, IOException::class)
    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        // Only requests whose URI ends in .html get a response here, and that response is a 404.
        val requestURI = request.requestURI
        // The match ignores case, so ".HTML" and ".Html" are refused as well.
        if (requestURI.endsWith(".html", ignoreCase = true)) {
            logger.debug("Request denied because we don't allow users to access raw html templates directly.")
            response.sendError(HttpServletResponse.SC_NOT_FOUND)
        }
    }
}
