/*
 * Parses a log file line by line into per-user network usage, optionally tailing it for appended
 * lines until stopped. parseLog validates its inputs, opens a LogFileReader at the saved position
 * and runs doLogProcessing, which hands each trimmed, non-blank line to the configured
 * LogLineParser and passes the result to trackUsageData. Per-user byte totals collect in
 * _usageData, and the users seen in the current time period collect in _timePeriodUsers. A change
 * of period, or an outside call to commitCurrentTimePeriodData, counts one period for each of
 * those users. Processing one line, committing and taking the state all lock
 * _readAndProcessLineLock, so other threads can call those methods while parsing runs.
 */
package biz.brarorex.pcng.net;

import biz.brarorex.pcng.net.parser.LogLineParser;
import biz.brarorex.pcng.net.parser.ParsedLineData;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogParser
{
    // =======================================
    //
    // Constants
    //
    // =======================================

    public enum Mode
    {
        /**
         * TEST also keeps each parse error in _parseErrors for getErrors and the summary;
         * PRODUCTION only logs them.
         */
        PRODUCTION, TEST
    }

    // =======================================
    //
    // Internal vars
    //
    // =======================================

    private static final Log logger = LogFactory.getLog(LogParser.class);

    // User data shared between the logline parsers and the main/commit methods.
    private Set<String> _timePeriodUsers = new HashSet<String>(100);
    /**
     * Totals per user name, gathered since the last call to
     * getParserStateAndClearCurrentUsageData.
     */
    private Map<String, UserNetData> _usageData = new HashMap<String, UserNetData>(100);
    /**
     * Filled only in TEST mode, and never cleared here.
     */
    private List<ParseError> _parseErrors = new ArrayList<ParseError>();
    /**
     * Optional; while it is null, setParserStatus skips building messages.
     */
    private ParserStatusHandler _statusHandler = null;

    private Mode _mode = Mode.PRODUCTION;

    /**
     * Id of the period that _timePeriodUsers belongs to, computed as line time divided by period
     * length; 0 means no line has set it yet, so the first change of period commits nothing.
     */
    private long _currentTimePeriodId = 0;
    /**
     * Time of the last commit, which isCommitOfTimePeriodDataOverdue measures against.
     */
    private long _lastTimePeriodCommit = System.currentTimeMillis();

    // NOTE: Current state is part of the class (e.g. _reader) as well
    // as passed round during parsing. If you want to know the current
    // parse state I suggest calling getParseSummary().

    private final Object _readAndProcessLineLock = new Object();
    /**
     * Monitor for the wait between tailing passes; stopParsing notifies on it.
     */
    private final Object _stopLock = new Object();
    
    /**
     * Period length in milliseconds, derived from the config's seconds.
     */
    private int _timePeriodMillis = 0;
    private LogFileReader _reader;
    private LogLineParser _lineParser;
    private String _logFileName;
    /**
     * While set, lines are parsed but neither counted nor tracked, until the first pass reaches
     * end of file.
     */
    private volatile boolean _startProcessingAtEndOfFile = false;
    /**
     * Position saved when the last parse ended; used once _reader is null.
     */
    private LogFileReader.FilePosition _lastFilePosition;
    private volatile boolean _currentlyParsing = false;
    /**
     * Volatile because stopParsing clears it from another thread while the parse loop reads it.
     */
    volatile private boolean _continueTailingLogFile = true;

    /**
     * Blocks until the file has been read once, or with tailing until stopParsing is called. Any
     * failure is rethrown wrapped in ApplicationException; either way the reader is closed and its
     * position kept.
     */
    public void parseLog(NetProviderConfig config, NetProviderState initialState, boolean startProcessingFromEndOfFile, boolean enableTailing, long maxLines)
    {
        try
        {
            verifyArgsAndInitialise(config, initialState, startProcessingFromEndOfFile, enableTailing);

            // Set only after initialisation succeeds, so isCurrentlyParsing stays false when
            // validation fails.
            _currentlyParsing = true;
            
            doLogProcessing(config, maxLines);
        }
        catch (Throwable t)
        {
            throw new ApplicationException("Error occurred processing log file. " + t.getMessage(), t);
        }
        finally
        {
            _currentlyParsing = false;
            cleanupAfterParse();
        }
    }
    
    private void doLogProcessing(NetProviderConfig config, long maxLines) throws IOException
    {
        // One instance is cleared and reused for every line.
        ParsedLineData lineData = new ParsedLineData();
        long linesProcessed = 0, linesWithErrors = 0;
        long linesRead = 0;
        boolean firstLoop = true;
        
        logger.debug("Started processing file: " + _logFileName);
        // Reports the next line to read, which is one past the lines already counted at the
        // restored position.
        setParserStatus("start-parsing", String.valueOf(_reader.getPosition().getLineNumber() + 1), _logFileName);
        
        if (_startProcessingAtEndOfFile)
        {
            logger.info("First time service has run. Existing log lines will not be processed.");
        }

        // Without tailing, firstLoop allows exactly one pass; with tailing, passes repeat until
        // stopParsing clears the flag.
        while (_continueTailingLogFile || firstLoop)
        {
            while (true)
            {
                // The read gets locked. This way we don't modify internal data structures while someone
                // else is using them.
                synchronized (_readAndProcessLineLock)
                {
                    // The lock is taken for each line on its own, so other threads get in between
                    // lines instead of waiting for a whole pass.
                    String line = _reader.readLine();
                    if (line == null)
                        break; // File processed
                
                    linesRead++;
                    
                    if (logger.isDebugEnabled() && linesRead % 25000 == 0)
                    {
                        logger.debug("Read line: " + linesRead);
                    }
    
                    // Trimmed before the blank check, so lines holding only whitespace are skipped
                    // without being parsed or counted.
                    line = line.trim();
                    if (0 == line.length())
                        continue; // Ignore blank lines
    
                    try
                    {
                        lineData.clear();
                        // Parsing runs even while existing lines are being skipped, so the line
                        // parser's own state keeps pace with the file.
                        _lineParser.parseLine(lineData, line);
    
                        // =======================================
                        //
                        // Process the line data
                        //
                        // =======================================
    
                        if (!_startProcessingAtEndOfFile)
                        {
                            if (!lineData.isIgnored())
                            {
                                linesProcessed++;
                            }
                            // Also called for ignored lines, because their time can still close a
                            // period.
                            trackUsageData(config, lineData);
                        }
                    }
                    catch (Exception e)
                    {
                        // If there is an exception while parsing we just log the exception and carry on.
                        linesWithErrors++;
                        logger.error("Error parsing log: " + e.getMessage() + " Line: " + _reader.getPosition().getLineNumber() + " File: " + _logFileName);
                        if(_mode == Mode.TEST)
                        {
                            // The reader's line count at this point equals the number of the line
                            // that failed.
                            _parseErrors.add(new ParseError(_logFileName, _reader.getPosition().getLineNumber(),e.getMessage()));
                        }
                    }
                    
                    // A maxLines of zero or less means no limit. Only processed and failed lines
                    // count toward it, so blank lines and lines skipped at startup do not. With
                    // tailing on, this break ends only the current pass.
                    if (maxLines > 0 && (linesProcessed + linesWithErrors) >= maxLines)
                    {
                        logger.debug("Reached maximum number of rows to process. Processed " + (linesProcessed + linesWithErrors) + " rows.");
                        break;
                    }
                }
            }
            // Without tailing, a single pass is the whole job.
            if (!_continueTailingLogFile)
            {
                break;
            }
            
            // The existing lines have been skipped, so process new lines from now on.
            if (_startProcessingAtEndOfFile)
            {
                logger.debug("Finished skipping initial lines in file. All new lines will be processed.");
                // Cleared after the first pass, so lines appended from now on are tracked.
                _startProcessingAtEndOfFile = false;
            }
            
            // Wait for more data to be appended to the log.
            try
            {
                synchronized (_stopLock)
                {
                    final long lineNo = _reader.getPosition().getLineNumber() + 1;
                    setParserStatus("waiting-for-data", String.valueOf(lineNo), _logFileName);
                    if (logger.isDebugEnabled())
                        logger.debug("At end of file, waiting for more data. Line: " + lineNo);
                    // The timeout makes the loop poll the file every 20 seconds, and it also
                    // bounds the delay if stopParsing notified before this wait began.
                    _stopLock.wait(20000); // Wait for 20 seconds max. This catches stopParsing calls
                }
            }
            catch (InterruptedException e)
            {
                // If the wait gets interrupted we don't care
            }
            
            firstLoop = false;
        }

        logger.debug("Stopped processing file: " + _logFileName);
    }

    private void verifyArgsAndInitialise(NetProviderConfig config, NetProviderState initialState, boolean startProcessingFromEndOfFile, boolean enableTailing) throws IOException
    {
        // All checks run before anything is opened, so a rejected call leaves no reader behind.
        if (StringUtils.isBlank(initialState.getLogFileName()))
        {
            throw new IllegalArgumentException("No log file set in initial parser state.");
        }

        if (config.getProxyFileFormat() == null)
        {
            throw new IllegalArgumentException("Proxy file format not specified.");
        }
        
        // Skipping existing lines only makes sense when a later tailing pass will process new
        // ones.
        if (startProcessingFromEndOfFile && !enableTailing)
        {
            throw new IllegalArgumentException("Doesn't make sense to have tailing disabled, but to start processing from the end of file.");
        }
        
        _logFileName = initialState.getLogFileName();
        _reader = new LogFileReader(initialState.getLogFileName());
        // setPosition rejects a null position, so the initial state must carry one.
        _reader.setPosition(initialState.getLogFilePosition());

        logger.debug("Using log parser: " + config.getProxyFileFormat().name());
        // The file format supplies a fresh line parser, which receives the ignored hosts and the
        // custom state saved from an earlier run.
        _lineParser = config.getProxyFileFormat().newLogLineParser();
        _lineParser.setIgnoredRemoteHosts(config.getIgnoredRemoteHosts());
        _lineParser.setParserState(initialState.getCustomParserState());
        // A zero period makes the division in trackUsageData throw, and each line with a valid
        // time is then counted as an error.
        _timePeriodMillis = config.getTimePeriodSecs() * 1000;

        // Enable tailing if we have been asked to.
        _continueTailingLogFile = enableTailing;
        
        _startProcessingAtEndOfFile = startProcessingFromEndOfFile;

    }

    /**
     * Keeps the final position for getParseSummary and for state requests made after parsing; with
     * no reader, the saved position is cleared.
     */
    private void cleanupAfterParse()
    {
        if (_reader == null)
        {
            _lastFilePosition = null;
        }
        else
        {
            _lastFilePosition = _reader.getPosition();
            _reader.close();
        }
        _reader = null;
    }

    /**
     * Called from another thread: clearing the flag ends the loop after the current pass, and the
     * notify cuts short any wait for new data.
     */
    public void stopParsing()
    {
        _continueTailingLogFile = false; // don't loop around for new data
        synchronized (_stopLock)
        {
            _stopLock.notifyAll(); // We are waiting for more data, so finish waiting now
        }
    }
    
    // =======================================
    //
    // Time-period calculation
    //
    // =======================================

    private void trackUsageData(NetProviderConfig config, ParsedLineData lineData)
    {
        // We must have a valid time
        if (lineData.getTime() < 0)
        {
            // A line without a valid time is skipped entirely, including for period tracking.
            return;
        }

        // Example: with a 60-second period (60000 ms), a time of 1200030000 ms gives id 20000, and
        // every time up to 1200059999 shares that id.
        final long periodId = lineData.getTime() / _timePeriodMillis;
        if (periodId != _currentTimePeriodId)
        {
            // The first change away from the initial 0 only records the id, since no period is
            // open yet.
            if (_currentTimePeriodId > 0)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug("Committing time period data. Period: " + periodId + " Line: " + _reader.getPosition().getLineNumber() + " Date: " + new Date(lineData.getTime()));
                }
                // Commits before this line's user is added, so that user counts toward the new
                // period.
                commitCurrentTimePeriodData();
            }
            _currentTimePeriodId = periodId;
        }

        // Ignored lines can change the period but add no user and no bytes.
        if (lineData.isIgnored())
        {
            return;
        }
        
        final String userName = lineData.getUserName();
        // Kept in a set, so each user is counted at most once per period.
        _timePeriodUsers.add(userName);

        UserNetData userData = _usageData.get(userName);
        if (userData == null)
        {
            // Has not yet been registered, add it as new.
            userData = new UserNetData(userName);
            _usageData.put(userName, userData);
        }

        // The flag swaps which of the line's two byte counts goes into each argument position of
        // addBytesUsed.
        if (config.isSwapSentReceivedBytes())
        {
            userData.addBytesUsed(lineData.isCached(), lineData.getBytesSent(), lineData.getBytesReceived());
        }
        else
        {
            userData.addBytesUsed(lineData.isCached(), lineData.getBytesReceived(), lineData.getBytesSent());
        }
        userData.updateLastNetAccessTime(lineData.getTime());
    }

    /**
     * Locked because it can be called from outside the parse thread. Each user seen since the last
     * commit gets one more time period, and then the set is emptied.
     */
    public void commitCurrentTimePeriodData()
    {
        synchronized (_readAndProcessLineLock)
        {
            for (String timePeriodUser : _timePeriodUsers)
            {
                UserNetData userData = _usageData.get(timePeriodUser);
                // A user can be missing here when getParserStateAndClearCurrentUsageData cleared
                // the totals after the user was seen in this period; a fresh record, stamped with
                // the current time, then carries the period count.
                if (userData == null)
                {
                    // Has not yet been registered, add it as new.
                    userData = new UserNetData(timePeriodUser);
                    //set current system time as last access time.
                    userData.setLastNetAccessTime(System.currentTimeMillis());
                    _usageData.put(timePeriodUser, userData);
                }
                userData.incrementTimePeriods();
            }
            _timePeriodUsers.clear();
            _lastTimePeriodCommit = System.currentTimeMillis();
        }
    }

    public boolean isCommitOfTimePeriodDataOverdue()
    {
        synchronized (_readAndProcessLineLock)
        {
            // With no users pending, a commit is never overdue.
            if (_timePeriodUsers.size() == 0)
            {
                return false;
            }

            // Example: with a 60-second period the threshold is 180000 ms, so pending users become
            // due three minutes after the last commit.
            final long millisSinceCommit = System.currentTimeMillis() - _lastTimePeriodCommit;

            // If time period data has been there for longer than 3 time periods, commit the data.
            if (millisSinceCommit >= _timePeriodMillis * 3)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    private void setParserStatus(String key, String...args)
    {
        if (_statusHandler == null)
        {
            // Don't do the workload if there is no one listening.
            return;
        }
        
        // The message key is the given key prefixed with "LogParser.", for example
        // "LogParser.waiting-for-data", filled in with the given args.
        _statusHandler.receiveParserStatus(Messages.getString(getClass(), "LogParser." + key, args));
    }
    
    /**
     * Hands over the totals so each one is reported once: usage is copied and then cleared under
     * the same lock the parse loop holds for each line, so a line's bytes cannot fall between copy
     * and clear. _timePeriodUsers is left untouched, which is why commitCurrentTimePeriodData can
     * meet users that have no totals.
     */
    public LogParserState getParserStateAndClearCurrentUsageData()
    {
        LogFileReader.FilePosition position;
        List<UserNetData> usageData;
        Properties customState;
        
        synchronized (_readAndProcessLineLock)
        {
            // After parsing has ended, the position saved at cleanup is used; during parsing, the
            // live reader supplies it.
            if (_reader == null)
            {
                position = _lastFilePosition;
            }
            else
            {
                position = _reader.getPosition();
            }
            // Copied before clearing, because the returned list must keep the values after the map
            // is emptied.
            usageData = new ArrayList<UserNetData>(_usageData.values());
            _usageData.clear();
            customState = _lineParser.getLineParserState();
        }
        
        return new LogParserState(position, usageData, customState);
    }


    // =======================================
    //
    // Test / Debug methods
    //
    // =======================================

    public static void main(String[] args)
    {
        LogParser p = new LogParser();
        // TEST mode keeps parse errors so that the summary can show them.
        p.setMode(Mode.TEST);
        
        NetProviderConfig conf = new NetProviderConfig();
        conf.setLogFileDirectory("S:\\Development\\PaperCut Quota\\Sample Log Files\\MS ISA 2004");
        conf.setLogFileMask("*000.w3c");
        conf.setProxyFileFormat(ProxyFileFormat.MSISA);
        
        NetProviderState state = new NetProviderState();
        state.reset();
        
        state.setLogFileName("C:\\temp\\ISALOG_20070427_WEB_000.iis");

        long start = System.currentTimeMillis();
        // Reads the file once from the state's position, without tailing and without a line limit.
        p.parseLog(conf, state, false, false, -1);
        long stop = System.currentTimeMillis();

        ParseSummary ps = p.getParseSummary();
        System.out.println("Done. " + ps);
        System.out.println("Parse took: " + (stop-start) + " ms, total lines: " + ps.getLines());

        boolean submitToServer = false;
        if (submitToServer)
        {
            System.out.println("Send data to server.");
            try
            {
                ServerConnection con = new ServerConnection("localhost", 9191, false);
                con.recordUsageData(ps.getUserNetData(), 60);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives each status text built by setParserStatus, such as the start of parsing or waiting
     * for data.
     */
    public static interface ParserStatusHandler
    {
        void receiveParserStatus(String status);
    }
    
    /**
     * Snapshot returned by getParserStateAndClearCurrentUsageData: the reading position, the user
     * totals taken and the line parser's custom state.
     */
    public static class LogParserState
    {
        private LogFileReader.FilePosition _logFilePosition;
        private List<UserNetData> _usageData;
        private Properties _customState;
        
        public LogParserState(LogFileReader.FilePosition position, List<UserNetData> usageData, Properties customState)
        {
            _logFilePosition = position;
            _usageData = usageData;
            _customState = customState;
        }

        public LogFileReader.FilePosition getLogFilePosition()
        {
            return _logFilePosition;
        }
        public void setLogFilePosition(LogFileReader.FilePosition logFilePosition)
        {
            _logFilePosition = logFilePosition;
        }
        public List<UserNetData> getUsageData()
        {
            return _usageData;
        }
        public void setUsageData(List<UserNetData> usageData)
        {
            _usageData = usageData;
        }

        protected Properties getCustomState()
        {
            return _customState;
        }

        protected void setCustomState(Properties customState)
        {
            this._customState = customState;
        }
        
        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder(1000);
            sb.append("ParserState:\n");
            sb.append('\t').append(_logFilePosition.toString()).append('\n');
            sb.append('\t').append("Custom state:").append(_customState);
            // Sorts the held list in place by user name, ignoring case, so calling toString
            // reorders it.
            Collections.sort(_usageData, new Comparator<UserNetData>() {
                public int compare(UserNetData o1, UserNetData o2)
                {
                    return o1.getUserName().compareToIgnoreCase(o2.getUserName());
                }
            });
            sb.append("User Data:\n");
            for (UserNetData userData : _usageData)
            {
                sb.append('\t').append(userData.toString()).append('\n');
            }
            return sb.toString();
        }
    }
    
    /**
     * Usage is copied, but the errors list is the live one; the line count comes from the position
     * saved when the last parse ended.
     */
    public ParseSummary getParseSummary()
    {
        ParseSummary ps = new ParseSummary();
        ps.setLogFileName(_logFileName);
        ps.setUserNetData(new ArrayList<UserNetData>(_usageData.values()));
        ps.setParseErrors(_parseErrors);
        ps.setLines(_lastFilePosition.getLineNumber());
        return ps;
    }
    
    public void printLogData()
    {
        System.out.println("USER - DATA RECEIVED");
        for(UserNetData ud : getParseSummary().getUserNetData())
        {
            // Example: 5242880 bytes divided by 1024 twice gives 5.00 MB.
            double mbReceived = (double) ud.getBytesReceived() / 1024 / 1024;
            System.out.println(ud.getUserName() + " - " + Formatter.formatNumber(mbReceived, 2, null) + " MB");
        }
    }

    /**
     * True only during the span inside parseLog that follows successful initialisation.
     */
    public boolean isCurrentlyParsing()
    {
        return _currentlyParsing;
    }

    public Mode getMode()
    {
        return _mode;
    }

    public void setMode(Mode mode)
    {
        this._mode = mode;
    }
    
    public List<ParseError> getErrors()
    {
        return _parseErrors;
    }

    public ParserStatusHandler getStatusHandler()
    {
        return _statusHandler;
    }

    public void setStatusHandler(ParserStatusHandler statusHandler)
    {
        this._statusHandler = statusHandler;
    }
}
