/*
 * Extracts a base64 attachment from multipart SOAP requests whose SOAPACTION header contains
 * DevReqExtAuthenticate, and strips that attachment from the body that later filters and the
 * servlet read. The first call to getInputStream on the wrapper reads the whole body as UTF-8 text
 * and cuts it just after the second MIME_boundary marker. The text of the second part, between its
 * blank header line and the next delimiter, is base64-decoded. The decoded bytes are stored
 * through the static setAttachmentData of both KMService classes. That shared value is cleared at
 * the start of every request and set later, only when something downstream reads the wrapped
 * stream.
 */
package biz.brarorex.pcng.ext.device.konicaminolta;

import biz.brarorex.pcng.ext.device.konicaminolta2.KMService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FixSOAPAttachmentFilter implements Filter {
    private static final Log logger = LogFactory.getLog(FixSOAPAttachmentFilter.class);

    private static final String CRLF_2 = "\r\n\r\n";
    private static final String CHARSET_NAME_UTF_8 = "UTF-8";
    private static final String MIME_BOUNDARY = "MIME_boundary";

    public void init(FilterConfig arg0) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequestWrapper attachmentWrapper = new HttpServletRequestWrapper(
                (HttpServletRequest) request) {
            // Holds the rewritten body once built, so it stays null until the first getInputStream
            // call.
            private ServletInputStream fixedServletInputStream = null;

            @Override
            public ServletInputStream getInputStream()
                    throws IOException {
                // The underlying stream can be read only once, so later calls must return the
                // cached rewritten stream rather than read the consumed original again.
                if (fixedServletInputStream == null) {
                    InputStream original = super.getInputStream();
                    ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream(2048);
                    int data;
                    while ((data = original.read()) >= 0) {
                        bufferOutput.write(data);
                    }
                    bufferOutput.close();
                    byte[] buffer = bufferOutput.toByteArray();
                    String request = new String(buffer, CHARSET_NAME_UTF_8);
                    logger.debug("request: " + request);
                    InputStream fixedInputStream;
                    // Bodies without the marker pass through unchanged, apart from the UTF-8
                    // decode and re-encode, and leave the attachment data null.
                    if (request.indexOf(MIME_BOUNDARY) >= 0) {
                        // Keeps everything up to the end of the second marker and appends "--".
                        // For a body "--MIME_boundary ...SOAP... --MIME_boundary headers... data
                        // --MIME_boundary--", the result ends in "--MIME_boundary--", so only the
                        // SOAP part remains.
                        String modifiedRequest = request.substring(0,
                                request.indexOf(MIME_BOUNDARY,
                                        request.indexOf(MIME_BOUNDARY) + 1)
                                        + MIME_BOUNDARY.length()) + "--";
                        logger.debug("modified request: " + modifiedRequest);
                        String attachment = request.substring(request.indexOf(
                                MIME_BOUNDARY, request.indexOf(MIME_BOUNDARY) + 1));
                        logger.debug("attachment: " + attachment);
                        // The payload starts after the first CRLF CRLF of the attachment part,
                        // which ends its part headers. It runs up to the next "--MIME_boundary",
                        // searched from just past that blank line.
                        String base64 = attachment.substring(
                                attachment.indexOf(CRLF_2) + CRLF_2.length(),
                                attachment.indexOf("--" + MIME_BOUNDARY, attachment.indexOf(CRLF_2) + 1));
                        logger.debug("base64: " + base64);
                        byte[] attachmentData = Base64.decodeBase64(base64.getBytes(CHARSET_NAME_UTF_8));
                        setAttachmentData(attachmentData);
                        fixedInputStream = new ByteArrayInputStream(modifiedRequest.getBytes(CHARSET_NAME_UTF_8));
                    } else {
                        fixedInputStream = new ByteArrayInputStream(request.getBytes(CHARSET_NAME_UTF_8));
                    }

                    fixedServletInputStream = new ServletInputStream() {
                        @Override
                        public int read() throws IOException {
                            return fixedInputStream.read();
                        }
                    };
                }

                return fixedServletInputStream;
            }
        };

        // Cleared before the chain runs, so a request without an attachment, or one whose body is
        // never read, leaves null rather than an earlier request's data.
        setAttachmentData(null);
        // Only authentication calls get the wrapper, and every other request reaches the chain
        // untouched.
        if (((HttpServletRequest) request).getHeader("SOAPACTION") != null && ((HttpServletRequest) request).getHeader("SOAPACTION").contains("DevReqExtAuthenticate")) {
            chain.doFilter(attachmentWrapper, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Both KMService classes get the same value, so each of them sees the attachment of the
     * current request.
     */
    private void setAttachmentData(byte[] attachmentData) {
        KMService.setAttachmentData(attachmentData);
        biz.brarorex.pcng.ext.device.konicaminolta3.KMService.setAttachmentData(attachmentData);
    }
}
