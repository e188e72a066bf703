package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;
import biz.brarorex.pcng.util.UnsignedByteUtils;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import java.io.UnsupportedEncodingException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Handles all interaction with a COIN-OP bank note and coin hopper reader.
 */
public class ProtocolHandler
{
    // for Coin-op enable/disable (0x8B) and Set Add Value Mode (0x8E)
    private static final byte ENABLE = '1';
    private static final byte DISABLE = '0';
    
    // for Load Welcome Screen Strings (0x8C)
    private static final int[] WELCOME_STRINGS_MAX_LENGTHS = { 15, 20, 20, 36 };

    // for Load Add Value Screen Strings (0x8D)
    private static final int[] ADD_VALUE_STRINGS_MAX_LENGTHS = { 36, 20, 20 };
    
    /** Minimum ms between commands. */
    private static final int MINIMUM_COMMAND_SPACING_MS = 100;

    private final DeviceCommunicator _communicator;
    private final Logger _logger;

    /**
     * Volatile, so the send time written by one thread is seen by the next thread that sends.
     */
    private volatile long _lastCommandSentTime;

    /**
     * Constructor
     * @param commPortName the name of the serial port the device is connected to (e.g. COM5 on Windows and /dev/ttyS0 on *NIX)
     * @param logger used for defect reporting
     */
    public ProtocolHandler(String commPortName, Logger logger)
    {
        _communicator = new DeviceCommunicator(commPortName, logger);
        _logger = logger;
    }

    /**
     * Connect to the device
     * @throws Exception if an error occurs
     */
    public void connect() throws Exception
    {
        _communicator.connect();
    }

    /**
     * Read the amount of escrow credit held for the user.
     * @return the credit balance
     */
    public double readEscrow()
    {
        // Null data is sent as an empty payload.
        ResponseMessage response = send(RequestCommand.ReadEscrow, null);
        byte[] data = response.getData();
        double balance = parseBalance(data);
        
        return balance;
    }

    /**
     * De-bit an amount of escrow credit.
     * @param amount the amount to de-bit
     * @return true if successful or false if failed (and the user needs to enter more credit)
     */
    public boolean debitEscrow(double amount)
    {
        // The amount goes out as ASCII whole cents, so 1.5 is sent as "150".
        ResponseMessage response = send(RequestCommand.DebitEscrow, formatAmount(amount));
        
        if (response.getResult().isSuccess()) return true;
        
        // A NAK means there was not enough credit. Incomplete, unknown-command and bad-checksum
        // replies are only logged and also return false, so the caller cannot tell them apart from
        // a NAK.
        if (response.getResult().isFailure())
        {
            _logger.logMessage("Not enough credit to debit for " + amount, null);
            return false;
        }
        
        _logger.logMessage("Error performing debit: " + response.getResult(), null);
        return false;
    }

    /**
     * Command the device to dispense change.
     */
    public void payChange()
    {
        // Unlike a debit, both a NAK and an error reply throw here.
        ResponseMessage response = send(RequestCommand.PayChangeNow, null);
        
        if (response.getResult().isSuccess()) return;
        
        if (response.getResult().isFailure())
        {
            _logger.logMessage("Received a NAK to 0x84 'Pay Change Now'.", CreditSource.Callbacks.MessageType.Error);
            throw new ProtocolException("Error communicating with device");
        }
        
        _logger.logMessage("Error calling 0x84 'Pay Change Now'.", CreditSource.Callbacks.MessageType.Error);
        throw new ProtocolException("Error communicating with device");
    }

    /**
     * Read the firmware version.
     * @return the firmware version
     */
    public String readFirmwareVersion()
    {
        ResponseMessage response = send(RequestCommand.ReadFirmwareVersion, null);
        
        if (response.getResult().isSuccess())
        {
            return convertASCIIBytesToString(response.getData());
        }
        
        // Any reply other than ACK gives null rather than an exception.
        _logger.logMessage("Error reading firmware version. Response: " + response.getResult(), null);
        return null;
    }

    /**
     * Read the machine id.
     * @return the machine id
     */
    public String readMachineId()
    {
        ResponseMessage response = send(RequestCommand.ReadMachineId, null);
        
        if (response.getResult().isSuccess())
        {
            return convertASCIIBytesToString(response.getData());
        }
        
        _logger.logMessage("Error reading machine id. Response: " + response.getResult(), null);
        return null;
    }

    /**
     * Read the machine status, e.g. whether it is in Add Value Mode.
     * @return the set of status flags that are on
     */
    public Set<DeviceStatus> getStatus()
    {
        ResponseMessage response = send(RequestCommand.Status, null);
        // The status data is ASCII text (1 to 3 bytes, per RequestCommand). It is parsed to one
        // byte and then split into flags.
        byte statusByte = parseStatusByte(response.getData());
        Set<DeviceStatus> status = DeviceStatus.valueOf(statusByte);
        
        _logger.logMessage("Status: " + status, null);
        return status;
    }

    /**
     * Enable or disable the device to accept credit from its coin hopper and/or
     * bill validators
     * @param enabled true if should accept coins and bank notes
     */
    public void setCoinOpEnabled(boolean enabled)
    {
        byte[] data = new byte[] { enabled ? ENABLE : DISABLE };
        ResponseMessage response = send(RequestCommand.SetCoinOpEnabled, data);
        
        if (response.getResult().isSuccess()) return;
        
        if (response.getResult().isFailure())
        {
            _logger.logMessage("Received a NAK to 'Coin-op enable/disable'.", CreditSource.Callbacks.MessageType.Error);
            throw new ProtocolException("Error communicating with device");
        }
        
        _logger.logMessage("Error calling 'Coin-op enable/disable'.", CreditSource.Callbacks.MessageType.Error);
        throw new ProtocolException("Error communicating with device");
    }

    /**
     * Load the Welcome Screen strings.
     * @param index the string index from 1 to 4
     * @param message the text to display; null is sent as empty, empty as a single space, and the text
     *          is cut to the maximum length for the index
     */
    public void loadWelcomeScreenString(int index, String message)
    {
        // The index is 1-based and picks the length limit, so 1 to 4 are valid.
        Preconditions.checkArgument(index > 0 && index <= WELCOME_STRINGS_MAX_LENGTHS.length);
        
        // Null is checked first. A null message sends the index digit alone, while an empty
        // message is sent as one space.
        if (message == null)
        {
            message = "";
        }
        else if ("".equals(message))
        {
            message = " ";
        }
        
        // This limits the number of characters, not bytes. For example, index 1 keeps at most 15
        // characters.
        message = StringUtils.left(message, WELCOME_STRINGS_MAX_LENGTHS[index - 1]);
        // The data is the index as an ASCII digit followed by the text. For example, index 2 with
        // "Hi" gives '2', 'H', 'i'.
        byte[] data = Bytes.concat(convertStringToASCIIBytes(String.valueOf(index)), convertStringToASCIIBytes(message));

        ResponseMessage response = send(RequestCommand.LoadWelcomeScreenStrings, data);

        if (response.getResult().isSuccess()) return;

        if (response.getResult().isFailure())
        {
            _logger.logMessage("Received a NAK to Load Welcome Screen String.", CreditSource.Callbacks.MessageType.Error);
            throw new ProtocolException("Error configuring LCD text");
        }

        _logger.logMessage("Message format error in Load Welcome Screen String.", CreditSource.Callbacks.MessageType.Error);
        throw new ProtocolException("Error configuring LCD text");
    }

    /**
     * Load the Add Value Screen Strings.
     * @param index the string index from 1 to 3
     * @param message the text to display; null is sent as empty, empty as a single space, and the text
     *          is cut to the maximum length for the index
     */
    public void loadAddValueScreenString(int index, String message)
    {
        // The index is 1-based, so 1 to 3 are valid. Index 1 allows 36 characters.
        Preconditions.checkArgument(index > 0 && index <= ADD_VALUE_STRINGS_MAX_LENGTHS.length);

        if (message == null)
        {
            message = "";
        }
        else if ("".equals(message))
        {
            message = " ";
        }

        message = StringUtils.left(message, ADD_VALUE_STRINGS_MAX_LENGTHS[index - 1]);
        byte[] data = Bytes.concat(convertStringToASCIIBytes(String.valueOf(index)), convertStringToASCIIBytes(message));

        ResponseMessage response = send(RequestCommand.LoadAddValueScreenStrings, data);

        if (response.getResult().isSuccess()) return;

        if (response.getResult().isFailure())
        {
            _logger.logMessage("Received a NAK to Load Add Value Screen String.", CreditSource.Callbacks.MessageType.Error);
            throw new ProtocolException("Error configuring LCD text");
        }

        _logger.logMessage("Message format error in Load Add Value Screen String.", CreditSource.Callbacks.MessageType.Error);
        throw new ProtocolException("Error configuring LCD text");
    }

    /**
     * Enable/disable Add Value Mode.
     * @param enable if true then enable, otherwise disable
     */
    public void setAddValueMode(boolean enable)
    {
        byte[] data = new byte[] { enable ? ENABLE : DISABLE };
        ResponseMessage response = send(RequestCommand.SetAddValueMode, data);

        if (response.getResult().isSuccess()) return;

        if (response.getResult().isFailure())
        {
            _logger.logMessage("Received a NAK to Set Add Value Mode.", CreditSource.Callbacks.MessageType.Error);
            throw new ProtocolException("Error communicating with device");
        }

        _logger.logMessage("Error calling Set Add Value Mode.", CreditSource.Callbacks.MessageType.Error);
        throw new ProtocolException("Error communicating with device");
    }

    /**
     * disconnect from the device
     */
    public void disconnect()
    {
        _communicator.disconnect();
    }

    private void ensureConnected()
    {
        // Throws IllegalStateException, not ProtocolException, so callers that catch only protocol
        // errors will not catch this.
        if (!_communicator.isConnected()) throw new IllegalStateException("Not connected to device");
    }

    /**
     * Sleeps for whatever remains of the 100 ms gap. For example, if the last command went 30 ms
     * ago, it waits 70 ms. The first call does not wait. If interrupted, it restores the interrupt
     * flag and goes on without the full wait. The time is recorded after any wait.
     */
    private void ensureMinimumCommandSpacing()
    {
        long timeSinceLastCommand = System.currentTimeMillis() - _lastCommandSentTime;
        if (timeSinceLastCommand < MINIMUM_COMMAND_SPACING_MS)
        {
            long waitTime = (MINIMUM_COMMAND_SPACING_MS - timeSinceLastCommand);
            try
            {
                Thread.sleep(waitTime);
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
        }
        _lastCommandSentTime = System.currentTimeMillis();
    }

    private ResponseMessage send(RequestCommand command, byte[] data)
    {
        ensureConnected();
        // The request is built before the wait, so a payload that does not fit fails before any
        // delay or port access.
        RequestMessage request = RequestMessage.valueOf(command, data);
        ensureMinimumCommandSpacing();
        
        byte[] message = null;
        
        try
        {
            // Any exception from the communicator is rethrown as a ProtocolException carrying only
            // its message.
            message = _communicator.send(request.getMessage());
        }
        catch (Exception e)
        {
            _logger.logMessage("Error sending message to device: " + e.getMessage(), CreditSource.Callbacks.MessageType.Error);
            throw new ProtocolException(e.getMessage());
        }
        
        // A null reply is treated as a read failure.
        if (message == null)
        {
            throw new ProtocolException("Unable to read from device");
        }
        
        // This may throw IllegalArgumentException when the data length is out of range, or
        // ProtocolException for a bad checksum or an unknown response byte.
        ResponseMessage response = new ResponseMessage(command, message);
        
        return response;
    }

    private static String convertASCIIBytesToString(byte[] asciiBytes)
    {
        try
        {
            // Every JVM must support UTF-8, so in practice the catch branch is never reached.
            // ASCII bytes decode the same under UTF-8.
            return new String(asciiBytes, "UTF-8");
        }
        catch (UnsupportedEncodingException uue)
        {
            return null;
        }
    }

    private static byte[] convertStringToASCIIBytes(String string)
    {
        try
        {
            return string.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            return null;
        }
    }

    private double parseBalance(byte[] data)
    {
        // The escrow is given as ASCII decimal cents, so "1250" becomes 12.5. Text that is not a
        // number throws NumberFormatException.
        int cents = Integer.valueOf(convertASCIIBytesToString(data));
        return (cents / 100.0);
    }
    
    private byte parseStatusByte(byte[] asciiBytes)
    {
        String s = convertASCIIBytesToString(asciiBytes);
        return UnsignedByteUtils.valueOf(s);
    }

    private byte[] formatAmount(double amount)
    {
        // Rounds to the nearest cent. For example, 0.1 becomes 10.
        int cents = (int) Math.round(amount * 100);
        return convertStringToASCIIBytes(String.valueOf(cents));
    }
}
