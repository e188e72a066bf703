package biz.brarorex.pcng.server.web

import biz.brarorex.pcng.util.ThreadDetails
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.handler.HandlerWrapper

class RequestDetailsHandler :HandlerWrapper(){

    override fun handle(target: String, baseRequest: Request, request: HttpServletRequest, response: HttpServletResponse) {
        // Use the first address of X-Forwarded-For if present, otherwise the remote address of the request
        val xForwardedFor = request.getHeader("X-Forwarded-For")?.trim() ?: ""
        val requestAddress = if (xForwardedFor.isEmpty()) request.remoteAddr
                else xForwardedFor.split(',').first().trim()

        try {
            // Set the thread local context to the remote end address
            ThreadDetails.setValue("REQUEST_REMOTE_ADDRESS", requestAddress)

            super.handle(target, baseRequest, request, response)
        } finally {
            ThreadDetails.clearAll()
        }
    }
}
