/*
 * Copies an OkHttp response onto a servlet response in a fixed order: status, then headers, then
 * body bytes. Status and headers must precede the body because they cannot change once output is
 * committed; use closes the OkHttp response afterwards.
 */
package biz.brarorex.pcng.service.proxy

import java.io.IOException
import javax.servlet.http.HttpServletResponse
import mu.KotlinLogging
import okhttp3.Response
import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Service
import kotlin.io.use

@Service
open class HttpResponseCopier() {

    private val logger = KotlinLogging.logger {}

    @Throws(IOException::class)
    open fun copy(proxyResponse: Response, response: HttpServletResponse) {
        proxyResponse.use {
            logger.debug("Response code ${proxyResponse.code()} and Response Headers are : ${proxyResponse.headers()}")
            response.status = proxyResponse.code()

            // Each header name is added once, with its repeated values joined by commas.
            proxyResponse.headers().toMultimap().forEach { (header, value) ->
                response.addHeader(header, value.joinToString(","))
            }

            // A null body leaves the servlet output untouched.
            proxyResponse.body()?.let { body ->
                IOUtils.copy(body.byteStream(), response.outputStream)
            }
        }
    }
}
