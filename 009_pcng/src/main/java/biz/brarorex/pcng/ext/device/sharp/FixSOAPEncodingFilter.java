/*
 * A servlet filter that lets the chain write into a buffering ApplicationResponseWrapper and then
 * copies the buffered body to the real response. For text/xml content it first replaces the exact
 * declaration without an encoding by one declaring utf-8. It re-encodes the body as UTF-8 and sets
 * the content length to match. Other content is copied unchanged, whether it was written through
 * the writer or the stream.
 */
package biz.brarorex.pcng.ext.device.sharp;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class FixSOAPEncodingFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // Everything the chain writes stays in the wrapper, so nothing reaches the client until
        // this filter writes it.
        ApplicationResponseWrapper responseWrapper = new ApplicationResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, responseWrapper);
        OutputStream out = response.getOutputStream();
        String contentType = responseWrapper.getContentType();
        // contains() also matches values such as "text/xml; charset=...". A null content type
        // falls through to the plain copy.
        if ((contentType != null) && (contentType.contains("text/xml"))) {
            CharArrayWriter caw = new CharArrayWriter();
            // The mode holds whichever of getWriter or getOutputStream was called last. It
            // defaults to writer, so if neither was called the body is the empty writer text.
            if (responseWrapper.getMode() == ApplicationResponseWrapper.MODE_WRITER) {
                caw.write(responseWrapper.toString().replace(
                    "<?xml version=\"1.0\" ?>",
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"));
            } else if (responseWrapper.getMode() == ApplicationResponseWrapper.MODE_STREAM) {
                // The bytes are decoded here, and re-encoded below, as UTF-8.
                String s = new String (responseWrapper.getData(), "UTF-8");
                // Only the exact text with a single space before "?>" is replaced; other spellings
                // of the declaration pass through unchanged.
                caw.write(s.replace(
                    "<?xml version=\"1.0\" ?>",
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"));
            }
            // Content length must be the number of bytes written, not characters
            byte[] body = caw.toString().getBytes("UTF-8");
            // For example, "é" is one character but two UTF-8 bytes, so a body of "é" gets a
            // content length of 2.
            response.setContentLength(body.length);
            out.write(body);
        } else {
            // Writer text is encoded with the response character encoding, while stream bytes are
            // copied as they were written.
            if (responseWrapper.getMode() == ApplicationResponseWrapper.MODE_WRITER)
                new PrintStream (out, false, response.getCharacterEncoding()).print(responseWrapper.toString());
            else
                out.write(responseWrapper.getData());
        }
        out.close();

    }

}
