// Stand-in for the old snmp package's SNMPObjectIdentifier, which no package registry serves.
// It holds only the members this project calls; the network work is handed on to SNMP4J.

package snmp;

/**
 * An object identifier, e.g. 1.3.6.1.2.1.1.1.0; its value is the array of its numbers.
 */
public class SNMPObjectIdentifier extends snmp.SNMPObject
{

    public SNMPObjectIdentifier(String dotted) throws SNMPBadValueException
    {
        String[] parts = dotted.trim().split("\\.");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            try
            {
                numbers[i] = Long.parseLong(parts[i]);
            }
            catch (NumberFormatException e)
            {
                throw new SNMPBadValueException("Bad object identifier: " + dotted);
            }
            if (numbers[i] < 0)
            {
                throw new SNMPBadValueException("Bad object identifier: " + dotted);
            }
        }
        this.value = numbers;
    }

    SNMPObjectIdentifier(long[] numbers)
    {
        this.value = numbers;
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        for (long n : (long[]) value)
        {
            s.append(s.length() == 0 ? "" : ".").append(n);
        }
        return s.toString();
    }
}
