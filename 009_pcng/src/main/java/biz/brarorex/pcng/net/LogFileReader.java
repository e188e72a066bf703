/*
 * Reads text lines from a file in fixed-size decoded blocks, so that any line can be located by a
 * byte offset plus a char index and reading can be resumed there later. readLine takes chars from
 * the current block and calls populateBuffer whenever the block is used up. populateBuffer and
 * decodeBlock fill the block from the channel and record the byte offset where it began.
 * getPosition captures that offset, the index of the next unread char and the count of lines
 * returned. setPosition seeks back to the offset, decodes the same block again and restores the
 * index; this gives the same chars only because every block is decoded by a freshly reset decoder.
 * FilePosition carries those values and converts them to and from Properties.
 */
package biz.brarorex.pcng.net;

import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogFileReader
{
    // =======================================
    //
    // Internal vars
    //
    // =======================================

    // Our charset to read the file with
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    private FileInputStream _fileInputStream;
    private Reader _reader;
    private FileChannel _fileChannel;
    /**
     * Set to replace malformed or unmappable bytes instead of throwing, so a bad byte in the log
     * does not stop a read.
     */
    private CharsetDecoder _decoder;
    
    // Buffer-related vars for the current buffer.
    private char[] _buffer = new char[8192];
    /**
     * Sized to match the char buffer, so at most 8192 bytes are read per block.
     */
    private final ByteBuffer _byteBuffer = ByteBuffer.allocate(_buffer.length);
    /**
     * Number of valid chars in _buffer; readLine treats the block as used up once _bufferNextChar
     * reaches this value.
     */
    private int _bufferChars = 0;
    private int _bufferNextChar = 0;
    /**
     * Channel byte offset at which the bytes of the current block begin; getPosition saves it and
     * setPosition seeks back to it.
     */
    private long _bufferByteOffset;
    
    /**
     * Incremented once per line returned by readLine, on top of whatever count setPosition
     * restored.
     */
    private long _lineNumber = 0;
    
    // Internal flags
    private boolean _skipLF = false;

    // =======================================
    //
    // Construction / Destruction
    //
    // =======================================

    public LogFileReader(String fileName, String charsetName) throws IOException
    {
        try
        {
            _fileInputStream = new FileInputStream(new File(fileName));
            _reader = new InputStreamReader(_fileInputStream, charsetName);
            // InputStreamReader has already rejected an unknown charset name with an IOException,
            // which the catch below turns into a cleanup.
            _decoder = Charset.forName(charsetName).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            _fileChannel = _fileInputStream.getChannel();
        }
        catch (IOException ioe)
        {
            // Releases whatever was opened before the failure, then rethrows so the caller sees
            // the original error.
            close();
            throw ioe;
        }
    }

    public LogFileReader(String fileName) throws IOException
    {
        this(fileName, DEFAULT_CHARSET);
    }

    // =======================================
    //
    // IO Methods
    //
    // =======================================

    public void setPosition(FilePosition position) throws IOException
    {
        if (position == null)
        {
            throw new IllegalArgumentException("position argument cannot be null.");
        }

        // Make sure we are at a valid position
        _bufferByteOffset = Math.max(0L, position.getBlockByteOffset());
        // Seeks the channel so that populateBuffer decodes from the saved block start; a negative
        // offset has already been clamped to 0.
        _fileChannel.position(_bufferByteOffset);
        
        // Populate the current buffer, now that we have a fresh position in the file.
        _bufferChars = 0;
        // A restored position starts a fresh line, so a '\r' pending from earlier reading must not
        // swallow a '\n' here.
        _skipLF = false;
        // Decodes the block at the offset again; at end of file nothing is decoded and
        // _bufferChars stays 0, so the next readLine tries again.
        populateBuffer();

        // Set only after populateBuffer, which rewinds the index to 0. Example: offset 22000 and
        // char 200 seek to byte 22000, decode a block from there and resume readLine at char 200
        // of that block.
        _bufferNextChar = Math.max(0, position.getNextCharInBlock());

        // Restored so that later line counts continue from the saved number.
        _lineNumber = Math.max(0L, position.getLineNumber());
    }

    /**
     * Builds a new snapshot on each call, so later reads do not change a position already
     * returned.
     */
    public FilePosition getPosition()
    {
        FilePosition pos = new FilePosition();
        savePositionDetailsInto(pos);
        return pos;
    }

    /**
     * Fills a position supplied by the caller instead of allocating one.
     */
    public void getPosition(FilePosition pos)
    {
        savePositionDetailsInto(pos);
    }
    
    /**
     * Records the channel's current size; if that fails with an IOException, the position keeps
     * its previous file size.
     */
    public void saveFileSizeIntoPosition(FilePosition pos)
    {
        try
        {
            pos.setFileSize(_fileChannel.size());
        }
        catch (IOException e)
        {
            // If we could not get the file size, just continue on. We don't mind
            // if we cannot set the file size
        }
    }

    private void savePositionDetailsInto(FilePosition position)
    {
        position.setBlockByteOffset(_bufferByteOffset);
        position.setNextCharInBlock(_bufferNextChar);
        position.setLineNumber(_lineNumber);
        saveFileSizeIntoPosition(position);
    }

    /**
     * Closes the stream and the reader, then zeroes the offset, the index and the line count.
     */
    public void close()
    {
        IOUtils.closeQuietly(_fileInputStream);
        IOUtils.closeQuietly(_reader);
        _fileInputStream = null;
        _fileChannel = null;
        _reader = null;
        _bufferByteOffset = 0;
        _bufferNextChar = 0;
        _lineNumber = 0;
    }

    /**
     * Decodes the next block from the current channel position. On success it moves the block
     * start to where this read began and rewinds the index to 0. At end of stream decodeBlock
     * returns -1, and the block, its offset and its index are left as they were. A later call then
     * retries from the same channel position once data has been appended.
     */
    private void populateBuffer() throws IOException
    {
        // Captured first because decodeBlock moves the channel past the bytes it consumed.
        final long positionBeforeRead = _fileChannel.position();
        int charsRead;
        
        // Repeats while decodeBlock reports zero chars without having reached end of stream.
        do
        {
            charsRead = decodeBlock();
        } while(charsRead == 0);
        
        if (charsRead > 0)
        {
            _bufferByteOffset = positionBeforeRead;
            _bufferChars = charsRead;
            _bufferNextChar = 0;
        }
    }

    /**
     * Decodes the bytes at the channel position into _buffer and leaves the channel just past the
     * bytes those chars came from. Returns -1 at end of stream.
     */
    private int decodeBlock() throws IOException
    {
        // The reads below use the absolute-position form, which leaves the channel position
        // unchanged; the position is set explicitly after decoding.
        final long offset = _fileChannel.position();
        boolean endOfInput = false;
        _byteBuffer.clear();
        // Keeps reading until the byte buffer is full or the channel reports end of stream with a
        // negative count.
        while (_byteBuffer.hasRemaining() && !endOfInput)
        {
            endOfInput = _fileChannel.read(_byteBuffer, offset + _byteBuffer.position()) < 0;
        }
        _byteBuffer.flip();
        CharBuffer chars = CharBuffer.wrap(_buffer);
        // Each block starts from a reset decoder, so decoding from a saved offset yields the same
        // chars as the first pass did.
        _decoder.reset();
        // Stops when the bytes run out or _buffer is full. Bytes left unconsumed, such as an
        // incomplete multi-byte sequence, sit after the new channel position and start the next
        // block.
        _decoder.decode(_byteBuffer, chars, endOfInput);
        if (endOfInput)
        {
            // Only at end of input may the decoder emit trailing output; before that, any
            // remaining bytes belong to the next block.
            _decoder.flush(chars);
        }
        // Advances by the bytes actually decoded rather than by the bytes read.
        _fileChannel.position(offset + _byteBuffer.position());
        // Returns -1 only when end of stream was reached and nothing was decoded; a final short
        // block still returns its char count.
        return (endOfInput && chars.position() == 0) ? -1 : chars.position();
    }

    /**
     * Read a line of text.  A line is considered to be terminated by any one
     * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
     * followed immediately by a linefeed.
     *
     * @return     A String containing the contents of the line, not including
     *             any line-termination characters, or null if the end of the
     *             stream has been reached
     *             
     * @exception  IOException  If an I/O error occurs or stream is closed. WARNING: This method is only
     * valid as long as the stream is at a valid point in the file.
     */
    public String readLine() throws IOException
    {
        // Created only when a line runs past the end of a block; a line inside one block is copied
        // straight from _buffer.
        StringBuilder sb = null;

        for (;;)
        {
            if (_bufferNextChar >= _bufferChars)
            {
                populateBuffer();
                // populateBuffer leaves the index unchanged at end of stream, so this test shows
                // whether new chars arrived.
                if (_bufferNextChar >= _bufferChars)
                {
                    // Text after the last terminator is returned as a line once no more data can
                    // be decoded; with nothing pending, null signals end of stream.
                    if (sb != null && sb.length() > 0)
                    {
                        break;
                    }
                    else
                    {
                        return null;
                    }
                }
            }

            boolean eol = false;
            char c = 0;
            int i;

            // Check if the line should start with a \n
            if (_skipLF && _buffer[_bufferNextChar] == '\n')
            {
                // A '\r' ended the previous line, so a '\n' right after it belongs to the same
                // terminator, even at the start of a new block or in a later call. Example:
                // "a\r\nb" yields "a" then "b", not "a", "", "b".
                _bufferNextChar++;
            }
            _skipLF = false;

            // Scans from the current index for the first '\r' or '\n'; c keeps that terminator for
            // the '\r' check below.
            for (i = _bufferNextChar; i < _bufferChars; i++)
            {
                c = _buffer[i];
                if (c == '\n' || c == '\r')
                {
                    eol = true;
                    break;
                }
            }

            final int startChar = _bufferNextChar;
            // Now points at the terminator when one was found, or at _bufferChars when the block
            // ran out.
            _bufferNextChar = i;

            if (!eol)
            {
                // We got a partial line. Add it to the current
                // string buffer and continue onto the next char
                if (sb == null)
                {
                    final int expectedLineLength = 300;
                    sb = new StringBuilder(expectedLineLength);
                }
                // Keeps the partial text and loops, so the next pass loads another block and
                // continues the same line.
                sb.append(_buffer, startChar, i - startChar);
            }
            else
            {
                // We have a full line
                String str;
                if (sb == null)
                {
                    str = new String(_buffer, startChar, i - startChar);
                }
                else
                {
                    sb.append(_buffer, startChar, i - startChar);
                    str = sb.toString();
                }

                _bufferNextChar++; // Advance so we skip the \r or \n
                if (c == '\r')
                {
                    // Makes the next call skip a '\n' that directly follows this '\r'.
                    _skipLF = true;
                }
                // Only lines actually returned are counted.
                _lineNumber++;
                return str;
            }
        }

        // Reached only for a final line with no terminator, which is counted like any other line.
        _lineNumber++;
        return sb.toString();
    }

    // =======================================
    //
    // Main (for Testing Only)
    //
    // =======================================

    public static void main(String[] args) throws Exception
    {
        String fileToTest = "S:\\Management\\Sales\\order-system\\orders-log-latin1.txt";

        LogFileReader r = new LogFileReader(fileToTest);
        String line;
        while ((line = r.readLine()) != null)
        {
            FilePosition pos = r.getPosition();
            System.out.println(pos.getBlockByteOffset() + ":" + pos.getNextCharInBlock() + "!  " + line);
        }
        
        System.out.println("==========================");
        
        // A second reader starts from a hand-made position to show reading resumed from the middle
        // of the file.
        r = new LogFileReader(fileToTest);
        FilePosition pos = new FilePosition();
        pos.setBlockByteOffset(22000);
        pos.setNextCharInBlock(200);
        r.setPosition(pos);
        while ((line = r.readLine()) != null)
        {
            pos = r.getPosition();
            System.out.println(pos.getBlockByteOffset() + ":" + pos.getNextCharInBlock() + "!  " + line);
        }
    }

    // =======================================
    //
    // Inner classes
    //
    // =======================================

    public static class FilePosition
    {
        private static final Log logger = LogFactory.getLog(FilePosition.class);
        /**
         * Channel offset of the block that holds the next unread line; together with the char
         * index below it locates a point in the file.
         */
        private long _blockByteOffset = 0;
        private int _nextCharInBlock = 0;
        private long _lineNumber = 0;
        /**
         * Channel size at the time the position was taken; setPosition does not use it.
         */
        private long _fileSize = 0;

        public long getBlockByteOffset()
        {
            return _blockByteOffset;
        }

        public void setBlockByteOffset(long blockByteOffset)
        {
            _blockByteOffset = blockByteOffset;
        }

        public int getNextCharInBlock()
        {
            return _nextCharInBlock;
        }

        public void setNextCharInBlock(int nextCharInBlock)
        {
            _nextCharInBlock = nextCharInBlock;
        }

        public long getLineNumber()
        {
            return _lineNumber;
        }

        public void setLineNumber(long lineNumber)
        {
            _lineNumber = lineNumber;
        }

        /**
         * Writes all four fields as decimal strings under the prefix; a null prefix means no
         * prefix, so prefix "log." gives keys such as "log.next-char".
         */
        public void saveToProperties(String propPrefix, Properties props)
        {
            propPrefix = propPrefix == null ? "" : propPrefix;
            props.setProperty(propPrefix + "block-byte-offset", String.valueOf(_blockByteOffset));
            props.setProperty(propPrefix + "next-char", String.valueOf(_nextCharInBlock));
            props.setProperty(propPrefix + "line-number", String.valueOf(_lineNumber));
            props.setProperty(propPrefix + "file-size", String.valueOf(_fileSize));
        }

        /**
         * Reads back what saveToProperties wrote. A missing or blank value keeps the field's
         * current value and a negative one is clamped to 0. An unparsable value is logged and also
         * leaves the field unchanged.
         */
        public void loadFromProperties(String propPrefix, Properties props)
        {
            propPrefix = propPrefix == null ? "" : propPrefix;

            String value;

            value = props.getProperty(propPrefix + "block-byte-offset");
            if (StringUtils.isNotBlank(value))
            {
                try
                {
                    _blockByteOffset = Math.max(0L, Long.parseLong(value));
                }
                catch (NumberFormatException nfe)
                {
                    logger.warn("Invalid number format for block-byte-offset: " + value);
                }
            }
            value = props.getProperty(propPrefix + "next-char");
            if (StringUtils.isNotBlank(value))
            {
                try
                {
                    _nextCharInBlock = Math.max(0, Integer.parseInt(value));
                }
                catch (NumberFormatException nfe)
                {
                    logger.warn("Invalid number format for next-char: " + value);
                }
            }
            value = props.getProperty(propPrefix + "line-number");
            if (StringUtils.isNotBlank(value))
            {
                try
                {
                    _lineNumber = Math.max(0L, Long.parseLong(value));
                }
                catch (NumberFormatException nfe)
                {
                    logger.warn("Invalid number format for line-number: " + value);
                }
            }
            value = props.getProperty(propPrefix + "file-size");
            if (StringUtils.isNotBlank(value))
            {
                try
                {
                    _fileSize = Math.max(0L, Long.parseLong(value));
                }
                catch (NumberFormatException nfe)
                {
                    logger.warn("Invalid number format for file-size: " + value);
                }
            }
        }

        @Override
        public String toString()
        {
            return ObjectUtils.createToStringBuilder(this)
                    .append("blockOffset", _blockByteOffset)
                    .append("nextChar", _nextCharInBlock)
                    .append("lineNo", _lineNumber)
                    .append("fileSize", _fileSize)
                    .toString();
        }

        public long getFileSize()
        {
            return _fileSize;
        }

        public void setFileSize(long fileSize)
        {
            _fileSize = fileSize;
        }
    }
}
