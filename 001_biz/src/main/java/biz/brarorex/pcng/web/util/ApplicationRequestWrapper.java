/*
 * Wraps a servlet request so that its body can still be read normally and also fetched afterwards
 * as bytes. The first getInputStream call wraps the real stream in a proxy that is given the _data
 * buffer, and getData returns what that buffer holds.
 */
package biz.brarorex.pcng.web.util;

import com.papercut.server.lang.servlet.ProxyServletInputStream;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ApplicationRequestWrapper extends HttpServletRequestWrapper {

    private ServletInputStream _loggingInputStream;

    private final ByteArrayOutputStream _data = new ByteArrayOutputStream();

    public ApplicationRequestWrapper(final HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream()
            throws IOException {

        // Created once and reused, so every reader shares one stream and one capture buffer.
        if (_loggingInputStream == null) {
            _loggingInputStream = new ProxyServletInputStream(super.getInputStream(), _data);
        }

        return _loggingInputStream;
    }

    public byte[] getData() {
        if (_loggingInputStream != null) {
            return _data.toByteArray();
        }

        // No stream was ever requested, so nothing was read; an empty array is returned, not null.
        return new byte[0];
    }
}
