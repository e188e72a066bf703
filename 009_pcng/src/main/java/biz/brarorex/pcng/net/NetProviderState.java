package biz.brarorex.pcng.net;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * State of reading a net provider's log file.
 */
public class NetProviderState {
    /**
     * This many bytes from the start of a log file are hashed. Files shorter than this give an
     * empty checksum.
     */
    public static final int HEADER_SIZE_FOR_CHECKSUM = 1024;

    private LogFileReader.FilePosition _logFilePosition;
    private String _logFileName;
    private String _logFileHeaderChecksum;
    private Properties _customParserState;
    private boolean _stateLoadedFromFile = false;

    public NetProviderState() {
        reset();
    }

    /**
     * Resets the state (position) of this NetProviderState class. Wipes out all
     * data and creates a new FilePosition, such as the state of reading the log
     * file.
     */
    public void reset() {
        // _stateLoadedFromFile is not cleared by reset.
        _logFilePosition = new LogFileReader.FilePosition();
        _logFileName = "";
        _logFileHeaderChecksum = "";
        _customParserState = new Properties();
    }

    /**
     * Write the current values of the NetProviderState to the properites. State
     * includes:
     * <ul>
     * <li>* log file position</li>
     * <li>* log file name</li>
     * <li>* log file header checksum</li>
     * <li>* custom parser state</li>
     * </ul>
     *
     * @param props
     *            pupulated with relivent state information
     *
     */
    public void saveToProperties(Properties props) {
        if (_logFilePosition != null) {
            _logFilePosition.saveToProperties("log-file.position.", props);
        }

        // A blank file name is not written, so a later load keeps whatever name is current.
        if (StringUtils.isNotBlank(_logFileName)) {
            props.setProperty("log-file.name", _logFileName);
        }

        // This key is always written, and String.valueOf turns a null checksum into "null".
        props.setProperty("log-file.header-checksum", String.valueOf(_logFileHeaderChecksum));

        if (_customParserState != null) {
            for (Map.Entry entry : _customParserState.entrySet()) {
                // Custom entries get a "custom." prefix that loadFromProperties strips again. Keys
                // and values must be Strings or the cast throws.
                props.setProperty("custom." + (String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * Set the state attributes from a Properties object. Looks for properties
     * for the the file position in the file reader. Uses the log-file.position,
     * log-file.name and log-file.header-checksum keys. Keys starting with
     * "custom." are loaded as the custom parser state.
     *
     * @param props
     *            the loaded store data
     */
    public void loadFromProperties(Properties props) {
        // Load the file positions.
        _logFilePosition.loadFromProperties("log-file.position.", props);

        // Load the file name from the loaded properties.
        String value = props.getProperty("log-file.name");
        // Blank values keep the current name and checksum. The position object must be non-null,
        // because the load above uses it without a check.
        if (StringUtils.isNotBlank(value)) {
            _logFileName = value;
        }

        // Load the header checksum from the loaded properties
        value = props.getProperty("log-file.header-checksum");
        if (StringUtils.isNotBlank(value)) {
            _logFileHeaderChecksum = value;
        }

        // Extract the custom data.
        for (Map.Entry entry : props.entrySet()) {
            String key = (String) entry.getKey();
            // Custom entries are merged into the existing state, so keys already present but
            // absent from props are kept.
            if (key.startsWith("custom.")) {
                String realKey = key.substring("custom.".length());
                _customParserState.setProperty(realKey, (String) entry.getValue());
            }
        }
    }

    /**
     * Recalculates the header checksum from the current log fine name.
     * <p>
     * The Header Checksum, determines if the log file to read has been rolled
     * or not. if a log header is empty (less than
     * {@link #HEADER_SIZE_FOR_CHECKSUM} bytes) then return an empty string for
     * the checksum ( cannot tell if null checksum has been rolled).
     */
    public void recalcHeaderChecksum() {
        // This throws ApplicationException when the current file name does not exist.
        _logFileHeaderChecksum = calcLogHeaderChecksum(_logFileName);
    }

    /**
     * Calculate the MD5 checksum of a log file. Used to determine if the file
     * has rolled since last checkd.
     *
     * @param fileName
     *            the log file name to check.
     * @return A string representing the MD5 checksum of the header.
     */
    public static String calcLogHeaderChecksum(String fileName) {
        File f = new File(fileName);
        if (!f.exists()) {
            throw new ApplicationException("Cannot calculate header checksum. File does not exist: " + fileName);
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            byte[] header = new byte[HEADER_SIZE_FOR_CHECKSUM];
            // This is a single read. If it returns fewer than 1024 bytes, or -1 at end of file,
            // the result is an empty checksum; a 500-byte file is one example.
            int bytesRead = fis.read(header);

            // Check if the file is shorter than the header (if so, return an
            // empty checksum).
            if (bytesRead < HEADER_SIZE_FOR_CHECKSUM) {
                // An empty checksum means this header cannot show whether the file has rolled.
                return "";
            }

            return Checksum.getMD5Sum(header);
        } catch (IOException e) {
            throw new ApplicationException("Cannot calculate header checksum. " + e.getMessage(), e);
        } finally {
            // The stream is closed on every path, including the early empty return.
            IOUtils.closeQuietly(fis);
        }
    }

    public String getLogFileHeaderChecksum() {
        return _logFileHeaderChecksum;
    }

    public void setLogFileHeaderChecksum(String logFileHeaderChecksum) {
        _logFileHeaderChecksum = logFileHeaderChecksum;
    }

    public String getLogFileName() {
        return _logFileName;
    }

    public void setLogFileName(String logFileName) {
        _logFileName = logFileName;
    }

    public LogFileReader.FilePosition getLogFilePosition() {
        return _logFilePosition;
    }

    public void setLogFilePosition(LogFileReader.FilePosition logFilePosition) {
        _logFilePosition = logFilePosition;
    }

    protected Properties getCustomParserState() {
        return _customParserState;
    }

    protected void setCustomParserState(Properties customParserState) {
        _customParserState = customParserState;
    }

    public boolean isStateLoadedFromFile() {
        return _stateLoadedFromFile;
    }

    public void setStateLoadedFromFile(boolean stateLoadedFromFile) {
        _stateLoadedFromFile = stateLoadedFromFile;
    }

    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("file-name", _logFileName)
                .append("header-checksum-size", _logFileHeaderChecksum)
                .append("position", _logFilePosition)
                .append("custom-state", _customParserState)
                .toString();
    }
}
