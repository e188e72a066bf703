/*
 * Writes an OkHttp response back into a servlet response, copying the status, then the headers,
 * then the body bytes. The proxied response is closed by use when copying ends, even if it fails.
 */
package biz.brarorex.pcng.service.proxy

import java.io.IOException

import javax.servlet.http.HttpServletResponse

import mu.KotlinLogging

import okhttp3.Response

import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Service

@Service
class HttpResponseCopier {

    private val logger = KotlinLogging.logger {}

    @Throws(IOException::class)
    fun copy(proxyResponse: Response, response: HttpServletResponse) {
        proxyResponse.use { proxyResponse ->
            logger.debug(
                "Response code " +
                        proxyResponse.code()
                            .toString() + " and Response Headers are : " + proxyResponse.headers()
            )

            response.status = proxyResponse.code()
            // Each header's values are joined into one comma-separated header, so two Set-Cookie
            // values "a=1" and "b=2" become "a=1,b=2".
            proxyResponse.headers().toMultimap().forEach { header, value ->
                response.addHeader(header, value.joinToString(","))
            }
            if (proxyResponse.body() != null) {
                IOUtils.copy(proxyResponse.body()!!.byteStream(), response.outputStream)
            }
        }
    }
}
