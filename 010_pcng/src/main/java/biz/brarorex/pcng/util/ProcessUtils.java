package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.LineHandler;
import biz.brarorex.pcng.util.io.NullOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handy process running related utility methods.
 */
public final class ProcessUtils {
    
    /**
     * One discard sink is shared by every call that drops output, so pump threads of concurrent
     * processes may write to it at the same time.
     */
    private static final Log logger = LogFactory.getLog(ProcessUtils.class);
    
    private static final OutputStream DEV_NULL = new NullOutputStream();

    private ProcessUtils() { }
    
    
    /**
     * Exec that just redirects process I/O to /dev/null
     * 
     * @param cmdArray
     *            command and arguments
     * @return exit code
     * @throws IOException
     * @throws InterruptedException
     */
    public static int exec(String[] cmdArray) throws IOException,
            InterruptedException {
        
        // A null stdin makes the default handler close the child's stdin at once, so a command
        // that reads input sees end of input instead of blocking.
        return exec(cmdArray, null, DEV_NULL, DEV_NULL);
    }

    /**
     * Simple exec that uses DefaultStreamHandler
     * 
     * @param cmdArray
     *            command and arguments
     * @param stdin
     *            input stream or null if none needed
     * @param stdout
     *            output stream or null (to send output to /dev/null)
     * @param stderr
     *            output stream or null (to send output to /dev/null)
     * @return process exit code
     * @throws IOException
     *             if cannot start process
     * @throws InterruptedException
     *             if waiting for the process gets interrupted
     */
    public static int exec(String[] cmdArray, @Nullable InputStream stdin,
            @Nullable OutputStream stdout, @Nullable OutputStream stderr)
            throws IOException, InterruptedException {
        
        // Pump threads copy into these streams, so they cannot be null; null maps to the discard
        // sink.
        if (stdout == null) {
            stdout = DEV_NULL;
        }
        if (stderr == null) {
            stderr = DEV_NULL;
        }
        return exec(cmdArray, new DefaultStreamHandler(stdin, stdout, stderr));
    }
    
    /**
     * Wrapper for {@link #exec(String[], ProcessStreamHandler, String[])} 
     *     with no environment variables (use the parent environment).
     * 
     * @param cmdArray
     *            command and arguments
     * @param streamHandler
     *            the process stream handler that will do the I/O you don't want to ignore
     * @return exit code
     * @throws IOException
     * @throws InterruptedException
     */
    public static int exec(String[] cmdArray, ProcessStreamHandler streamHandler) throws IOException,
            InterruptedException {

        return exec(cmdArray, streamHandler, null);
    }
    
    /**
     * Wrapper for {@link #exec(String[], ProcessStreamHandler, String[], boolean[])} 
     *     with no hiding of arguments in debug logs.
     * 
     * @param cmdArray
     *            command and arguments
     * @param streamHandler
     *            the process stream handler that will do the I/O you don't want to ignore
     * @param env
     *            the environment vars to use when starting the process
     * @return exit code
     * @throws IOException
     * @throws InterruptedException
     */
    public static int exec(String[] cmdArray, ProcessStreamHandler streamHandler, String[] env) throws IOException,
            InterruptedException {

        return exec(cmdArray, streamHandler, env, null);
    }

    /**
     * Executes process, then blocks until the process is finished. The
     * stream handler is responsible for dealing with stdin, stdout and stderr.
     * 
     * Threads will have absolute control over the streams when this exec
     * method returns, so caller ought not use them until the process is done
     * (which a thread may need to determine so set up its own waiting for
     * process to end code in another thread).
     * 
     * @param cmdArray
     *            command and arguments
     * @param streamHandler
     *            the process stream handler that will do the I/O you don't want to ignore
     * @param env
     *            the environment vars to use when starting the process
     * @param hideArgsInLogs
     *            if not null, hide (replace with "<hidden>") any corresponding
     *            arguments in the log output (when debugging enabled)
     * @return exit code
     * @throws IOException
     *             if an error occurs executing the process
     * @throws InterruptedException
     *             if waiting for the process gets interrupted
     */
    public static int exec(String[] cmdArray, ProcessStreamHandler streamHandler, String[] env, boolean[] hideArgsInLogs)
            throws IOException, InterruptedException {

        // Timing starts before launch, so the logged duration includes process creation.
        long start = System.currentTimeMillis();
        Process proc = execProcess(cmdArray, streamHandler, env, hideArgsInLogs);
        
        // The process can exit while pump threads are still draining buffered output.
        int exitCode = proc.waitFor();
        
        long stop = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("Exit code is " + exitCode + " and took "
                    + (stop - start) + " ms running: " + cmdArray[0]);
        }

        // Must follow waitFor: stop() joins the pump threads, so all output has reached the
        // caller's streams before the exit code is returned.
        streamHandler.stop();
        
        return exitCode;
    }
    
    /**
     * Executes process, then blocks, waiting up to the maximum time (timeout) for the process
     * to terminate. If the process has not terminated before the timeout, it is killed.
     * 
     * The caller is responsible for capturing stdout and stderr.
     * 
     * @param cmdArray
     *            Command and arguments
     * @param streamHandler
     *            the process stream handler that will do the I/O you don't want to ignore
     * @param env
     *            the environment vars to use when starting the process
     * @param timeOutSec
     *            the time to wait for process completion in seconds
     * @return exit code
     * @throws IOException
     *             If an error occurs executing the process
     * @throws InterruptedException
     *             If waiting for the process to complete gets interrupted (e.g. timeout exceeded)
     */
    public static int exec(String[] cmdArray, ProcessStreamHandler streamHandler, String[] env, int timeOutSec)
            throws IOException, InterruptedException {

        long start = System.currentTimeMillis();
        Process proc = execProcess(cmdArray, streamHandler, env, null);

        boolean hasCompleted = false;
        int exitCode = -1;
        // Sleeps before the first check, so even a fast command takes at least 500 ms. The timeout
        // is only tested at each poll, so timeOutSec 2 kills the process after roughly 2 to 2.5 s.
        while (!hasCompleted) {
            Thread.sleep(500);
            try {
                // exitValue throws IllegalThreadStateException while the process runs, and that is
                // the "not finished yet" signal.
                exitCode = proc.exitValue();
                hasCompleted = true;
            }
            catch (IllegalThreadStateException e) {
                // Process still running
                if (System.currentTimeMillis() > (start + (timeOutSec * 1000))) {
                    logger.debug("Timeout exceeded executing " + cmdArray[0]);
                    // On timeout the handler is never stopped; its pump threads are daemons, so
                    // they do not keep the JVM alive.
                    proc.destroy();
                    throw new InterruptedException("Timeout exceeded.");
                }
            }
        }

        long stop = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("Exit code for '" + cmdArray[0] + "' is: " + exitCode +
                    ". Took " + (stop - start) + " ms.");
        }

        streamHandler.stop();

        return exitCode;
    }

    /**
     * Launches the Process and performs some basic I/O setup, then returns it.
     * The I/O streams will have started but the caller is responsible for
     * detecting when the Process has exited (e.g. using process.waitFor()) and
     * for calling stop() on the handler.
     *
     * @param cmdArray
     *            Command and arguments
     * @param streamHandler
     *            The process stream handler that will do the I/O you don't want to ignore
     * @param env
     *            The environment vars to use when starting the process
     * @param hideArgsInLogs
     *            If not null, hide (replace with "<hidden>") any corresponding
     *            arguments in the log output (when debugging enabled)
     * @return The launched Process.
     * @throws IOException
     *             If an error occurs executing the process
     */
    private static Process execProcess(String[] cmdArray, ProcessStreamHandler streamHandler, String[] env, boolean[] hideArgsInLogs)
            throws IOException {

        Process proc = null;
        // Checked before the debug log, which reads cmdArray[0] and would fail on an empty array.
        if (cmdArray == null || cmdArray.length == 0) {
            throw new IllegalArgumentException("Exec command array is null or empty.");
        }
        if (streamHandler == null) {
            throw new IllegalArgumentException("Null stream handler");
        }

        if (logger.isDebugEnabled()) {
            String[] debugCmdArray;
            // Only a copy is masked, so the real command is unchanged. For example,
            // {"cmd","secret","x"} with {false,true} logs "cmd <hidden> x".
            if (hideArgsInLogs != null && hideArgsInLogs.length > 0) {
                debugCmdArray = cmdArray.clone();
                for (int i = 0; i < hideArgsInLogs.length; i++) {
                    if (hideArgsInLogs[i]) {
                        debugCmdArray[i] = "<hidden>";
                    }
                }
            } else {
                debugCmdArray = cmdArray;
            }
            logger.debug("Execute: " + org.apache.commons.lang.StringUtils.join(debugCmdArray, ' '));
        }

        // A null env makes the child inherit this process's environment.
        proc = Runtime.getRuntime().exec(cmdArray, env);

        // Names follow the child's view: getOutputStream feeds the child's stdin and
        // getInputStream carries its stdout. All three setters must run before start(), because
        // they create the threads that start() launches.
        streamHandler.setProcessInputStream(proc.getOutputStream());
        streamHandler.setProcessErrorStream(proc.getErrorStream());
        streamHandler.setProcessOutputStream(proc.getInputStream());
        streamHandler.start();
        return proc;
    }

    /**
     * Returns the argument wrapped in double quotes to avoid issues when running with a process.
     * 
     * @param argument
     * @return the quoted argument
     */
    public static String quoteArgument(String argument) {
        // Null or empty becomes "" so the argument still takes a position. Otherwise it is wrapped
        // as is, so a b becomes "a b".
        if (argument == null || argument.length() == 0) {
            return "\"\"";
        }
        return new StringBuilder()
          .append('"')
          .append(argument)
          .append('"').toString();
    }
    
    
    /**
     * Handles a background process's I/O. Implementations create a
     * {@link Thread} to consume each process stream. They do not need to
     * wait for the process to exit, since the creator of the process will
     * wait for it to exit or time out.
     * 
     * Implementors of this interface are advised to extend
     * {@link AbstractStreamHandler}.
     */
    public interface ProcessStreamHandler {
    
        /**
         * Receives a stream to send input to the process.
         * 
         * @param processIn
         *            to send input to the process
         * @throws IOException
         */
        void setProcessInputStream(OutputStream processIn) throws IOException;
    
        /**
         * Receives a stream from the process to process sent data.
         * 
         * @param processError
         *            Error output of process
         * @throws IOException
         */
        void setProcessErrorStream(InputStream processError) throws IOException;
    
        /**
         * Receives a stream from the process to process sent data.
         * 
         * @param processOut
         *            Standard output of process
         * @throws IOException
         */
        void setProcessOutputStream(InputStream processOut) throws IOException;
        
        /**
         * Indicates handler is ready to start handling I/O streams.
         */
        void start();
        
        /**
         * Stops and cleans up handler resources modified in start().
         */
        void stop();
        
    }
    
    
    /**
     * Handy base implementation for {@link ProcessStreamHandler}s.
     */
    public static abstract class AbstractStreamHandler implements ProcessStreamHandler {

        @Nullable
        private Thread _stdoutThread;    
        @Nullable
        private Thread _stderrThread;    
        @CheckForNull
        private Thread _stdinThread;

        /**
         * The stdin thread is optional. The stdout and stderr threads must already be set, which
         * execProcess does through the setters before calling start().
         */
        public void start() {
            if (_stdinThread != null) {
                _stdinThread.start();
            }
            _stdoutThread.start();
            _stderrThread.start();
        }

        /**
         * Joins have no timeout; each one returns when its pump reaches end of stream, which
         * happens once the process closes its pipes. An interrupt during one join is logged, and
         * the remaining joins still run.
         */
        public void stop() {
            if (_stdinThread != null) {
                try {
                    _stdinThread.join();
                } catch (InterruptedException ie) {
                    logger.debug("Ignored error", ie);
                }
            }

            try {
                _stdoutThread.join();
            } catch (InterruptedException ie) {
                // Ignore
                logger.debug("Ignored error", ie);
            }

            try {
                _stderrThread.join();
            } catch (InterruptedException ie) {
                // Ignore
                logger.debug("Ignored error", ie);
            }
        }

        public Thread getStderrThread() {
            return _stderrThread;
        }
        public void setStderrThread(Thread stderrThread) {
            _stderrThread = stderrThread;
        }

        @CheckForNull
        public Thread getStdinThread() {
            return _stdinThread;
        }
        public void setStdinThread(Thread stdinThread) {
            _stdinThread = stdinThread;
        }

        public Thread getStdoutThread() {
            return _stdoutThread;
        }
        public void setStdoutThread(Thread stdoutThread) {
            _stdoutThread = stdoutThread;
        }

    }    
    
    
    /**
     * Runs on pumping threads using {@link IOUtils}.
     * 
     * @see ProcessStreamHandler#setProcessInputStream(OutputStream)
     */
    public static class DefaultStreamHandler extends AbstractStreamHandler {
        @CheckForNull
        private InputStream _stdin;
        private OutputStream _stdout;
        private OutputStream _stderr;

        /**
         * Creates a new stream handler.
         * 
         * @param stdoutStream
         *            receives the stdout of the process
         * @param stderrStream
         *            receives the stderr of the process
         * @param stdinStream
         *            is used as the data feed to the processes stdin
         */
        public DefaultStreamHandler(@Nullable InputStream stdinStream, OutputStream stdoutStream, OutputStream stderrStream) {
            
            _stdin = stdinStream;
            _stdout = stdoutStream;
            _stderr = stderrStream;
        }
        
        /**
         * Only the child's stdin is closed when its source runs out (closeWhenExhausted true), so
         * the child sees end of input. The caller's stdout and stderr are never closed, which
         * keeps the shared discard sink and caller-owned streams usable.
         */
        public void setProcessInputStream(OutputStream os) throws IOException {
            if (_stdin != null) {
                // Pump threads are named after the calling thread plus a suffix, so their log
                // lines can be traced to the exec caller.
                setStdinThread(createStreamPump(_stdin, os, true, Thread.currentThread().getName() + " stdin"));
            } else {
                // With no input, the child's stdin is closed immediately so the child is not left
                // waiting on it.
                try {
                    os.close();
                } catch (IOException ioe) { /* ignore */ }
            }
        }

        public void setProcessErrorStream(InputStream is) throws IOException {
            setStderrThread(createStreamPump(is, _stderr, false, Thread.currentThread().getName() + " stderr"));
        }

        public void setProcessOutputStream(InputStream is) throws IOException {
            setStdoutThread(createStreamPump(is, _stdout, false, Thread.currentThread().getName() + " stdout"));
        }

        protected Thread createStreamPump(final InputStream is, final OutputStream os, final boolean closeWhenExhausted, String pumpThreadName) {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        IOUtils.copy(is, os, closeWhenExhausted);
                    } catch (IOException e) {
                        logger.debug("Ignored error", e);
                    }
                }
            }, pumpThreadName);
            
            // Daemon, so a pump stuck on a stream cannot keep the JVM running.
            t.setDaemon(true);
            return t;
        }
    }
    
    
    /**
     * Runs on pumping threads using {@link IOUtils}.
     * 
     * @see ProcessStreamHandler#setProcessInputStream(OutputStream)
     */
    public static class LineStreamHandler extends AbstractStreamHandler {
        @CheckForNull
        private Reader _stdin;
        private LineHandler _stdout;
        private LineHandler _stderr;
        private Charset _charset;

        /**
         * Creates a new stream handler using the given characterset to read the streams of characters from the process.
         * 
         * @param stdoutLineHandler
         *            receives the stdout lines of the process
         * @param stderrLineHandler
         *            receives the stderr lines of the process
         * @param stdinReader
         *            is used as the data feed to the processes stdin
         * @param charset
         *            used to read the process' streams of characters
         */
        public LineStreamHandler(@Nullable Reader stdinReader, LineHandler stdoutLineHandler, LineHandler stderrLineHandler, Charset charset) {
            
            _stdin = stdinReader;
            _stdout = stdoutLineHandler;
            _stderr = stderrLineHandler;
            _charset = charset;
        }
        
        /**
         * Creates a new stream handler using the platform default characterset to read the streams of characters from the process.
         * @param stdoutLineHandler
         *            receives the stdout lines of the process
         * @param stderrLineHandler
         *            receives the stderr lines of the process
         * @param stdinReader
         *            is used as the data feed to the processes stdin
         */
        public LineStreamHandler(Reader stdinReader, LineHandler stdoutLineHandler, LineHandler stderrLineHandler) {
            
            // Same as the other constructor, but uses the platform default charset for both
            // reading and writing.
            _stdin = stdinReader;
            _stdout = stdoutLineHandler;
            _stderr = stderrLineHandler;
            _charset = Charset.defaultCharset();
        }

        /**
         * Unlike DefaultStreamHandler, a null stdin leaves the child's stdin open.
         */
        public void setProcessInputStream(OutputStream os) throws IOException {
            if (_stdin != null) {
                setStdinThread(createReaderPump(_stdin,
                        new OutputStreamWriter(os, _charset), true));
            }
        }

        public void setProcessErrorStream(InputStream is) throws IOException {
            setStderrThread(createLinePump(
                    new InputStreamReader(is, _charset), _stderr, Thread
                            .currentThread().getName()
                            + " stderr"));
        }

        public void setProcessOutputStream(InputStream is) throws IOException {
            setStdoutThread(createLinePump(
                    new InputStreamReader(is, _charset), _stdout, Thread
                            .currentThread().getName()
                            + " stdout"));
        }

        /**
         * The reader is wrapped in a BufferedReader so IOUtils.copyLines can pass each line of the
         * process output to the handler.
         */
        protected Thread createLinePump(final Reader inputReader,
                final LineHandler output, String pumpThreadName) {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        BufferedReader reader = new BufferedReader(inputReader);
                        IOUtils.copyLines(reader, output);
                    } catch (IOException e) {
                        logger.debug("Ignored error", e);
                    }
                }
            }, pumpThreadName);

            t.setDaemon(true);
            return t;
        }

        protected Thread createReaderPump(final Reader input,
                final Writer output, final boolean closeWhenExhausted) {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        IOUtils.copy(input, output, closeWhenExhausted);
                    } catch (IOException e) {
                        logger.debug("Ignored error", e);
                    }
                }
            }, Thread.currentThread().getName() + " stdin");
            
            t.setDaemon(true);
            return t;
        }
    }
    
}
