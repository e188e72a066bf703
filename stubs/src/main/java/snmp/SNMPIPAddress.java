// Stand-in for the old snmp package's SNMPIPAddress, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

/**
 * An IPv4 address: four bytes, written dotted.
 */
public class SNMPIPAddress extends snmp.SNMPOctetString
{

    public SNMPIPAddress(String dotted) throws SNMPBadValueException
    {
        super(toBytes(dotted));
    }

    SNMPIPAddress(byte[] bytes)
    {
        super(bytes);
    }

    private static byte[] toBytes(String dotted) throws SNMPBadValueException
    {
        String[] parts = dotted.trim().split("\\.");
        if (parts.length != 4)
        {
            throw new SNMPBadValueException("Bad IP address: " + dotted);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            try
            {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255)
                {
                    throw new NumberFormatException(parts[i]);
                }
                bytes[i] = (byte) part;
            }
            catch (NumberFormatException e)
            {
                throw new SNMPBadValueException("Bad IP address: " + dotted);
            }
        }
        return bytes;
    }

    @Override
    public String toString()
    {
        byte[] bytes = (byte[]) value;
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
        {
            s.append(s.length() == 0 ? "" : ".").append(b & 0xff);
        }
        return s.toString();
    }
}
