// Stand-in for the old snmp package's SNMPOctetString, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

public class SNMPOctetString extends snmp.SNMPObject
{

    public SNMPOctetString()
    {
        this(new byte[0]);
    }

    public SNMPOctetString(String text)
    {
        this(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    public SNMPOctetString(byte[] bytes)
    {
        this.value = bytes;
    }

    /**
     * The text when every byte is printable, else the bytes in hex ("0a 1f").
     */
    @Override
    public String toString()
    {
        byte[] bytes = (byte[]) value;
        StringBuilder hex = new StringBuilder();
        boolean printable = true;
        for (byte b : bytes)
        {
            printable &= (b >= 0x20 && b < 0x7f) || b == '\t' || b == '\r' || b == '\n';
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xff));
        }
        return printable ? new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1) : hex.toString();
    }
}
