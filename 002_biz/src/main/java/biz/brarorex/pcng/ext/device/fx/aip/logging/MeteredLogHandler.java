/*
 * Writes formatted log records to a stream opened on first use and counts the bytes that pass
 * through it, handing over to a subclass once a byte limit is reached. The first publish calls
 * init, which gets the stream from the subclass's openStream and logs that the stream was opened.
 * Each record is then formatted, printed, flushed and checked against the limit.
 * MeteredPrintStream wraps a MeteredOutputStream so isOverSize can read the running count, and
 * publish, flush and close share the handler's lock.
 */
package biz.brarorex.pcng.ext.device.fx.aip.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class MeteredLogHandler extends BaseLogHandler {
	
	/**
	 * Null until the first publish opens it; while it is null, log and flush do nothing and
	 * isOverSize reports false.
	 */
	private volatile MeteredPrintStream _stream;
	
	static final Logger LOGGER = Logger.getLogger(
			MeteredLogHandler.class.getName()
	);
	
	final boolean _append;
	final int _limitBytes;
	
	/**
	 * Only stores the settings; no stream is opened until a record is published.
	 */
	MeteredLogHandler(final boolean aAppend, final int aLimitBytes) throws IOException {
		_append = aAppend;
		_limitBytes = aLimitBytes;
	}
	
	abstract MeteredPrintStream openStream(final boolean aAppend) throws IOException;
	
	public synchronized void publish(final LogRecord aRecord) {
		if(_stream == null) {
			try {
				init(_append);
			} catch(final IOException e) {
				System.err.println(this + ": Publish operation failed, cannot open stream: " + e);
				return;
			}
		}
		
		log(aRecord);
		flush();
		
		// The check comes after the flush, so the record that crosses the limit is still written
		// in full: with a limit of 1000, a count of 995 and a 10-byte record, the count reaches
		// 1005, the notice is written, and then sizeLimitExceeded runs.
		if(isOverSize()) {
			log(Level.ALL, this + " has exceeded maximum size: " + _limitBytes + "bytes");
			sizeLimitExceeded();
		}
	}
	
	void log(final Level aLevel, final String aMsg) {
		final LogRecord rec = new LogRecord(aLevel, aMsg);
		log(rec);
	}
	
	void log(final LogRecord aRec) {
		if(_stream != null) {
			_stream.print( getFormatter().format(aRec) );
		}
	}
	
	/**
	 * Called after a record has pushed the stream past the size limit.
	 */
	abstract void sizeLimitExceeded();
	
	void init(final boolean aAppend) throws IOException {
		_stream = openStream(aAppend);
		log(Level.ALL, "Open stream: " + _stream + ", append=" + aAppend);
	}
	
	public synchronized void close() throws SecurityException {
		log(Level.ALL, "Close stream: " + _stream);
		flush();
		if(_stream != null) {
			_stream.close();
		}
	}
	
	public synchronized void flush() {
		if(_stream != null) {
			_stream.flush();
		}
	}
	
	boolean isOverSize() {
		if(_stream != null) {
			final MeteredOutputStream out = _stream.getOutput();
			// A limit of zero or less turns the check off, and the count can start above zero
			// through the starting count given to MeteredOutputStream.
			return _limitBytes > 0 && out.written >= _limitBytes;
		} else {
			return false;
		}
	}
	
	public static class MeteredPrintStream extends PrintStream {
		
		final MeteredOutputStream _out;
		
		public MeteredPrintStream(final MeteredOutputStream aOut, final boolean aAutoFlush) {
			super(aOut, aAutoFlush);
			_out = aOut;
		}
		
		public MeteredOutputStream getOutput() { return _out; }
		
		public String toString() {
			final StringBuilder sb = new StringBuilder("MeteredPrintStream{");
			sb.append("_out=").append(_out);
			sb.append('}');
			return sb.toString();
		}
	}
	
	public static class MeteredOutputStream extends OutputStream {
		
		OutputStream out;
		long written;
		
		/**
		 * aStartingCount lets the count include bytes that were already in the destination before
		 * this stream was made.
		 */
		public MeteredOutputStream(final OutputStream aOutputStream, final long aStartingCount) {
			out = aOutputStream;
			written = aStartingCount;
		}
		
		public void write(final int aB) throws IOException {
			out.write(aB);
			++written;
		}
		
		/**
		 * Each write overload adds exactly the number of bytes it passes to the wrapped stream, so
		 * the count always equals the starting count plus all bytes written through it.
		 */
		public void write(final byte[] aBuff) throws IOException {
			out.write(aBuff);
			written += aBuff.length;
		}
		
		public void write(final byte[] aBuff, final int aOff, final int aLen) throws IOException {
			out.write(aBuff, aOff, aLen);
			written += aLen;
		}
		
		public void flush() throws IOException { out.flush(); }
		
		public void close() throws IOException { out.close(); }
		
		public String toString() {
			final StringBuilder sb = new StringBuilder("MeteredOutputStream{");
			sb.append("out=").append(out);
			sb.append(", written=").append(written);
			sb.append('}');
			return sb.toString();
		}
	}
	
}
