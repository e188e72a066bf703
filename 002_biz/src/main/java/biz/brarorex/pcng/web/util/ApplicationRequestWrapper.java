/*
 * Wraps an HTTP request so that body bytes read through getInputStream are also copied into a
 * memory buffer, which getData returns afterwards.
 */
package biz.brarorex.pcng.web.util;

import com.papercut.server.lang.servlet.ProxyServletInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ApplicationRequestWrapper extends HttpServletRequestWrapper
{
	private ServletInputStream _loggingInputStream;
	private final ByteArrayOutputStream _data = new ByteArrayOutputStream();

	public ApplicationRequestWrapper(HttpServletRequest req)
	{
		super(req);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException
	{
		// The proxy stream is created once, and the same instance is returned on every call, so
		// every read appends to the one shared buffer.
		if (_loggingInputStream == null)
		{
			_loggingInputStream = new ProxyServletInputStream(super.getInputStream(), _data);
		}
		return _loggingInputStream;
	}

	public byte[] getData()
	{
		// Returns an empty array if nothing ever asked for the input stream.
		if (_loggingInputStream != null)
		{
			return _data.toByteArray();
		}
		return new byte[] {};
	}
}
