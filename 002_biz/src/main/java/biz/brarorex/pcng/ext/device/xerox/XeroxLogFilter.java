/*
 * Logs Xerox SOAP traffic through the LogFilter base class and masks password values in request
 * strings and network passwords in response strings.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.server.lang.ext.device.LogFilter;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

public class XeroxLogFilter extends LogFilter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        // cleanup runs in finally, so thread-held state is cleared even when the chain throws.
        try {
            super.doFilter(request, response, chain);
        } finally {
            // cleanup thread variables
            cleanup();
        }
    }

    @Override
    public String securityFilterRequestString(String requestStr) {
        // Only requests that mention a password element are masked. The greedy pattern replaces
        // everything from the first LastFieldValue to the last LastFieldValue>, so
        // "<LastFieldValue>x</LastFieldValue>" becomes "<LastFieldValue>HIDDEN</LastFieldValue>".
        if (requestStr.matches("(?is).*>password<.*")) {
            // hide passwords
            requestStr = requestStr.replaceAll("(?is)LastFieldValue.*LastFieldValue>",
                                                  "LastFieldValue>HIDDEN</LastFieldValue>");
        }

        return requestStr;
    }

    /**
     * The greedy match collapses everything from the first opening NetworkPassword tag to the last
     * closing one into a single HIDDEN element.
     */
    @Override
    public String securityFilterResponseString(String responseStr) {
        // hide network passwords
        return responseStr.replaceAll("(?is)<NetworkPassword>.*</NetworkPassword>", "<NetworkPassword>HIDDEN</NetworkPassword>");
    }

}
