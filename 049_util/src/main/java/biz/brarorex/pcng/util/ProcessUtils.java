/*
 * Runs external commands and waits for them to finish. Each exec overload funnels into
 * execProcess, which logs the command line (with chosen arguments masked) and starts the process.
 * It then hands the process's three pipes to a ProcessStreamHandler, whose setters build unstarted
 * pump threads and whose start() launches them. After the process exits or times out, stop() joins
 * those pumps, so captured output is complete when exec returns. DefaultStreamHandler copies raw
 * bytes; LineStreamHandler decodes text with a charset and delivers it line by line.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.concurrent.Threads;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.LineHandler;
import biz.brarorex.pcng.util.io.NullOutputStream;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessUtils {

	private static final Logger logger = LoggerFactory.getLogger(ProcessUtils.class);


	private ProcessUtils() {
	}
	
	/**
	 * Runs with no input and with both output streams discarded.
	 */
	public static int exec(String[] cmdArray) throws IOException, InterruptedException {
		return exec(cmdArray, (InputStream)null, null, null);
	}

	/**
	 * Null stdout or stderr is replaced by a single shared NullOutputStream, so unwanted output is
	 * still drained rather than left in the pipe. Streams the caller passes in are closed by
	 * DefaultStreamHandler.stop once the process ends.
	 */
	public static int exec(final String[] cmdArray, @Nullable final InputStream stdin, @Nullable OutputStream stdout, @Nullable OutputStream stderr) throws IOException, InterruptedException {

		NullOutputStream devNull = stdout == null || stderr == null ? new NullOutputStream() : null;
		stdout = (stdout==null) ? devNull : stdout;
		stderr = (stderr==null) ? devNull : stderr;

		DefaultStreamHandler streamHandler = new DefaultStreamHandler(stdin, stdout, stderr);
		return exec(cmdArray, streamHandler);
	}

	public static int exec(String[] cmdArray, ProcessStreamHandler streamHandler) throws IOException, InterruptedException {
		return exec(cmdArray, streamHandler, null);
	}
	
	public static int exec(String[] cmdArray, ProcessStreamHandler streamHandler, @Nullable String[] env) throws IOException, InterruptedException {
		return exec(cmdArray, streamHandler, env, null);
	}
	
	/**
	 * Blocks until the process exits, then calls stop() so the pump threads have finished before
	 * the exit code is returned. The time logged covers both process start and the wait.
	 */
	public static int exec(String[] cmdArray, ProcessStreamHandler streamHandler, @Nullable String[] env, @Nullable boolean[] hideArgsInLogs) throws IOException, InterruptedException {

		long start = System.currentTimeMillis();
		Process proc = execProcess(cmdArray, streamHandler, env, hideArgsInLogs);

		int exitCode = proc.waitFor();
		
		long stop = System.currentTimeMillis();
				
		logger.debug("Exit code is {} and took {} ms running: {}", exitCode, (stop-start), cmdArray[0]);

		streamHandler.stop();

		return exitCode;
	}

	/**
	 * Unlike the other overloads, this one waits at most timeOutSec seconds. If the process is
	 * still running at that point, it is destroyed, its pumps are joined, and a TimeoutException
	 * is thrown instead of returning an exit code.
	 */
	public static int exec(String[] cmdArray, @Nullable boolean[] hideArgsInLogs, ProcessStreamHandler streamHandler, @Nullable String[] env, int timeOutSec) throws IOException, InterruptedException, TimeoutException {

		long start = System.currentTimeMillis();
		Process proc = execProcess(cmdArray, streamHandler, env, hideArgsInLogs);

		int exitCode = -1;
		if (proc.waitFor(timeOutSec, TimeUnit.SECONDS)) {
			exitCode = proc.exitValue();
			
			long stop = System.currentTimeMillis();
			logger.debug("Exit code for '{}' is: {}. Took {} ms.", cmdArray[0], exitCode, stop-start);
			streamHandler.stop();

			return exitCode;
		} else {
			logger.debug("Timeout exceeded executing {}", cmdArray[0]);
			proc.destroy();
			streamHandler.stop();
			throw new TimeoutException("Timeout exceeded executing "+cmdArray[0]);
		}
	}

	/**
	 * No stdin reader is given, so the process's input is closed at once. Output is decoded as
	 * UTF-8 and appended line by line to the given buffers.
	 */
	public static int execAndGetOutput(String[] cmdArray, StringBuffer stdout, StringBuffer stderr) throws IOException, InterruptedException {
		StringBufferLineHandler stdoutHandler = new StringBufferLineHandler(stdout);
		StringBufferLineHandler stderrHandler = new StringBufferLineHandler(stderr);
		
		LineStreamHandler streamHandler = new LineStreamHandler(null, stdoutHandler, stderrHandler, StandardCharsets.UTF_8);
		int exitCode = exec(cmdArray, streamHandler);
		return exitCode;
	}
	
	/**
	 * Same capture as the overload above, but bounded by timeOutSecs and with optional argument
	 * masking in the debug log.
	 */
	public static int execAndGetOutput(String[] cmdArray, @Nullable boolean[] hideArgsInLogs, StringBuffer stdout, StringBuffer stderr, int timeOutSecs) throws IOException, InterruptedException, TimeoutException {
		StringBufferLineHandler stdoutHandler = new StringBufferLineHandler(stdout);
		StringBufferLineHandler stderrHandler = new StringBufferLineHandler(stderr);
		
		LineStreamHandler streamHandler = new LineStreamHandler(null, stdoutHandler, stderrHandler, StandardCharsets.UTF_8);
		return exec(cmdArray, hideArgsInLogs, streamHandler, null, timeOutSecs);
	}

	private static Process execProcess(String[] cmdArray, ProcessStreamHandler streamHandler, @Nullable String[] env, @Nullable boolean[] hideArgsInLogs) throws IOException {

		// A null or zero-length command array is rejected with IllegalArgumentException before
		// anything is logged or started.
		Preconditions.checkArgument(ArrayUtils.isNotEmpty(cmdArray), "Exec command array is null or empty.");
		Preconditions.checkNotNull(streamHandler, "Null stream handler");
		
		if (logger.isDebugEnabled()) {
			
			String[] debugCmdArray;
			// Each true entry in hideArgsInLogs masks the argument at the same index in a copy of
			// the command. For example, {"tool","pw"} with {false,true} logs "tool <hidden>". The
			// real array passed to exec is untouched.
			if (hideArgsInLogs!=null && hideArgsInLogs.length>0) {
				
				debugCmdArray = cmdArray.clone();	
				for (int i=0; i<hideArgsInLogs.length; i++) {
					if (hideArgsInLogs[i]) {
						debugCmdArray[i] = "<hidden>";
					}
				}
			} else {
				debugCmdArray = cmdArray;
			}
			
			logger.debug("Execute: {}", org.apache.commons.lang.StringUtils.join(debugCmdArray, ' '));
		}
		
		Process proc = Runtime.getRuntime().exec(cmdArray, env);
		
		// The naming is crossed: the process's OutputStream is its stdin, and its InputStream is
		// its stdout. All three setters must run before start(), because they create the threads
		// that start() launches.
		streamHandler.setProcessInputStream(proc.getOutputStream());
		streamHandler.setProcessErrorStream(proc.getErrorStream());
		streamHandler.setProcessOutputStream(proc.getInputStream());

		streamHandler.start();
		
		return proc;
	}

	/**
	 * Callback contract used by execProcess. The three setters are called once after the process
	 * starts, then start(), and finally stop() after the process exits or times out.
	 */
	public interface ProcessStreamHandler {
		
		/** 
		 * Called when process starts to allow passing input into the process
		*/
		void setProcessInputStream(OutputStream processInput);
		
		/** 
		 * Called when process starts
		 */
		void setProcessErrorStream(InputStream processError);

		/** 
		 * Called when process starts
		 */
		void setProcessOutputStream(InputStream processOutput);

		/**
		 * Called when to start I/O monitors for streams
		 */
		void start();

		/**
		 * Called when to stop I/O monitors for streams
		 */
		void stop();
	}

	/**
	 * Holds up to three pump threads set by subclasses. Any thread left null, such as stdin when
	 * there is no input, is skipped by both start() and stop().
	 */
	public abstract static class AbstractStreamHandler implements ProcessStreamHandler {
		
		@Nullable
		private Thread _stdoutThread;
		
		@Nullable
		private Thread _stderrThread;

		@Nullable
		private Thread _stdinThread;
		
		@Override
		public void start() {

			if (_stdinThread != null) {
				_stdinThread.start();
			}
			if (_stdoutThread != null) {
				_stdoutThread.start();
			}
			if (_stderrThread != null) {
				_stderrThread.start();
			}
		}

		@Override
		public void stop() {

			if (_stdinThread != null) {
				Uninterruptibles.joinUninterruptibly(_stdinThread);
			}
			if (_stdoutThread != null) {
				Uninterruptibles.joinUninterruptibly(_stdoutThread);
			}
			if (_stderrThread != null) {
				Uninterruptibles.joinUninterruptibly(_stderrThread);
			}
		}

		/**
		 * @param stderrThread the _stderrThread to set
		 */
		void setStderrThread(Thread stderrThread) {
			_stderrThread = stderrThread;
		}
		
		/**
		 * @param stdinThread the _stdinThread to set
		 */
		void setStdinThread(Thread stdinThread) {
			_stdinThread = stdinThread;
		}
		
		/**
		 * @param stdoutThread the _stdoutThread to set
		 */
		void setStdoutThread(Thread stdoutThread) {
			_stdoutThread = stdoutThread;
		}
	}
	
	/**
	 * Pumps bytes between the process and caller-supplied streams, one thread per direction.
	 */
	public static class DefaultStreamHandler extends AbstractStreamHandler {

		@Nullable
		private final InputStream _stdin;
		private final OutputStream _stdout;
		private final OutputStream _stderr;

		public DefaultStreamHandler(@Nullable InputStream stdin, OutputStream stdout, OutputStream stderr) {
			_stdin = stdin;
			_stdout = stdout;
			_stderr = stderr;
		}

		@Override
		public void setProcessInputStream(OutputStream os) {
			if (_stdin != null) {
				setStdinThread(createStreamPump(_stdin, os, true, Thread.currentThread().getName()+" stdin"));
			} else {
				IOUtils.closeQuietly(os);
			}
		}
		
		@Override
		public void setProcessErrorStream(InputStream is) {
			setStderrThread(createStreamPump(is, _stderr, false, Thread.currentThread().getName()+" stderr"));
		}

		@Override
		public void setProcessOutputStream(InputStream is) {
			setStdoutThread(createStreamPump(is, _stdout, false, Thread.currentThread().getName()+" stdout"));
		}


		/**
		 * The thread name is derived from the calling thread plus a suffix, e.g. "main stdout".
		 * The source stream is closed when copying ends. IOException is only logged, so a broken
		 * pipe ends the pump quietly.
		 */
		Thread createStreamPump(final InputStream is, final OutputStream os, final boolean closeWhenExhausted, String pumpThreadName) {
			
			return Threads.unstarted(pumpThreadName, () -> {
				try  (InputStream stream = is) {
					IOUtils.copy(is, os, closeWhenExhausted);
				} catch (IOException e) {
					logger.debug("Ignored error", e);
				}
			});
		}
		
		@Override
		public void stop() {
			
			super.stop();
			IOUtils.closeQuietly(_stdin);
			IOUtils.closeQuietly(_stdout);
			IOUtils.closeQuietly(_stderr);
		}
	}

	/**
	 * Decodes process output with _charset and passes it line by line to LineHandlers; optional
	 * input text is encoded with the same charset.
	 */
	public static class LineStreamHandler extends AbstractStreamHandler {

		@Nullable
		private final Reader _stdin;
		private final LineHandler _stdout;
		private final LineHandler _stderr;
		private final Charset _charset;

		public LineStreamHandler(@Nullable Reader stdin, LineHandler stdout, LineHandler stderr, Charset charset) {
			_stdin = stdin;
			_stdout = stdout;
			_stderr = stderr;
			_charset = charset;
		}

		/**
		 * Uses the platform default charset.
		 */
		public LineStreamHandler(@Nullable Reader stdin, LineHandler stdout, LineHandler stderr) {
			this(stdin, stdout, stderr, Charset.defaultCharset());
		}

		@Override
		public void setProcessInputStream(OutputStream os) {
			if (_stdin != null) {
				setStdinThread(createReaderPump(_stdin, new OutputStreamWriter(os, _charset), true));
			} else {
				IOUtils.closeQuietly(os);
			}
		}
		
		@Override
		public void setProcessErrorStream(InputStream is) {
			setStderrThread(createLinePump(new InputStreamReader(is, _charset), _stderr, Thread.currentThread().getName()+" stderr"));
		}

		@Override
		public void setProcessOutputStream(InputStream is) {
			setStdoutThread(createLinePump(new InputStreamReader(is, _charset), _stdout, Thread.currentThread().getName()+" stdout"));
		}


		/**
		 * If a charset is used to create the inputReader then it should also
		 * be used to create the output writer passed to the line handler
		 */
		Thread createLinePump(final Reader inputReader, final LineHandler output, String pumpThreadName) {
			
			return Threads.unstarted(pumpThreadName, () -> {
				// The BufferedReader wraps the process stream's reader, so closing it at the end
				// also closes the process stream.
				try (BufferedReader reader = new BufferedReader(inputReader)) {
					IOUtils.copyLines(reader, output);
				} catch (IOException e) {
					logger.debug("Ignored error", e);
				}
			});
		}
		
		Thread createReaderPump(final Reader input, final Writer output, final boolean closeWhenExhausted) {

			return Threads.unstarted(Thread.currentThread().getName()+" stdin", () -> {
				
				try (Reader reader = input) {
					IOUtils.copy(input, output, closeWhenExhausted);
				}  catch (IOException e) {
					logger.debug("Ignored error", e);
				}
			});
		}
		
		@Override
		public void stop() {
			
			super.stop();
			IOUtils.closeQuietly(_stdin);
		}
	}


	/**
	 * Null and empty both give a pair of double quotes. Any other text is wrapped unchanged, so my
	 * file becomes "my file".
	 */
	public static String quoteArgument(@Nullable String argument) {

		if (argument == null || argument.isEmpty()) {
			return "\"\"";
		}

		return "\"" + argument + "\"";
	}

}
