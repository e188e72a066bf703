/*
 * Drives the device's serial command protocol over a DeviceCommunicator. Each public operation
 * builds a RequestMessage, passes it through send, and reads bytes from the checked
 * ResponseMessage. Every command goes through send, which refuses to run until connect has
 * succeeded and spaces commands at least 100 ms apart using a shared last-send timestamp. It also
 * turns a failed or null read into a ProtocolException. A reply is read as an ACK/NAK byte, a
 * status byte, audit version bytes, or a balance whose origin byte picks a scale of 100 or 1000.
 */
package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;
import biz.brarorex.pcng.util.UnsignedByteUtils;

import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class ProtocolHandler
{
    private static final int MINIMUM_COMMAND_SPACING_MS = 100;

    // Command response values...
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;

    private final DeviceCommunicator _communicator;
    private final Logger _logger;

    /**
     * Set by ensureMinimumCommandSpacing just before each send and volatile so calls from other
     * threads see it. It starts at zero, so the first command never waits.
     */
    private volatile long _lastCommandSentTime;

    public ProtocolHandler(String commPortName, Logger logger)
    {
        _communicator = new DeviceCommunicator(commPortName, logger);
        _logger = logger;
    }

    public void connect()
            throws Exception
    {
        _communicator.connect();
    }

    public boolean startTransaction()
    {
        ResponseMessage response = send(RequestCommand.Transaction, null);
        byte ackNakByte = response.getData()[0];
        // A NAK and an unrecognised byte (parseAckNak returns null) both count as failure here.
        boolean success = Boolean.TRUE.equals(parseAckNak(ackNakByte));
        if (!success)
            _logger.logMessage("Unable to start transaction, device is busy.", null);
        return success;
    }

    public Set<DeviceStatus> getStatus()
    {
        ResponseMessage response = send(RequestCommand.Status, null);
        byte statusByte = response.getData()[0];
        return DeviceStatus.valueOf(statusByte);
    }

    public double getBalance()
    {
        ResponseMessage response = send(RequestCommand.Balance, null);
        byte[] data = response.getData();
        return parseBalance(data);
    }

    public boolean debit(double amount)
    {
        // first get the balance message => its origin byte tells us the value scale...
        ResponseMessage balanceResponse = send(RequestCommand.Balance, null);
        byte[] data = balanceResponse.getData();
        byte origin = data[0];
        // The scale is taken from a fresh balance reply so the debit uses the same units: 2.5 is
        // sent as 250 with scale 100, or 2500 with scale 1000. The debit therefore costs two
        // spaced commands.
        int scale = getValueScale(origin);

        // now we send the actual debit, and use the scale...
        byte[] payload = formatAmount(amount, scale);
        ResponseMessage debitResponse = send(RequestCommand.DebitAndHold, payload);
        byte ackNakByte = debitResponse.getData()[0];
        boolean success = Boolean.TRUE.equals(parseAckNak(ackNakByte));
        return success;
    }

    public boolean endTransaction()
    {
        ResponseMessage response = send(RequestCommand.EndSale, null);
        byte ackNakByte = response.getData()[0];
        boolean success = Boolean.TRUE.equals(parseAckNak(ackNakByte));
        return success;
    }

    /**
     * Starts an audit operation to an undefined-length audit response message.
     */
    public AuditResponse getAudit()
    {
        ResponseMessage response = send(RequestCommand.Audit, null);
        // A one-byte reply means the device had no audit data, so callers must handle a null
        // result.
        if (response.getData().length == 1)
            return null; // no audit data in the response
        // Bytes 12 and 13 (the end index is exclusive) hold the firmware major and minor numbers,
        // each read unsigned.
        byte[] versionBytes = ArrayUtils.subarray(response.getData(), 12, 14);
        int firmwareMajor = UnsignedByteUtils.toInt(versionBytes[0]);
        int firmwareMinor = UnsignedByteUtils.toInt(versionBytes[1]);
        AuditResponse auditResponse = new AuditResponse(firmwareMajor, firmwareMinor);
        _logger.logMessage("Audit result: " + auditResponse, null);
        return auditResponse;
    }

    public boolean isFirmwareAuthorized()
    {
        ResponseMessage response = send(RequestCommand.UnlockSerialProtocol, null);
        Boolean result = parseAckNak(response.getData()[0]);
        // Unlike the other ACK/NAK commands, an unexpected byte is logged as an error before it is
        // treated as not authorised.
        if (result == null)
        {
            _logger.logMessage("Unexpected response to \"unlock serial protocol\" command: " + response,
                    CreditSource.Callbacks.MessageType.Error);
            return false;
        }
        return result;
    }

    public void disconnect()
    {
        _communicator.disconnect();
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Helper methods...
    ////////////////////////////////////////////////////////////////////////////////

    private void ensureConnected()
    {
        if (!_communicator.isConnected())
            throw new IllegalStateException("Not connected to device");
    }

    private void ensureMinimumCommandSpacing()
    {
        long timeSinceLastCommand = System.currentTimeMillis() - _lastCommandSentTime;
        if (timeSinceLastCommand < MINIMUM_COMMAND_SPACING_MS)
        {
            // Example: a command issued 40 ms after the previous send sleeps for 60 ms first.
            long waitTime = MINIMUM_COMMAND_SPACING_MS - timeSinceLastCommand;
            try
            {
                Thread.sleep(waitTime);
            }
            catch (InterruptedException ie)
            {
                // Restores the interrupt flag and carries on, so the command may go out before the
                // full spacing has passed.
                Thread.currentThread().interrupt();
            }
        }
        // Stamped after any sleep, so the gap is measured from send to send.
        _lastCommandSentTime = System.currentTimeMillis();
    }

    private ResponseMessage send(RequestCommand command, byte[] payload)
    {
        // Checked before pacing, so a disconnected handler fails at once with
        // IllegalStateException and leaves the timestamp untouched.
        ensureConnected();
        RequestMessage request = RequestMessage.valueOf(command, payload);
        ensureMinimumCommandSpacing();
        byte[] message = null;
        try
        {
            message = _communicator.send(request.getMessage());
        }
        catch (Exception e)
        {
            // The exception is only logged here, and message stays null. The check below then
            // raises a ProtocolException for the caller.
            _logger.logMessage("Error sending message to device: " + e.getMessage(),
                    CreditSource.Callbacks.MessageType.Error);
        }
        if (message == null) // bit of protection here because lower down may think data[] is valid, and throw NPE
            throw new ProtocolException("Unable to read from device");
        // The constructor validates the checksum and may throw ProtocolException itself.
        return new ResponseMessage(command, message);
    }

    private Boolean parseAckNak(byte ackNakByte)
    {
        if (ackNakByte == ACK)
            return true;
        else if (ackNakByte == NAK)
            return false;
        else
            return null; // not what we were expecting
    }

    private double parseBalance(byte[] data)
    {
        byte origin = data[0];
        int scale = getValueScale(origin);

        // Bytes 1 to 3 (end exclusive) form the raw value. For example, raw 1234 with scale 100
        // gives 12.34.
        byte[] valueBytes = ArrayUtils.subarray(data, 1, 4);
        int rawValue = UnsignedByteUtils.toInt(valueBytes);

        return ((double) rawValue) / scale;
    }

    private byte[] formatAmount(double amount, int scale)
    {
        // Rounds to the nearest device unit before packing into three bytes. For example, 1.5 with
        // scale 1000 becomes 1500.
        int scaledAmount = (int) Math.round(amount * scale);
        return UnsignedByteUtils.intToByteArray(scaledAmount, 3);
    }

    private int getValueScale(byte balanceOrigin)
    {
        byte cashCardBitIndex = 2;

        boolean hasCashCard = bitIsOn(balanceOrigin, cashCardBitIndex);
        // When bit 2 (mask 0x04) of the origin byte is set, amounts are in thousandths; otherwise
        // they are in hundredths.
        return hasCashCard ? 1000 : 100;
    }

    private boolean bitIsOn(byte b, int bitIndex)
    {
        byte bitMask = (byte) (1 << bitIndex);
        // Masks the bit and shifts it down to position 0, so the result is 0 or 1 for the index
        // used here.
        byte result = (byte) ((b & bitMask) >> bitIndex);
        return result > 0;
    }


}
