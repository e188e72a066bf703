package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.LineHandler;
import biz.brarorex.pcng.util.io.NullOutputStream;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.base.Preconditions;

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

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for executing processes.
 */
public final class ProcessUtils
{
    /**
     * Application log.
     */
    private static final Logger logger =
            LoggerFactory.getLogger ( ProcessUtils.class );

    private ProcessUtils ()
    {

    }

    /**
     * Runs the command with stdin closed and both outputs drained and discarded, then returns the
     * exit code.
     */
    public static int exec ( final String [] cmdArray )
            throws IOException, InterruptedException
    {
        // The cast picks the stream overload, because a bare null third argument would also fit
        // the String[] env parameter of the handler overload.
        return exec ( cmdArray, ( InputStream ) null, null, null );
    }

    /**
     * A null stdin closes the child's stdin at once. A null stdout or stderr is still read to the
     * end and thrown away, so the child never stalls on a full pipe.
     */
    public static int exec ( final String [] cmdArray,
            @Nullable final InputStream stdin,
            @Nullable OutputStream stdout,
            @Nullable OutputStream stderr )
                    throws IOException, InterruptedException
    {
        // One discard stream serves whichever of stdout and stderr was left null.
        NullOutputStream devNull = null;
        if ( stdout == null || stderr == null )
        {
            devNull = new NullOutputStream ();
        }

        if ( stdout == null )
        {
            stdout = devNull;
        }

        if ( stderr == null )
        {
            stderr = devNull;
        }
        // The handler takes over the given streams and closes them once the process has exited.
        return exec ( cmdArray, new DefaultStreamHandler ( stdin, stdout, stderr ) );
    }

    /**
     * Execute processes. Invokes a sub process and hands its streams to the
     * supplied stream handler.
     *
     * @param cmdArray
     *            Command attributes to execute.
     *
     * @param streamHandler
     *            Handler for the sub process's stdin, stdout and stderr.
     *
     * @return The exit code of the process.
     *
     * @throws IOException
     *             I/O related errors.
     *
     * @throws InterruptedException
     *             If interrupted while waiting.
     */
    public static int exec ( final String [] cmdArray,
            final ProcessStreamHandler streamHandler )
                    throws IOException, InterruptedException
    {
        return exec ( cmdArray, streamHandler, null );
    }

    /**
     * Execute processes. Invokes a sub process with the optional environment
     * and hands its streams to the supplied stream handler.
     *
     * @param cmdArray
     *            Command attributes to execute.
     *
     * @param streamHandler
     *            Handler for the sub process's stdin, stdout and stderr.
     *
     * @param env
     *            The environment to set for the process. May be null.
     *
     * @return The exit code of the process.
     *
     * @throws IOException
     *             I/O related errors.
     *
     * @throws InterruptedException
     *             If interrupted while waiting.
     */
    public static int exec ( final String [] cmdArray,
            final ProcessStreamHandler streamHandler,
            @Nullable final String [] env )
                    throws IOException, InterruptedException
    {
        return exec ( cmdArray, streamHandler, env, null );
    }

    /**
     * Execute processes. Invokes a sub process with the optional environment
     * and hands its streams to the supplied stream handler.
     *
     * @param cmdArray
     *            Command attributes to execute.
     *
     * @param streamHandler
     *            Handler for the sub process's stdin, stdout and stderr.
     *
     * @param env
     *            The environment to set for the process. May be null.
     *
     * @param hideArgsInLogs
     *            Mark command arguments to hide in logs.
     *
     * @return The exit code of the process.
     *
     * @throws IOException
     *             I/O related errors.
     *
     * @throws InterruptedException
     *             If interrupted while waiting.
     */
    public static int exec ( final String [] cmdArray,
            final ProcessStreamHandler streamHandler,
            @Nullable final String [] env,
            @Nullable final boolean [] hideArgsInLogs )
                    throws IOException, InterruptedException
    {
        final long start = System.currentTimeMillis ();

        // execProcess has already started the pump threads, so output is consumed while waitFor
        // blocks.
        final Process proc = execProcess ( cmdArray, streamHandler, env, hideArgsInLogs );

        // Wait for the process to finish.
        final int exitCode = proc.waitFor ();

        final long stop = System.currentTimeMillis ();
        if ( logger.isDebugEnabled () )
        {
            // Only the program name is logged here, so arguments marked hidden never reach this
            // line.
            logger.debug ( "Exit code is {} and took {} ms running: {}", exitCode,
                    ( stop - start ), cmdArray [ 0 ] );
        }

        // Joins the pump threads, so all output has reached the sinks before the exit code is
        // returned.
        streamHandler.stop ();

        return exitCode;
    }

    /**
     * Execute processes, destroying the process if it runs longer than the
     * given timeout.
     *
     * @param cmdArray
     * @param hideArgsInLogs
     * @param streamHandler
     * @param env
     * @param timeOutSec
     * @return The exit code of the process.
     * @throws IOException
     * @throws InterruptedException
     */
    public static int exec ( final String [] cmdArray,
            @Nullable final boolean [] hideArgsInLogs,
            final ProcessStreamHandler streamHandler,
            @Nullable final String [] env,
            final int timeOutSec )
                    throws IOException, InterruptedException
    {
        // Polls instead of blocking so the child can be destroyed once timeOutSec has passed.
        final long start = System.currentTimeMillis ();

        final Process proc = execProcess ( cmdArray, streamHandler, env, hideArgsInLogs );

        // Just wait for the process to finish.
        boolean hasCompleted = false;
        int exitCode = -1;
        while ( !hasCompleted )
        {
            // The first check comes after a 500 ms sleep. Even a quick process takes at least that
            // long, and the timeout is only noticed to within about 500 ms.
            Thread.sleep ( 500 );
            try
            {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // which is the signal to keep polling.
                exitCode = proc.exitValue ();
                hasCompleted = true;
            }
            catch ( final IllegalThreadStateException e )
            {
                // timeOutSec * 1000 is int arithmetic, so timeOutSec must stay below 2147484 to
                // keep the product positive. A zero or negative timeout ends the run at the first
                // poll unless the process has already exited.
                if ( System.currentTimeMillis () > ( start + ( timeOutSec * 1000 ) ) )
                {
                    // Timeout.
                    logger.debug ( "Timeout exceeded executing " + cmdArray [ 0 ] );
                    proc.destroy ();
                    // The stream handler is stopped on this path too, so its pump threads are
                    // joined and its streams released before the exception leaves.
                    streamHandler.stop ();
                    throw new InterruptedException ( "Timeout exceeded." );
                }
            }
        }

        final long stop = System.currentTimeMillis ();
        if ( logger.isDebugEnabled () )
        {
            logger.debug ( "Exit code for '{}' is: {}. Took {} ms.", cmdArray [ 0 ], exitCode,
                    stop - start );
        }

        streamHandler.stop ();

        return exitCode;
    }

    /**
     * Execute a process and collect its output lines.
     *
     * @param cmdArray
     * @param stdout
     * @param stderr
     * @return The exit code of the process.
     * @throws IOException
     * @throws InterruptedException
     */
    static int execAndGetOutput ( final String [] cmdArray, final StringBuffer stdout,
            final StringBuffer stderr )
                    throws IOException, InterruptedException
    {
        // Each buffer receives its stream's lines through a StringBufferLineHandler. The child's
        // output is decoded as UTF-8 and its stdin is closed at once.
        final StringBufferLineHandler stdoutHandler = new StringBufferLineHandler ( stdout );
        final StringBufferLineHandler stderrHandler = new StringBufferLineHandler ( stderr );

        return exec ( cmdArray, new LineStreamHandler ( null, stdoutHandler, stderrHandler,
                StandardCharsets.UTF_8 ) );
    }

    private static Process execProcess ( final String [] cmdArray,
            final ProcessStreamHandler streamHandler,
            @Nullable final String [] env,
            @Nullable final boolean [] hideArgsInLogs )
                    throws IOException
    {
        // These checks run before anything is spawned, so a bad call starts no process and no pump
        // threads.
        Preconditions.checkArgument ( ArrayUtils.isNotEmpty ( cmdArray ), "Exec command array is null or empty." );
        Preconditions.checkNotNull ( streamHandler, "Null stream handler" );

        if ( logger.isDebugEnabled () )
        {
            String [] debugCmdArray;
            // Flag i hides cmdArray[i]. A shorter flag array leaves the rest visible, and one
            // longer than cmdArray fails with ArrayIndexOutOfBoundsException.
            if ( hideArgsInLogs != null && hideArgsInLogs.length > 0 )
            {
                // Masking is done on a copy so the command actually run keeps its real arguments.
                debugCmdArray = cmdArray.clone ();
                for ( int i = 0; i < hideArgsInLogs.length; ++i )
                {
                    if ( hideArgsInLogs [ i ] )
                    {
                        debugCmdArray [ i ] = "<hidden>";
                    }
                }
            }
            else
            {
                debugCmdArray = cmdArray;
            }

            logger.debug ( "Execute: {}", org.apache.commons.lang.StringUtils.join ( debugCmdArray, ' ' ) );
        }

        // A null env makes the child inherit this JVM's environment.
        final Process proc = Runtime.getRuntime ().exec ( cmdArray, env );

        // Process naming is from this side: the process output stream is the child's stdin, and
        // getInputStream is its stdout.
        streamHandler.setProcessInputStream ( proc.getOutputStream () );
        streamHandler.setProcessErrorStream ( proc.getErrorStream () );
        streamHandler.setProcessOutputStream ( proc.getInputStream () );
        // All three streams are handed over before start, so every pump thread exists when start
        // runs.
        streamHandler.start ();

        return proc;
    }

    /**
     * Quotes a command line argument.
     *
     * @param argument
     *            Argument to quote.
     *
     * @return Quoted argument.
     */
    public static String quoteArgument ( @Nullable final String argument )
    {
        // Null and empty both become a pair of double quotes, so the argument still takes a slot.
        // Quote characters inside the argument are kept unchanged.
        if ( argument == null || argument.length () == 0 )
        {
            return "\"\"";
        }

        return '"' + argument + '"';
    }

    /**
     * ProcessUtils calls these in a fixed order: the three setters once each, then start, then
     * stop after the process has exited.
     */
    public interface ProcessStreamHandler
    {
        void setProcessInputStream ( OutputStream os ) throws IOException;

        void setProcessErrorStream ( InputStream is ) throws IOException;

        void setProcessOutputStream ( InputStream is ) throws IOException;

        void start ();

        void stop ();
    }

    /**
     * A thread left unset means no pump for that stream, and start and stop skip it.
     */
    public abstract static class AbstractStreamHandler
            implements ProcessStreamHandler
    {
        @Nullable
        private Thread _stdoutThread;

        @Nullable
        private Thread _stderrThread;

        @Nullable
        private Thread _stdinThread;

        public AbstractStreamHandler ()
        {
        }

        @Override
        public void start ()
        {
            if ( _stdinThread != null )
            {
                _stdinThread.start ();
            }

            if ( _stdoutThread != null )
            {
                _stdoutThread.start ();
            }

            if ( _stderrThread != null )
            {
                _stderrThread.start ();
            }
        }

        /**
         * An interrupt during one join is logged and the remaining joins still run. The thread's
         * interrupt flag is not restored.
         */
        @Override
        public void stop ()
        {
            if ( _stdinThread != null )
            {
                try
                {
                    _stdinThread.join ();
                }
                catch ( final InterruptedException e )
                {
                    logger.debug ( "Ignored error", e );
                }
            }

            if ( _stdoutThread != null )
            {
                try
                {
                    _stdoutThread.join ();
                }
                catch ( final InterruptedException e )
                {
                    logger.debug ( "Ignored error", e );
                }
            }

            if ( _stderrThread != null )
            {
                try
                {
                    _stderrThread.join ();
                }
                catch ( final InterruptedException e )
                {
                    logger.debug ( "Ignored error", e );
                }
            }
        }

        /**
         * @param stderrThread
         *            The _stderrThread to set.
         */
        void setStderrThread ( final Thread stderrThread )
        {
            _stderrThread = stderrThread;
        }

        /**
         * @param stdinThread
         *            The _stdinThread to set.
         */
        void setStdinThread ( final Thread stdinThread )
        {
            _stdinThread = stdinThread;
        }

        /**
         * @param stdoutThread
         *            The _stdoutThread to set.
         */
        void setStdoutThread ( final Thread stdoutThread )
        {
            _stdoutThread = stdoutThread;
        }
    }

    public static class DefaultStreamHandler
            extends
            AbstractStreamHandler
    {
        @Nullable
        private final InputStream _stdin;

        private final OutputStream _stdout;

        private final OutputStream _stderr;

        DefaultStreamHandler ( @Nullable final InputStream stdin,
                final OutputStream stdout,
                final OutputStream stderr )
        {
            super ();
            _stdin = stdin;
            _stdout = stdout;
            _stderr = stderr;
        }

        @Override
        public void setProcessInputStream ( final OutputStream os )
        {
            // With no input, closing the child's stdin gives a child that reads stdin an end of
            // input instead of leaving it waiting.
            if ( _stdin != null )
            {
                // Only this pump passes true, ending the child's input once the caller's stream is
                // exhausted. The output sinks stay open until stop closes them.
                setStdinThread ( createStreamPump ( _stdin,
                        os,
                        true,
                        Thread.currentThread ().getName () + " stdin" ) );
            }
            else
            {
                IOUtils.closeQuietly ( os );
            }
        }

        @Override
        public void setProcessErrorStream ( final InputStream is )
        {
            setStderrThread ( createStreamPump ( is,
                    _stderr,
                    false,
                    Thread.currentThread ().getName () + " stderr" ) );
        }

        @Override
        public void setProcessOutputStream ( final InputStream is )
        {
            setStdoutThread ( createStreamPump ( is,
                    _stdout,
                    false,
                    Thread.currentThread ().getName () + " stdout" ) );
        }

        Thread createStreamPump ( final InputStream is,
                final OutputStream os,
                final boolean closeWhenExhausted,
                final String pumpThreadName )
        {
            final Thread thread = new Thread ( () ->
            {
                // Closes the source when the copy ends or fails: the child's stdout or stderr, or
                // the caller's stdin for the stdin pump.
                try ( InputStream stream = is )
                {
                    IOUtils.copy ( is, os, closeWhenExhausted );
                }
                catch ( final IOException e )
                {
                    logger.debug ( "Ignored error", e );
                }
            }, pumpThreadName );
            // Daemon, so a pump blocked on a stream does not keep the JVM running.
            thread.setDaemon ( true );
            return thread;
        }

        @Override
        public void stop ()
        {
            // Pumps are joined before the streams are closed, so no sink is closed while a pump
            // still writes to it.
            super.stop ();

            // Caller-supplied streams are closed here, so the handler owns them from construction
            // on.
            IOUtils.closeQuietly ( _stdin );
            IOUtils.closeQuietly ( _stdout );
            IOUtils.closeQuietly ( _stderr );
        }
    }

    public static class LineStreamHandler
            extends
            AbstractStreamHandler
    {
        @Nullable
        private final Reader _stdin;

        private final LineHandler _stdout;

        private final LineHandler _stderr;

        private final Charset _charset;

        /**
         * Create a LineStreamHandler with separate output streams.
         *
         * @param stdin
         *            Reader to copy from, or null.
         * @param stdout
         *            LineHandler to copy process stdout lines to.
         * @param stderr
         *            LineHandler to copy process stderr lines to.
         * @param charset
         *            Charset to use. Must be provided and it should match
         *            process encoding.
         */
        public LineStreamHandler (
                @Nullable final Reader stdin,
                final LineHandler stdout,
                final LineHandler stderr,
                final Charset charset )
        {
            // The charset is used in both directions: it encodes stdin text for the child and
            // decodes the child's stdout and stderr.
            super ();
            _stdin = stdin;
            _stdout = stdout;
            _stderr = stderr;
            _charset = charset;
        }

        /**
         * Create a LineStreamHandler with separate output streams and using the
         * platform's {@link Charset#defaultCharset} encoding.
         *
         * @param stdin
         *            Reader to copy from, or null.
         * @param stdout
         *            LineHandler to copy process stdout lines to.
         * @param stderr
         *            LineHandler to copy process stderr lines to.
         */
        public LineStreamHandler (
                @Nullable final Reader stdin,
                final LineHandler stdout,
                final LineHandler stderr )
        {
            // The platform default charset only suits children that write in that same encoding.
            this ( stdin, stdout, stderr, Charset.defaultCharset () );
        }

        @Override
        public void setProcessInputStream ( final OutputStream os )
        {
            if ( _stdin != null )
            {
                // Chars from the reader are encoded with the handler's charset before reaching the
                // child.
                setStdinThread (
                        createReaderPump ( _stdin, new OutputStreamWriter ( os, _charset ), true ) );
            }
            else
            {
                IOUtils.closeQuietly ( os );
            }
        }

        @Override
        public void setProcessErrorStream ( final InputStream is )
        {
            setStderrThread ( createLinePump ( new InputStreamReader ( is, _charset ),
                    _stderr,
                    Thread.currentThread ().getName () + " stderr" ) );
        }

        @Override
        public void setProcessOutputStream ( final InputStream is )
        {
            setStdoutThread ( createLinePump ( new InputStreamReader ( is, _charset ),
                    _stdout,
                    Thread.currentThread ().getName () + " stdout" ) );
        }

        Thread createLinePump ( final Reader inputReader,
                final LineHandler output,
                final String pumpThreadName )
        {
            final Thread thread = new Thread ( () ->
            {
                // Closing the BufferedReader also closes the wrapped reader and the child's stream
                // beneath it.
                try ( BufferedReader reader = new BufferedReader ( inputReader ) )
                {
                    IOUtils.copyLines ( reader, output );
                }
                catch ( final IOException e )
                {
                    logger.debug ( "Ignored error", e );
                }
            }, pumpThreadName );
            thread.setDaemon ( true );
            return thread;
        }

        Thread createReaderPump ( final Reader input,
                final Writer output,
                final boolean closeWhenExhausted )
        {
            final Thread thread = new Thread ( () ->
            {
                try ( Reader reader = input )
                {
                    IOUtils.copy ( input, output, closeWhenExhausted );
                }
                catch ( final IOException e )
                {
                    logger.debug ( "Ignored error", e );
                }
            }, Thread.currentThread ().getName () + " stdin" );
            thread.setDaemon ( true );
            return thread;
        }

        @Override
        public void stop ()
        {
            super.stop ();

            // Only the stdin reader is closed here, and the LineHandlers are left to their owners.
            IOUtils.closeQuietly ( _stdin );
        }
    }
}
