/*
 * Captures a servlet response in memory instead of passing it to the client. Bytes written through
 * getOutputStream collect in a byte buffer that getData returns. Text written through getWriter
 * collects in a character buffer that toString returns. The mode field records which of the two
 * was asked for last.
 */
package biz.brarorex.pcng.web.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ApplicationResponseWrapper extends HttpServletResponseWrapper
{
	// these are package-private
	static int MODE_WRITER = 1;
	static int MODE_STREAM = 2;
	private final ByteArrayOutputStream output;
	final private CharArrayWriter myOut;
	/**
	 * Stays in writer mode until getOutputStream is called.
	 */
	private int mode = MODE_WRITER;

	public ApplicationResponseWrapper(HttpServletResponse response)
	{
		super(response);
		output = new ByteArrayOutputStream();
		myOut = new CharArrayWriter();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException
	{
		setMode(MODE_STREAM);
		// Every call builds a new stream, but all of them wrap the same byte buffer, so output
		// from repeated calls adds up.
		return (new FilterServletOutputStream(output));
	}

	@Override
	public PrintWriter getWriter() throws IOException
	{
		setMode(MODE_WRITER);
		// Every call builds a new PrintWriter over the same character buffer, and none of this
		// text shows up in getData.
		return (new PrintWriter(myOut));
	}

	public byte[] getData()
	{
		return output.toByteArray();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	public String toString()
	{
		return myOut.toString();
	}
}
